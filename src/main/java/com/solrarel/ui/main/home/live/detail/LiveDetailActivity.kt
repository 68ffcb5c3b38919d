/*
 * Shows the detail page of one live session whose id arrives as an intent extra. loadData fetches
 * the detail and passes it to setData, which fills the views and stores the result in
 * liveDetailBean. The bottom button's click handler reads that field, so the button does nothing
 * until a load has succeeded. The tab bar and the scroll view are linked both ways: tapping a tab
 * scrolls to the teacher or recommended-course section, and scrolling highlights the tab whose
 * section holds the current scroll offset.
 */
package com.solrarel.ui.main.home.live.detail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.google.android.material.appbar.AppBarLayout
import com.solrarel.R
import com.solrarel.UserSession
import app.api.baseData
import app.api.data
import app.api2.ApiServiceImpl
import app.course.model.LiveDetail
import video.player.VideoInfo
import com.solrarel.player.video.VideoPlayerActivity
import app.state.ResetPair
import app.state.UiEvents
import com.solrarel.ui.BaseActivity
import com.solrarel.ui.account.login.LoginActivity
import com.solrarel.ui.learn.live.LiveActivity
import com.solrarel.ui.main.home.hot.meal.MealListView
import com.solrarel.ui.meal.detail.MealDetailActivity
import com.solrarel.ui.meal.detail.teacher.TeacherListView
import com.solrarel.view.NetworkStateView

/**
 * 直播详情
 */
class LiveDetailActivity : BaseActivity() {

    /**
     * Falls back to 0 when the extra is missing; startLiveDetail is the launcher that sets it.
     */
    private val liveId: Int by lazy {
        intent.getIntExtra(LIVE_ID_EXTRA, 0)
    }

    private val appointmentDialog: AppointmentDialog by lazy {
        AppointmentDialog(this)
    }

    private var liveDetailBean: LiveDetail? = null

    /**
     * Registered at construction, before onCreate, so a loginStatus event refetches the detail and
     * refreshes the button.
     */
    init {
        //收到事件后重新加载数据
        UiEvents.loginStatus.observe(this) {
            loadData()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_home_live_detail_activity)
        findViewById<TabView>(R.id.tabView).onClickItem = ::scrollToSection

        findViewById<NestedScrollView>(R.id.scrollView).setOnScrollChangeListener(object : NestedScrollView.OnScrollChangeListener {
            // Kept on the listener object so that setSelect runs only when the section under the
            // scroll offset changes, not on every scroll event.
            var lastSelectedTab = -1
            override fun onScrollChange(v: NestedScrollView?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                val teacherViewTop: Int = findViewById<View>(R.id.teacherView).top
                val teacherViewBottom: Int = findViewById<View>(R.id.teacherView).bottom
                val hotCourseViewTop: Int = findViewById<View>(R.id.hotCourseView).top
                val hotCourseViewBottom: Int = findViewById<View>(R.id.hotCourseView).bottom
                var selectedTab = -1
                // Example: with teacherView spanning 400 to 900 and scrollY at 500, tab 0 is
                // chosen; at a scrollY between or outside both sections the result stays -1 and
                // the highlighted tab is left unchanged.
                when {
                    teacherViewTop <= scrollY && teacherViewBottom > scrollY -> selectedTab = 0
                    hotCourseViewTop <= scrollY && hotCourseViewBottom > scrollY -> selectedTab = 1
                }
                if (selectedTab != -1 && selectedTab != lastSelectedTab) {
                    lastSelectedTab = selectedTab
                    findViewById<TabView>(R.id.tabView).setSelect(lastSelectedTab)
                }
            }
        })

        findViewById<TextView>(R.id.btn_appointment).setOnClickListener {
            liveDetailBean?.let {
                // State 1 opens the live room, 2 books the session and requires login first, 3
                // opens the meal detail for mealId, and 4 plays liveInfo.fileUrl; any other value
                // does nothing.
                when (it.state) {
                    1 -> {
                        LiveActivity.start(this, liveId)
                    }
                    2 -> {
                        if (UserSession.isLogin()) {
                            appointment()
                        } else {
                            LoginActivity.start(this)
                        }
                    }
                    3 -> {
                        MealDetailActivity.launch(this, it.mealId)
                    }
                    4 -> {
                        VideoPlayerActivity.start(this, VideoInfo(it.liveInfo.fileUrl))
                    }
                }
            }
        }
        // This first load is repeated after a login event and after a successful booking.
        loadData()
    }


    /**
     * Stores the bean first so the button handler sees the same detail that is being shown; the
     * teacher title gets the teacher count as its format argument.
     */
    private fun setData(bean: LiveDetail) {
        liveDetailBean = bean
        findViewById<TextView>(R.id.tv_name).text = bean.liveInfo.name
        findViewById<TextView>(R.id.tv_peopleNum).text = "已有${bean.liveInfo.appointmentNum}人报名"
        findViewById<TextView>(R.id.tv_time).text = "直播时间: ${bean.liveInfo.startTime}"
        findViewById<TextView>(R.id.btn_appointment).text = bean.value
        findViewById<View>(R.id.teacherView).findViewById<TextView>(R.id.tv_teacherTitle).text = getString(R.string.pack_detail_teacher_title, bean.liveInfo.teacherList.size)
        findViewById<View>(R.id.teacherView).findViewById<TeacherListView>(R.id.rv_teacher).setData(bean.liveInfo.teacherList)
        findViewById<View>(R.id.hotCourseView).findViewById<MealListView>(R.id.hotCourseListView).setData(bean.recommentCourseList)
        findViewById<View>(R.id.hotCourseView).findViewById<TextView>(R.id.tv_hotCourseLabel).text = "课程推荐"
    }


    /**
     * 预约直播
     */
    private fun appointment() = loadingDialog.launch(this) {
        ApiServiceImpl.liveAppoint(liveId).baseData()
        // Shown only after the booking request returns, then reloaded so appointmentNum and the
        // button reflect the booking.
        appointmentDialog.show()
        loadData()
        ResetPair.resetSecond()
    }


    /**
     * The request runs inside NetworkStateView.launch, and setData runs only once the detail has
     * been fetched.
     */
    private fun loadData() = findViewById<NetworkStateView>(R.id.networkStateView).launch(this) {
        val liveData = ApiServiceImpl.getLiveInfo(liveId).data()
        setData(liveData)
    }

    /**
     * Collapses the app bar, then scrolls to the top of the matching section; 0 is teachers and 1
     * is recommended courses, the same indices the scroll listener passes to setSelect, and any
     * other index scrolls to the top.
     */
    private fun scrollToSection(position: Int) {
        findViewById<AppBarLayout>(R.id.appBarLayout).setExpanded(false, true)
        val teacherViewTop = findViewById<View>(R.id.teacherView).top
        val hotCourseViewTop = findViewById<View>(R.id.hotCourseView).top
        val y = when (position) {
            0 -> teacherViewTop
            1 -> hotCourseViewTop
            else -> 0
        }
        findViewById<NestedScrollView>(R.id.scrollView).smoothScrollTo(0, y)
    }

    companion object {
        const val LIVE_ID_EXTRA = "intent_liveId"
        /**
         * Puts the id under LIVE_ID_EXTRA, which liveId reads back.
         */
        fun startLiveDetail(context: Context, id: Int) {
            val intent = Intent(context, LiveDetailActivity::class.java)
            intent.putExtra(LIVE_ID_EXTRA, id)
            context.startActivity(intent)
        }
    }
}
