/*
 * A course-video screen that plays lessons above a tabbed pager holding a schedule fragment and
 * two course-list fragments. start packs a serializable course-type path and meal bean into the
 * intent, and both are read back lazily. The id of the path's first entry is the course id that
 * the tabs, the question button and the fragments all use. The video view is handed to a bound
 * PlayerService, whose player is paused in onPause and released on destroy or before opening
 * downloads. URLs the view reports are forwarded to the schedule fragment, and on a configuration
 * change the view moves between the inline frame and a full-screen frame.
 */
package com.solrarel.ui.learn

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.solrarel.R
import learn.bean.CourseType
import learn.bean.MealBean
import com.solrarel.service.player.PlayerService
import com.solrarel.ui.BaseActivity
import com.solrarel.ui.learn.course.CourseListFragment
import com.solrarel.ui.learn.download.DownloadListActivity
import com.solrarel.ui.learn.question.SendQuestionActivity
import com.solrarel.ui.learn.schedule.ScheduleFragment
import com.solrarel.view.TabView
import com.solrarel.view.player.video.VideoPlayView

class VideoActivity : BaseActivity() {
    companion object {
        const val EXTRA_PARENT_LIST = "intent_parentList"
        const val EXTRA_MEAL_BEAN = "intent_mealBean"
        /**
         * Both extras travel as Serializable because they are read back with getSerializableExtra.
         * parentList must be non-empty for courseId to resolve.
         */
        fun start(context: Context, parentList: ArrayList<CourseType>, mealBean: MealBean) {
            Intent(context, VideoActivity::class.java).let {
                it.putExtra(EXTRA_PARENT_LIST, parentList)
                it.putExtra(EXTRA_MEAL_BEAN, mealBean)
                context.startActivity(it)
            }
        }
    }

    /**父路径树**/
    private val parentList by lazy {
        intent.getSerializableExtra(EXTRA_PARENT_LIST) as ArrayList<CourseType>
    }

    private val mealBean by lazy {
        intent.getSerializableExtra(EXTRA_MEAL_BEAN) as MealBean
    }
    /**
     * Throws on first access if the path is empty or its first entry has a null id.
     */
    private val courseId by lazy { parentList.firstOrNull()?.id!! }

    /**
     * Bound when the activity is constructed, before onCreate runs.
     */
    private val playerService = PlayerService.bind(this)

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        requestedOrientation.let { // 横竖屏监听
            // Reads requestedOrientation, not newConfig, so any requested value other than
            // portrait, such as landscape, counts as full screen.
            val isPort = it == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            systemUI(!isPort)
            //横竖屏切换时播放器 宿主改变
            findViewById<VideoPlayView>(R.id.videoPlayView).let {
                (it.parent as ViewGroup).removeAllViews()
                // The view was detached from its old host just above. addView would throw if it
                // still had a parent.
                if (!isPort) {
                    findViewById<FrameLayout>(R.id.fullScreen).addView(it)
                } else {
                    findViewById<FrameLayout>(R.id.fl_video).addView(it)
                }
            }
        }
    }

    /**设置全屏结合[systemUI]**/
    private fun systemUI(isFullscreen: Boolean) {
        // Full screen sets the window flag and the immersive-sticky flags, which hide both the
        // status bar and the navigation bar.
        if (isFullscreen) {
            val attrs = window.attributes
            attrs.flags = attrs.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
            window.attributes = attrs
            val decor = window.decorView
            decor.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        } else {
            val attrs = window.attributes
            attrs.flags = attrs.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
            window.attributes = attrs
            // After the window flag is cleared, the no-argument overload sets the normal bars
            // again.
            systemUI()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.learn_video_activity_old)
        findViewById<FrameLayout>(R.id.paddingStateBar).apply { setStatusBarPadding(this) }
        // Page order is schedule, then the list built with false, then the list built with true.
        arrayListOf<Fragment>(
            scheduleFragment, CourseListFragment.newInstance(courseId, false), CourseListFragment.newInstance(courseId, true)
        ).let {
            findViewById<ViewPager>(R.id.viewPager).apply {
                // With three pages, a limit of 3 keeps every fragment alive while swiping.
                offscreenPageLimit = it.size
                // Only the visible page is resumed, and the others stay started.
                adapter = object : FragmentPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                    override fun getItem(position: Int): Fragment = it[position]
                    override fun getCount(): Int = it.size
                }

            }.let { findViewById<TabView>(R.id.tabView).bind(it) }
        }
        findViewById<LinearLayout>(R.id.btn_question).setOnClickListener {
            SendQuestionActivity.start(this, courseId)
        }
        findViewById<LinearLayout>(R.id.btn_download).setOnClickListener {
            // Playback stops before the download list opens.
            playerService.player?.release()
            DownloadListActivity.start(this, parentList, mealBean, false)
        }
        // Each URL the player reports is marked in the schedule fragment.
        findViewById<VideoPlayView>(R.id.videoPlayView).onPlayUrl = {
            scheduleFragment.selectUrl(it)
        }
        // Gives the service the view it drives.
        playerService.playerUI = findViewById<VideoPlayView>(R.id.videoPlayView)
    }

    override fun onDestroy() {
        super.onDestroy()
        playerService.player?.release()
    }

    override fun onPause() {
        super.onPause()
        // Pausing on every onPause also stops playback while the download or question screens are
        // in front.
        playerService.player?.pause()
    }


    fun selectPlayUrl(videoId: String) {
        findViewById<VideoPlayView>(R.id.videoPlayView).selectPlayUrl(videoId)
    }


    /**更新序号集合**/
    fun setVideoUrlList(list: List<String>) {
        // toMutableList hands the view its own copy, so later changes to the caller's list do not
        // reach it.
        findViewById<VideoPlayView>(R.id.videoPlayView).setUrl(list.toMutableList())
    }


    /**目录碎片**/
    // A recreated screen takes the one its fragment manager restored, which the pager shows again.
    private val scheduleFragment by lazy { supportFragmentManager.fragments.filterIsInstance<ScheduleFragment>().firstOrNull() ?: ScheduleFragment.newInstance(courseId) }

}
