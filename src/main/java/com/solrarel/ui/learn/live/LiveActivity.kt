package com.solrarel.ui.learn.live

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import app.api.data
import app.api2.ApiServiceImpl
import app.learn.live.ChatFragment
import app.learn.live.CourseListFragment
import app.learn.live.TeacherListFragment
import com.solrarel.R
import com.solrarel.ui.BaseActivity
import kotlinx.android.synthetic.main.learn_live_activity.*

/**
 * The live room: the live panel above chat, teacher and course pages.
 */
class LiveActivity : BaseActivity() {

    private val liveId by lazy { intent.getIntExtra(EXTRA_LIVE_ID, 0) }
    private val teacherFragment = TeacherListFragment()
    private val courseFragment = CourseListFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.learn_live_activity)
        loadData()
    }

    // The teacher and course pages take their lists before their views exist, so the pages are
    // set up once the live info is in.
    private fun loadData() = networkStateView.launch(this) {
        val detail = data(ApiServiceImpl.getLiveInfo(liveId))
        tv_title.text = detail.liveInfo.name
        teacherFragment.setTeachers(detail.liveInfo.teachers)
        courseFragment.setCourses(detail.recommentCourseList)
        val pages = listOf(ChatFragment(), teacherFragment, courseFragment)
        viewPager.offscreenPageLimit = pages.size
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int): Fragment = pages[position]
            override fun getCount() = pages.size
        }
        tabView.bind(viewPager)
    }

    companion object {
        private const val EXTRA_LIVE_ID = "intent_liveId"

        fun start(context: Context, liveId: Int) {
            context.startActivity(Intent(context, LiveActivity::class.java).putExtra(EXTRA_LIVE_ID, liveId))
        }
    }
}
