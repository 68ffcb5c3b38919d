/*
 * Shows one lesson's videos for the hosting LearnVideoActivity: a tap hands the video to the
 * activity to play, and the download button toggles a select mode whose chosen videos the activity
 * downloads. Loaded videos go both into the list view and to the activity as its play list. The
 * activity reports playback back through onPlayStateChanged, which marks the matching row. Each
 * call to the activity is skipped when the host is some other activity.
 */
package com.solrarel.ui.learn.player.video

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import app.api.data
import app.viewer.BaseFragment
import com.solrarel.R
import com.solrarel.ui.learn.player.LearnVideoActivity
import kotlinx.android.synthetic.main.learn_video_activity_video_fragment.*
import learn.api.LearnClient
import video.player.PlayerState
import video.player.VideoInfo

/**
 * The lesson's videos: a tap plays one, and select mode downloads several.
 */
class VideoFragment : BaseFragment() {

    companion object {
        private const val ARG_CLASS_ID = "bundle_classId"
        private const val ARG_MEAL_ID = "bundle_mealId"

        fun newInstance(classId: Int, mealId: Int) = VideoFragment().apply {
            arguments = bundleOf(ARG_CLASS_ID to classId, ARG_MEAL_ID to mealId)
        }
    }

    private val classId by lazy { arguments?.getInt(ARG_CLASS_ID, 0) ?: 0 }
    private val mealId by lazy { arguments?.getInt(ARG_MEAL_ID, 0) ?: 0 }
    /**
     * Null when hosted elsewhere or detached, so the ?. calls below then do nothing.
     */
    private val learnVideoActivity get() = activity as? LearnVideoActivity

    override fun getContentView(inflater: LayoutInflater, container: ViewGroup?): View? {
        return inflater.inflate(R.layout.learn_video_activity_video_fragment, container, false)
    }

    override fun onInitView() {
        videoListView.updateSelectNum = { tv_selectDownload.text = it.toString() }
        videoListView.clickItem = { learnVideoActivity?.selectPlayUrl(it) }
        // INVISIBLE rather than GONE keeps the menu's space in the layout while hidden.
        v_downloadMenu.visibility = View.INVISIBLE
        btn_download.setOnClickListener {
            // One button both enters select mode and, pressed again, submits the selection.
            if (videoListView.isSelectView()) {
                learnVideoActivity?.startDownloadVideo(videoListView.getSelectList())
                // Reuses the cancel handler to leave select mode and reset the menu, icon and
                // count in one place.
                btn_cancelSelect.callOnClick()
            } else {
                videoListView.showSelectView()
                v_downloadMenu.visibility = View.VISIBLE
            }
        }
        btn_selectAll.setOnClickListener {
            videoListView.selectAll()
            val num = videoListView.getSelectList().size
            // The icon follows the count after selectAll rather than assuming a result: 0 selected
            // shows option_0, any other count option_1.
            iv_selectAll.setImageResource(if (num == 0) R.drawable.learn_video_activity_list_item_option_0 else R.drawable.learn_video_activity_list_item_option_1)
            tv_selectDownload.text = num.toString()
        }
        btn_cancelSelect.setOnClickListener {
            videoListView.hideSelectView()
            v_downloadMenu.visibility = View.INVISIBLE
            iv_selectAll.setImageResource(R.drawable.learn_video_activity_list_item_option_0)
            tv_selectDownload.text = "0"
        }
    }

    override fun onLazyLoad() {
        loadData()
    }

    private fun loadData() = networkStateView.launch(this) {
        // Both ids come from the arguments and are 0 when missing.
        val list = data(LearnClient.getVideoList(classId, mealId))
        videoListView.setData(list)
        learnVideoActivity?.setVideoUrlList(list)
    }

    fun onPlayStateChanged(videoInfo: VideoInfo, state: PlayerState) {
        // The player may report before this page has a view.
        view ?: return
        videoListView.setPlayState(videoInfo, state)
    }
}
