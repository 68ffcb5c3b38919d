/*
 * Loads questions for a child type id taken from the arguments and shows them in questionListView.
 * An "only mine" flag is sent to LearnClient.getQuestions as 1 or 0. The list reloads on the first
 * lazy load, on every btn_onlyMe tap and whenever ResetPair.firstEvent emits.
 */
package app.learn.question

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.api.data
import app.state.ResetPair
import com.solrarel.R
import app.viewer.BaseFragment
import com.solrarel.ui.learn.player.LearnVideoActivity
import kotlinx.android.synthetic.main.learn_question_list_fragment.*
import learn.api.LearnClient

class QuestionFragment : BaseFragment() {

    companion object {
        const val ARG_CHILD_TYPE_ID = "bundle_childTypeId"

        fun newInstance(childTypeId: Int): QuestionFragment {
            val fragment = QuestionFragment()
            val bundle = Bundle()
            bundle.putInt(ARG_CHILD_TYPE_ID, childTypeId)
            fragment.arguments = bundle
            return fragment
        }
    }

    private val childTypeId by lazy { arguments?.getInt(ARG_CHILD_TYPE_ID, 0) ?: 0 }

    private var isOnlyMy = false

    init {
        // Reload the list whenever the event fires
        ResetPair.firstEvent.observe(this) {
            loadData()
        }
    }

    override fun getContentView(inflater: LayoutInflater, container: ViewGroup?): View? {
        return inflater.inflate(R.layout.learn_question_list_fragment, container, false)
    }

    override fun onInitView() {
        btn_sendQuestion.setOnClickListener {
            activity?.let {
                // When the host is any other activity, the tap does nothing.
                if (it is LearnVideoActivity) {
                    it.openSendQuestion()
                }
            }
        }
        btn_onlyMe.setOnClickListener {
            // Each tap flips the filter. Starting from false, the first tap requests with 1 and
            // the next requests with 0.
            isOnlyMy = !isOnlyMy
            iv_option.setImageResource(if (isOnlyMy) R.drawable.learn_video_activity_list_item_option_1 else R.drawable.learn_video_activity_list_item_option_0)
            loadData()
        }
    }

    private fun loadData() = networkStateView.launch(this) {
        // The request reads isOnlyMy at call time, so a reload triggered by the event uses
        // whatever filter is currently set.
        questionListView.setData(data(LearnClient.getQuestions(childTypeId, if (isOnlyMy) 1 else 0)))
    }

    override fun onLazyLoad() {
        loadData()
    }
}
