/*
 * Home screen that fills a banner, a hot-course list and a live list from the network, and sends
 * exercise taps and ad-popup taps on to other screens. onLazyLoad does the first load and also
 * fetches the ad popup. Later reloads come from pull-to-refresh and from the two observers set up
 * in init, and these call loadData only, so the popup is not fetched again. An exercise tap needs
 * a login, then loads subjects for the current type id into a picker dialog. The tapped position
 * together with the chosen subject decides which screen opens.
 */
package ui.main.home

import android.app.Dialog
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.solrarel.AppNetwork
import com.solrarel.R
import com.solrarel.UserSession
import api.coupon.CouponApiService
import app.api.data
import app.api.dataOrNull
import app.api2.ApiServiceImpl
import api.test.ExerciseApi
import com.solrarel.setOnRefreshListener
import app.state.ResetPair
import app.viewer.BaseFragment
import com.solrarel.ui.account.login.LoginActivity
import com.solrarel.ui.coupon.CouponListActivity
import com.solrarel.ui.exercise.DoAnswerActivity
import com.solrarel.ui.exercise.chapter.ChapterActivity
import com.solrarel.ui.exercise.paper.PaperListActivity
import app.ui.main.MainAdDialog
import com.solrarel.ui.main.MainTitleBarView
import ui.exercise.select.SelectItemDialog
import com.solrarel.ui.main.home.live.LiveListActivity
import com.solrarel.ui.meal.detail.MealDetailActivity
import app.toast.showToast
import kotlinx.android.synthetic.main.home_fragment.*
import kotlinx.coroutines.Job

class HomeFragment : BaseFragment() {

    /**
     * Registered at construction with this fragment as lifecycle owner; every course-type change
     * or reset event reloads the home lists but not the ad popup.
     */
    init {
        MainTitleBarView.courseTypeChanges.observe(this@HomeFragment) {
            networkStateView.launch(this@HomeFragment) {
                loadData()
            }
        }
        ResetPair.secondEvent.observe(this@HomeFragment) {
            networkStateView.launch(this@HomeFragment) {
                loadData()
            }
        }
    }

    override fun getContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
    ): View? {
        return inflater.inflate(R.layout.home_fragment, container, false)
    }

    override fun onInitView() {
        adjustStatusBar(titleBarView)

        btn_liveMore.setOnClickListener {
            startActivity(
                Intent(
                    requireContext(),
                    LiveListActivity::class.java
                )
            )
        }
        // 0xFF2358FC is larger than Int.MAX_VALUE, so Kotlin types it as Long; toInt() turns it
        // into the signed ARGB int that the colour API takes.
        swipeRefreshLayout.setColorSchemeColors(0xFF2358FC.toInt())
        swipeRefreshLayout.setOnRefreshListener(this) {
            loadData()
        }
        (childFragmentManager.findFragmentById(R.id.mainTitleBarView) as MainTitleBarView).onSubjectChange = {

        }

        // The callback gets the tapped position. A logged-out user is only sent to login, and
        // nothing here carries the tap on once login is done.
        exerciseView.onClickItem = {
            if (UserSession.isLogin()) {
                openExercise(it)
            } else {
                LoginActivity.start(requireContext())
            }
        }
    }

    override fun onLazyLoad() {
        networkStateView.launch(this@HomeFragment) {
            loadData()
            loadAd()
        }
    }

    fun scrollHotCourse() {
        // View.top is measured from the label's parent, so this lands on the label only while the
        // label sits directly inside the scrolled content.
        scrollView?.smoothScrollTo(0, tv_hotCourseLabel.top)
    }

    fun scrollTop() {
        scrollView?.smoothScrollTo(0, 0)
    }


    override fun onPause() {
        super.onPause()
        // Banner auto-scrolling is stopped while paused and started again in onResume.
        bannerView.stopScroll()
    }

    override fun onResume() {
        super.onResume()
        bannerView.startScroll()
    }

    /**
     * Both requests run one after another, and the three views are set only after both return, so
     * a banner from one load never shows beside courses from another.
     */
    private suspend fun loadData() {
        val bannerList = ApiServiceImpl.getBannerList().data()
        val courseHome = ApiServiceImpl.getIndex(AppNetwork.getTypeId()).data()
        bannerView.setData(bannerList)
        hotCourseListView.setData(courseHome.hotCourseList)
        liveListView.setData(courseHome.liveList)
    }

    /**
     * Lazy, so requireContext is first called on the first exercise tap; the same dialog instance
     * is reused for every later tap.
     */
    private val selectItemDialog by lazy {
        SelectItemDialog(requireContext())
    }

    private fun openExercise(index: Int): Job = lifecycleScope.launchFor(this) {
            val subjectList = ExerciseApi.getSubjectList(AppNetwork.getTypeId())
                .data().map {
                    SelectItemDialog.Item(itemId = it.subjectId, text = it.subjectName)
                }
            selectItemDialog.setData(subjectList)
            selectItemDialog.showWithClickListener {
                // Position 0 starts daily practice, 1 and 2 open the paper list with type 1 or 2,
                // and 3 opens chapters; any other position does nothing after a subject is chosen.
                when (index) {
                    0 -> {
                        startDaily(it.itemId)
                    }

                    1 -> {
                        PaperListActivity.start(requireContext(), it.itemId, 1)
                    }

                    2 -> {
                        PaperListActivity.start(
                            requireContext(),
                            it.itemId,
                            2
                        )
                    }

                    3 -> {
                        ChapterActivity.start(requireContext(), it.itemId)
                    }
                }
            }
        }

    private fun startDaily(subjectId: Int): Job = lifecycleScope.launchFor(this) {
            val data = ExerciseApi.startPractice(subjectId).data()
            // With no questions a toast is shown and the answer screen is not opened.
            if (data.testQuestionList.isEmpty()) {
                showToast("老师正在拼命组卷")
                return@launchFor
            }
            DoAnswerActivity.startDaily(
                requireContext(),
                data.testQuestionList,
                data.userTestPageId,
                data.testPageId,
                false
            )
        }

    private val mainAdDialog by lazy {
        MainAdDialog(requireContext()) { popupInfo ->
            if (popupInfo.type == 1) {
                MealDetailActivity.launch(context = requireContext(), mealId = popupInfo.foreignId)
                dismiss()
            } else if (popupInfo.type == 2 || popupInfo.type == 3) {
                // 如果已登录则直接领取
                if (UserSession.isLogin()) {
                    getCouponApi(this, popupInfo.foreignId)
                } else {
                    LoginActivity.start(requireContext())
                }
            }
        }
    }

    private fun getCouponApi(dialog: Dialog, couponId: Int): Job = lifecycleScope.launchFor(this) {
            // The dialog is dismissed and the coupon list opened only after this call returns.
            CouponApiService.popReceiveCoupon(couponId)
                .dataOrNull()
            showToast("领取成功")
            dialog.dismiss()
            startActivity(
                Intent(
                    requireContext(),
                    CouponListActivity::class.java
                )
            )
        }

    private suspend fun loadAd() {
        val popupInfo = ApiServiceImpl.getPopInfo(AppNetwork.getTypeId()).data()
        // The popup is shown only when the server asks for it and supplies an image.
        if (popupInfo.isPop && popupInfo.popImg.isNotEmpty()) {
            mainAdDialog.show(popupInfo)
        }
    }
}
