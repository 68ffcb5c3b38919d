/*
 * Loads a course's videos on lazy load, shows them in scheduleListView and gives their urls to the
 * hosting VideoActivity as its play list. A tapped row's url goes back to the activity to play,
 * and selectUrl lets the activity mark the current one.
 */
package com.solrarel.ui.learn.schedule

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import app.api.data
import app.viewer.BaseFragment
import com.solrarel.R
import com.solrarel.ui.learn.VideoActivity
import kotlinx.android.synthetic.main.learn_schedule_fragment.*
import learn.api.LearnClient

/**
 * The course's videos for the older lesson screen: hands their urls to the player and plays a tapped one.
 */
class ScheduleFragment : BaseFragment() {

    companion object {
        private const val ARG_COURSE_ID = "bundle_courseId"

        fun newInstance(courseId: Int) = ScheduleFragment().apply {
            arguments = bundleOf(ARG_COURSE_ID to courseId)
        }
    }

    /**
     * 0 when the arguments are missing.
     */
    private val courseId by lazy { arguments?.getInt(ARG_COURSE_ID, 0) ?: 0 }
    private val videoActivity get() = activity as? VideoActivity

    override fun getContentView(inflater: LayoutInflater, container: ViewGroup?): View? {
        return inflater.inflate(R.layout.learn_schedule_fragment, container, false)
    }

    override fun onInitView() {
        scheduleListView.onItemClick = { videoActivity?.selectPlayUrl(it.fileUrl) }
    }

    override fun onLazyLoad() {
        loadData()
    }

    private fun loadData() = networkStateView.launch(this) {
        val list = data(LearnClient.getVideoList(courseId, 0))
        scheduleListView.setData(list)
        videoActivity?.setVideoUrlList(list.map { it.fileUrl })
    }

    fun selectUrl(url: String) {
        // The activity may call before the view exists; the mark is then dropped, not kept for
        // later.
        view ?: return
        scheduleListView.setCurrentPlay(url)
    }
}
