/*
 * Shows the resource list for one course id taken from the fragment arguments. The list is loaded
 * lazily through networkStateView and handed to fileListView. Tapping an item passes it to the
 * hosting LearnVideoActivity to open. btn_download works as a two-step control: the first tap
 * enters selection mode and shows the download menu, and the second starts downloading the
 * selected items. The select-all and cancel handlers keep the selection icon and counter text in
 * step with fileListView's current selection.
 */
package app.learn.file

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.api.data
import com.solrarel.R
import app.viewer.BaseFragment
import com.solrarel.ui.learn.player.LearnVideoActivity
import kotlinx.android.synthetic.main.learn_video_activity_file_fragment.*
import learn.api.LearnClient

class FileFragment : BaseFragment() {

    companion object {
        const val ARG_CLASS_ID = "bundle_classId"

        fun newInstance(classId: Int): FileFragment {
            val fragment = FileFragment()
            val bundle = Bundle()
            bundle.putInt(ARG_CLASS_ID, classId)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * A missing key or null arguments yields 0, so the resource list is then requested for course
     * id 0.
     */
    private val courseId by lazy { arguments?.getInt(ARG_CLASS_ID, 0) ?: 0 }

    override fun getContentView(inflater: LayoutInflater, container: ViewGroup?): View? {
        return inflater.inflate(R.layout.learn_video_activity_file_fragment, container, false)
    }

    override fun onInitView() {
        fileListView.setUpdateSelectNum {
            tv_selectDownload.text = it.toString()
        }
        fileListView.setClickItem {
            getLearnVideoActivity()?.openResource(it)
        }

        v_downloadMenu.visibility = View.INVISIBLE

        btn_download.setOnClickListener {
            if (fileListView.isSelecting()) {
                // 确认下载
                getLearnVideoActivity()?.startDownloadResource(fileListView.selectList)
                // This reuses the cancel handler, so after downloads start the selection ends, the
                // menu hides and the counter resets to 0.
                btn_cancelSelect.callOnClick()
            } else {
                // 文件选择
                fileListView.startSelect()
                v_downloadMenu.visibility = View.VISIBLE
            }
        }
        btn_selectAll.setOnClickListener {
            fileListView.toggleSelectAll()
            val selectList = fileListView.selectList
            // The icon is read after the toggle, so it shows option_1 whenever at least one item
            // remains selected.
            iv_selectAll.setImageResource(if (selectList.isEmpty()) R.drawable.learn_video_activity_list_item_option_0 else R.drawable.learn_video_activity_list_item_option_1)
            tv_selectDownload.text = selectList.size.toString()
        }
        btn_cancelSelect.setOnClickListener {
            fileListView.cancelSelect()

            v_downloadMenu.visibility = View.INVISIBLE
            iv_selectAll.setImageResource(R.drawable.learn_video_activity_list_item_option_0)
            tv_selectDownload.text = 0.toString()
        }
    }

    private fun loadData() = networkStateView.launch(this) {
        fileListView.setData(data(LearnClient.getResourceList(courseId)))
    }

    override fun onLazyLoad() {
        loadData()
    }

    private fun getLearnVideoActivity(): LearnVideoActivity? {
        // This returns null when the fragment is hosted by another activity, which turns the open
        // and download calls into no-ops.
        return activity as? LearnVideoActivity
    }
}
