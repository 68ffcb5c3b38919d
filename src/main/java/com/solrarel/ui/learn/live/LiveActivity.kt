package com.solrarel.ui.learn.live

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import app.api.data
import app.api2.ApiServiceImpl
import app.course.model.LiveDetail
import app.learn.live.ChatFragment
import app.learn.live.CourseListFragment
import app.learn.live.RollCallDialog
import app.learn.live.TeacherListFragment
import com.gensee.entity.InitParam
import com.gensee.player.OnPlayListener
import com.gensee.player.Player
import com.solrarel.R
import com.solrarel.ui.BaseActivity
import kotlinx.android.synthetic.main.learn_live_activity.*

/**
 * The live room: the live panel above chat, teacher and course pages. Joins the live through the
 * Gensee player, which PlayerView then drives; the room's events reach PlayerView and RollCallDialog.
 */
class LiveActivity : BaseActivity() {

    private val liveId by lazy { intent.getIntExtra(EXTRA_LIVE_ID, 0) }
    private val teacherFragment = TeacherListFragment()
    private val courseFragment = CourseListFragment()
    private val player = Player()
    private val rollCallDialog by lazy { RollCallDialog(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The room opens upright, so the first full-screen tap turns the screen.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.learn_live_activity)
        loadData()
    }

    override fun onDestroy() {
        player.leave()
        super.onDestroy()
    }

    // The teacher and course pages take their lists before their views exist, so the pages are
    // set up once the live info is in.
    private fun loadData() = networkStateView.launch(this) {
        val detail = data(ApiServiceImpl.getLiveInfo(liveId))
        tv_title.text = detail.liveInfo.name
        teacherFragment.setTeachers(detail.liveInfo.teacherList)
        courseFragment.setCourses(detail.recommentCourseList)
        val pages = listOf(ChatFragment(), teacherFragment, courseFragment)
        viewPager.offscreenPageLimit = pages.size
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int): Fragment = pages[position]
            override fun getCount() = pages.size
        }
        tabView.bind(viewPager)
        join(detail)
    }

    // The SDK calls back on its own threads.
    private fun join(detail: LiveDetail) = player.join(this, InitParam().apply {
        number = detail.liveInfo.number
        k = detail.liveInfo.studentClientToken
        nickName = detail.nickname
        userId = detail.customId
    }, object : OnPlayListener {
        override fun onJoin(result: Int) = runOnUiThread {
            if (result == OnPlayListener.JOIN_OK) playerView.player = player
        }

        override fun onMicNotify(notify: Int) = runOnUiThread {
            playerView.showCloseMic(notify == OnPlayListener.MIC_OPENED)
        }

        override fun onRollcall(timeout: Int) = runOnUiThread {
            rollCallDialog.startCountdown(timeout * 1000L, object : RollCallDialog.OnListener {
                override fun onRollCall() = player.rollCallAck(true, null)
                override fun onTimeUp() {}
                override fun onCancel() {}
            })
        }
    })

    companion object {
        private const val EXTRA_LIVE_ID = "intent_liveId"

        fun start(context: Context, liveId: Int) {
            context.startActivity(Intent(context, LiveActivity::class.java).putExtra(EXTRA_LIVE_ID, liveId))
        }
    }
}
