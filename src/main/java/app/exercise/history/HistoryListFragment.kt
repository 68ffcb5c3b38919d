/*
 * Shows a subject's past exercise records, filtered to either training or exam mode. newInstance
 * stores the subject id and the mode in the arguments Bundle, and the lazy fields read them back
 * on first use. On lazy load the records are fetched through networkStateView.launch and passed to
 * setData. setData filters them by pattern and submits either one row per record or a single Empty
 * placeholder to the adapter. Each record row shows a mode-specific summary and opens
 * ResultActivity with the record id when tapped.
 */
package app.exercise.history

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.solrarel.R
import app.api.data
import api.test.ExerciseApi
import exercise.bean.PageHistory
import app.recyclerview.SimpleAdapter
import app.viewer.BaseFragment
import com.solrarel.ui.exercise.result.ResultActivity
import kotlinx.android.synthetic.main.exercise_history_list_fragment.*
import kotlinx.coroutines.Job

class HistoryListFragment : BaseFragment() {

    open class BaseItem

    /**
     * Read lazily so the value comes from the arguments set in newInstance; missing arguments mean
     * exam mode (false).
     */
    private val isTrain by lazy {
        arguments?.getBoolean(KEY_IS_TRAIN, false) ?: false
    }

    private val subjectId by lazy {
        arguments?.getInt(KEY_SUBJECT_ID, 0) ?: 0
    }

    private fun loadData(): Job {
        return networkStateView.launch(this) {
            // Fetches all records for subjectId; setData does the mode filtering on the client.
            val list = ExerciseApi.getPageRecords(subjectId).data()
            setData(list)
        }
    }

    override fun onInitView() {
        recyclerView.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        // adapter is a field built at construction, so it already exists when the view is set up.
        recyclerView.adapter = adapter
    }

    override fun onLazyLoad() {
        loadData()
    }

    override fun getContentView(inflater: LayoutInflater, container: ViewGroup?) =
        inflater.inflate(R.layout.exercise_history_list_fragment, container, false)


    private class Item(val historyBean: PageHistory) : BaseItem()
    private class Empty : BaseItem()

    private val items = ArrayList<PageHistory>()

    companion object {

        private const val KEY_IS_TRAIN = "bundle_isTrain"
        private const val KEY_SUBJECT_ID = "bundle_subjectId"

        fun newInstance(subjectId: Int, isTrain: Boolean): HistoryListFragment {
            return HistoryListFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(KEY_IS_TRAIN, isTrain)
                    putInt(KEY_SUBJECT_ID, subjectId)
                }
            }
        }
    }


    private val adapter: SimpleAdapter<BaseItem> = SimpleAdapter<BaseItem>()
        .addClassListItem<Item>(R.layout.exercise_history_list_item) { item ->
            findViewById<TextView>(R.id.tv_name).text = item.historyBean.pageName
            findViewById<TextView>(R.id.tv_desc).run {
                text = if (isTrain) {
                    // The question count is right plus error, e.g. right 7 and error 3 shows 共10道题
                    // and 做对7道.
                    item.historyBean.createTime + "  共" + (item.historyBean.right + item.historyBean.error) + "道题  做对" + item.historyBean.right + "道"
                } else {
                    item.historyBean.createTime + "  得分" + item.historyBean.score + "分"
                }
            }
            setOnClickListener {
                ResultActivity.start(requireContext(), item.historyBean.id)
            }
        }
        .addClassListItem<Empty>(R.layout.exercise_history_list_item_empty) { _ -> }

    private fun setData(list: List<PageHistory>) {

        // keep only the records of the current mode (training or exam)
        val filterList = list.filter {
            if (isTrain) {
                it.pattern == PageHistory.PATTERN_TRAIN
            } else {
                it.pattern == PageHistory.PATTERN_EXAM
            }
        }

        // Clearing first makes items match only the latest load instead of adding to earlier
        // results.
        items.clear()
        items.addAll(filterList)

        // When no records match, a single Empty row is submitted, so the list never shows zero
        // rows.
        adapter.submitList(if (filterList.isEmpty()) {
            arrayListOf(Empty())
        } else {
            filterList.map {
                Item(it)
            }
        })
    }
}
