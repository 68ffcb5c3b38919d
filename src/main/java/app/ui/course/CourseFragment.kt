package app.ui.course

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.solrarel.AppNetwork
import app.api.data
import app.api2.ApiServiceImpl
import video.player.PlayerState
import video.player.VideoInfo
import app.viewer.BaseFragment
import com.solrarel.R
import com.solrarel.player.Player
import com.solrarel.player.video.VideoPlayView
import com.solrarel.ui.main.MainTitleBarView
import com.solrarel.ui.main.course.AuditionListView
import com.solrarel.ui.main.course.CourseTabView
import com.solrarel.ui.main.course.advantage.AdvantageListView
import com.solrarel.ui.main.course.teacher.TeacherListView
import com.solrarel.ui.main.home.hot.meal.MealListView
import com.solrarel.view.NetworkStateView

class CourseFragment : BaseFragment() {
    /**
     * Created only on first use; when a video enters the play state, the callback marks the
     * audition item whose id matches video.videoId, which holds that item's fileUrl.
     */
    private val player by lazy { Player(requireActivity()) { video, state ->
        if (state == PlayerState.play) {
            view?.findViewById<AuditionListView>(R.id.auditionListView)?.setCurrentPlay(video.videoId)
        }
    }}

    init {
        // Each course-type change reloads every section through loadData.
        MainTitleBarView.courseTypeChanges.observe(this) {
            loadData()
        }
    }
    // Found while the hot course rows, whose items hold their own teacherListView, are not yet there.
    private lateinit var teacherListView: TeacherListView

    /**
     * Caches teacherListView, pads the title bar for the status bar, binds the video view to the
     * player, then wires the tab and audition click handlers.
     */
    override fun onInitView() {
        teacherListView = requireView().findViewById(R.id.teacherListView)
        val titleBarView = requireView().findViewById<FrameLayout>(R.id.titleBarView)
        adjustStatusBar(titleBarView)

        requireView().findViewById<VideoPlayView>(R.id.videoPlayView).isPortraitBack = false
        player.setPlayerUI(requireView().findViewById<VideoPlayView>(R.id.videoPlayView))
        // Choosing a tab swaps the audition list to that tab's courseResourceList.
        requireView().findViewById<CourseTabView>(R.id.courseTabView).clickTabItem = {
            requireView().findViewById<AuditionListView>(R.id.auditionListView).setData(it.courseResourceList)
        }
        // A click rebuilds the whole playlist from the shown list, using fileUrl as videoId and
        // bannerPic as preview, then starts the entry whose videoId equals the clicked fileUrl; if
        // none matches, nothing starts.
        requireView().findViewById<AuditionListView>(R.id.auditionListView).clickItem = { item, list ->
            player.setVideoList(list.map {
                VideoInfo(
                    videoId = it.fileUrl,
                    preview = it.bannerPic
                )
            })
            player.getVideoList().firstOrNull { it.videoId == item.fileUrl }?.let {
                player.start(it)
            }
        }
    }

    /**
     * The three requests are made in order in the block, and no view is filled until all three
     * have returned.
     */
    private fun loadData() = requireView().findViewById<NetworkStateView>(R.id.networkStateView).launch(this) {
        val auditionList = data(ApiServiceImpl.getSubjectAuditionList(AppNetwork.getTypeId()))
        val indexData = data(ApiServiceImpl.getIndex(AppNetwork.getTypeId()))
        val teacherAndAdvantage = data(ApiServiceImpl.getTeacherAndAdvantageInfo())
        requireView().findViewById<CourseTabView>(R.id.courseTabView).setData(auditionList)
        requireView().findViewById<MealListView>(R.id.hotCourseListView).setData(indexData.hotCourseList)
        // The starting playlist comes from the first audition tab; an empty audition list or a
        // null resource list gives the player an empty list.
        player.setVideoList(auditionList.firstOrNull()?.courseResourceList?.map {
            VideoInfo(
                videoId = it.fileUrl,
                preview = it.bannerPic
            )
        } ?: ArrayList())
        teacherListView.setData(teacherAndAdvantage.teacherList)
        requireView().findViewById<AdvantageListView>(R.id.advantageListView).setData(teacherAndAdvantage.advantageList)
    }
    override fun onLazyLoad() {
        // The first lazy load fetches all sections once.
        loadData()
    }

    override fun onPause() {
        super.onPause()
        // Pausing the player here stops playback when the fragment leaves the foreground.
        player.pause()
    }

    override fun getContentView(inflater: LayoutInflater, container: ViewGroup?): View? {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.main_course_fragment, container, false)
    }
}
