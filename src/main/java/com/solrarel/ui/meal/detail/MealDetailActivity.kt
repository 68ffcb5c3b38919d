/*
 * Shows one meal's detail screen, started through launch with a meal id and an optional video id.
 * onCreate wires the buttons, the tab strip and the audition list, then calls loadData. loadData
 * fetches the course info, the comments and the lesson categories in turn, gives the trial videos
 * to the player and fills every section. The loaded detail is kept in mealDetailBean, and most
 * buttons do nothing until it is set. A loginStatus event repeats the whole load.
 */
package com.solrarel.ui.meal.detail

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.core.view.children
import androidx.core.widget.NestedScrollView
import com.solrarel.R
import com.solrarel.UserSession
import app.api.data
import app.api.dataOrNull
import learn.bean.VideoBean
import app.api2.ApiServiceImpl
import app.course.model.Category
import app.course.model.Comment
import app.course.model.MealDetail
import app.imageutil.loadUrl
import com.solrarel.player.Player
import app.state.IntValue
import app.state.UiEvents
import com.solrarel.ui.BaseActivity
import com.solrarel.ui.account.login.LoginActivity
import com.solrarel.ui.meal.detail.schedule.ScheduleListActivity
import app.meal.detail.service.ServiceDialog
import app.meal.detail.BuyDialog
import com.solrarel.ui.order.pay.OrderPayActivity
import com.solrarel.ui.share.ShareDialog
import app.share.ShareWebContent
import video.player.PlayerState
import video.player.VideoInfo
import kotlinx.android.synthetic.main.meal_detail_activity.*
import kotlinx.android.synthetic.main.meal_detail_activity.view.*

class MealDetailActivity : BaseActivity() {

    companion object {
        const val EXTRA_MEAL_ID = "intent_mealId"
        const val EXTRA_PLAY_VIDEO_ID = "intent_playVideoId"
        /**
         * With the default playVideoId of 0, the player's first play does not jump to tab 4.
         */
        fun launch(context: Context, mealId: Int, playVideoId: Int = 0) {
            val intent = Intent(context, MealDetailActivity::class.java)
            intent.putExtra(EXTRA_MEAL_ID, mealId)
            intent.putExtra(EXTRA_PLAY_VIDEO_ID, playVideoId)
            context.startActivity(intent)
        }
    }

    // Reloads all data whenever loginStatus fires while this activity is alive.
    init {
        UiEvents.loginStatus.observe(this) {
            loadData()
        }
    }

    // Defaults to 0 when the extra is missing, and that value is still sent to every API call.
    private val mealId: Int by lazy { intent.getIntExtra(EXTRA_MEAL_ID, 0) }
    // Stays null until setCourseDetail runs, so the share, buy, service, schedule and collect
    // clicks are ignored before the first load finishes.
    private var mealDetailBean: MealDetail? = null

    private val playVideoId: Int by lazy {
        intent.getIntExtra(EXTRA_PLAY_VIDEO_ID, 0)
    }
    // Built on the first buy click. onBuy goes to payment only for a logged-in user and otherwise
    // opens login, while onSelect updates the header prices for the chosen group.
    private val buyDialog: BuyDialog by lazy {
        BuyDialog(this, onBuy = { groupBean, courseDetailBean ->
            if (UserSession.isLogin()) {
                OrderPayActivity.start(this, groupBean, courseDetailBean)
            } else {
                LoginActivity.start(this)
            }
        }, onSelect = {
            setSelectGroup(it)
        })
    }
    private val serviceDialog: ServiceDialog by lazy {
        ServiceDialog(this)
    }
    // autoPlay is captured by the callback and starts true only when a video id was passed. On the
    // first play event it is cleared, so the jump to tab 4 happens once.
    private val player: Player by lazy {
        var autoPlay = playVideoId != 0
        Player(this) { info, playerState ->
            if (playerState == PlayerState.play) {
                // videoId holds the fileUrl, because loadData builds each VideoInfo from fileUrl.
                auditionView.auditionListView.setCurrentPlay(info.videoId)
                if (autoPlay) {
                    autoPlay = false
                    tabView.onClickItem(4)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.meal_detail_activity)

        setStatusBarPadding(v_all)
        // The OR adds the strike-through and keeps the other paint flags.
        include_top.tv_priceStrike.paint.flags = include_top.tv_priceStrike.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG

        include_top.btn_serve.setOnClickListener {
            val bean = mealDetailBean
            if (bean != null) {
                serviceDialog.show(bean.serviceList)
            }
        }

        btn_share.setOnClickListener {
            mealDetailBean?.let {
                shareMeal(it)
            }
        }

        btn_buy.setOnClickListener {
            if (mealDetailBean != null) {
                buyDialog.show()
            }
        }

        scheduleView.btn_scheduleList.setOnClickListener {
            val bean = mealDetailBean
            if (bean != null && bean.groupList != null) {
                ScheduleListActivity.start(this, mealId)
            }
        }

        btn_collect.setOnClickListener {
            if (UserSession.isLogin()) {
                mealDetailBean?.let {
                    courseCollect(it)
                }
            } else {
                LoginActivity.start(this)
            }
        }

        // The tab index is the index of a child of ll_scroll. If there is no such child, the view
        // scrolls to 0.
        tabView.onClickItem = {
            appBarLayout.setExpanded(false, true)

            scrollView.smoothScrollTo(0, ll_scroll.getChildAt(it)?.top ?: 0)
        }

        // Starting at -1 makes the first section found always select its tab.
        var currentTabIndex = -1
        // Picks the child whose range holds scrollY, top included and bottom excluded. The result
        // is -1 over the bottom padding, and setSelect runs only when the index changes.
        scrollView.setOnScrollChangeListener { _: NestedScrollView, _: Int, scrollY: Int, _: Int, _: Int ->
            val i = ll_scroll.children.indexOfFirst { it.top <= scrollY && it.bottom > scrollY }
            if (i != -1 && i != currentTabIndex) {
                currentTabIndex = i
                tabView.setSelect(currentTabIndex)
            }
        }

        btn_phone.setOnClickListener {
            try {
                val phone = mealDetailBean?.info?.customerPhone
                // A null or empty phone returns at once, so the dialer never opens with "tel:"
                // alone.
                if (phone == null || phone.isEmpty()) {
                    return@setOnClickListener
                }
                // ACTION_DIAL only opens the dialer with the number filled in. An exception, such
                // as having no app that can handle it, is printed and not rethrown.
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${phone}"));
                startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        auditionView.auditionListView.clickItem = {
            playVideo(it)
        }
        // Bottom padding lets the last section scroll up to the top; never negative
        auditionView.auditionListView.updatePadding = {
            ll_scroll.setPadding(ll_scroll.paddingLeft, ll_scroll.paddingTop, ll_scroll.paddingRight,
                    (scrollView.height - it).let {
                        if (it < 0) 0 else it
                    })
        }
        // INVISIBLE keeps the view's layout space while btn_audition is shown.
        videoPlayView.visibility = View.INVISIBLE
        btn_audition.setOnClickListener {
            playVideo()
        }

        loadData()
    }

    private fun playVideo(videoBean: VideoBean? = null) {
        // Only the first call swaps the button for the player view and binds the player UI. After
        // that the button is GONE, so this step is skipped.
        if (btn_audition.visibility == View.VISIBLE) {
            btn_audition.visibility = View.GONE
            videoPlayView.visibility = View.VISIBLE
            player.setPlayerUI(videoPlayView)
        }
        // VideoInfo is built from fileUrl, so fileUrl is matched against videoId. With no
        // bean or no match it falls back to the first video, and an empty list plays nothing.
        player.getVideoList().let { list ->
            list.find { it.videoId == videoBean?.fileUrl }
                    ?: list.find { true }
        }?.let {
            player.start(it)
        }
    }

    private fun setSelectGroup(group: MealDetail.Group) {
        include_top.tv_price.text = group.currentFee.toPriceString()
        // The original price is blanked when both fees parse to the same float. For example, "99"
        // and "99.00" both give 99f. Two unparseable fees give null == null, which also blanks it.
        include_top.tv_priceStrike.text = if (group.currentFee.toFloatOrNull() == group.totalFee.toFloatOrNull()) "" else group.totalFee.toPriceString()
    }

    // The bean is stored before anything else, so click handlers can use it as soon as the views
    // are filled.
    private fun setCourseDetail(meal: MealDetail) {
        mealDetailBean = meal
        buyDialog.setCourseDetail(meal)
        include_top.tv_title.text = meal.info.name
        include_top.tv_desc.text = meal.info.remark
        include_top.tv_desc.visibility = if (meal.info.remark.isEmpty()) View.GONE else View.VISIBLE
        include_top.tv_inDate.text = meal.info.endTime
        include_top.tv_period.text = meal.info.times
        // The service names are joined with "、". An empty list gives an empty string.
        include_top.tv_serve.text = meal.serviceList.run {
            map { it.name }.joinToString(separator = "、")
        }
        iv_image.loadUrl(this, meal.info.bannerPic)
        introduceView.introduceListView.setData(meal.info.descPicList)
        teacherView.tv_teacherTitle.text = getString(R.string.pack_detail_teacher_title, meal.info.teacherList.size)
        teacherView.rv_teacher.setData(meal.info.teacherList)
        iv_collect.setImageResource(if (meal.isCollect) R.drawable.meal_detail_collect_1 else R.drawable.meal_detail_collect_0)
        scheduleView.scheduleListView.setData(meal.info.coursePicList)
    }

    // The count is set even when it is 0, and an empty list shows v_empty in place of the list.
    private fun setCommentList(list: List<Comment>) {
        tabView.setCommentNum(list.size)
        if (list.isEmpty()) {
            commentView.commentListView.visibility = View.GONE
            commentView.v_empty.visibility = View.VISIBLE
        } else {
            commentView.commentListView.visibility = View.VISIBLE
            commentView.v_empty.visibility = View.GONE
            commentView.commentListView.setData(list)
        }
    }

    // The three requests run one after another inside networkStateView.launch. Each call repeats
    // them, so a login change also rebuilds the player's list.
    private fun loadData() = networkStateView.launch(this) {
        val courseInfo: MealDetail = ApiServiceImpl.getCourseInfo(mealId).data()
        val commentList = ApiServiceImpl.getCommentList(mealId).data()
        // Flattens each category's resourceList and keeps only VOD items marked trySee with a
        // non-empty fileUrl. For example, categories with 3 and 2 resources, one of them without a
        // fileUrl, give 4 videos.
        val videoList = ApiServiceImpl.getLessonListWithType(mealId).data<List<Category>>().run {
            val result = ArrayList<VideoBean>()
            forEach {
                result.addAll(it.resourceList)
            }
            result.filter {
                it.isVod && it.trySee && it.fileUrl.isNotEmpty()
            }
        }
        // The audition button appears only when at least one trial video exists.
        btn_audition.visibility = if (videoList.isNotEmpty()) View.VISIBLE else View.GONE
        player.setVideoList(ArrayList(
                videoList.map { VideoInfo(it.fileUrl) }
        ))
        setCourseDetail(courseInfo)
        setCommentList(commentList)
        auditionView.auditionListView.setData(videoList)
        // The passed id is matched on VideoBean.id here, while playVideo then matches that bean's
        // fileUrl against the player's list.
        videoList.find { it.id == playVideoId }?.let {
            playVideo(it)
        }
    }

    // An empty or zero value shows "免费", so "0.00" becomes free. Other values get "¥" in front, so
    // "12.5" becomes "¥12.5" and a non-numeric "abc" becomes "¥abc".
    private fun String.toPriceString(): String = if (isEmpty() || toFloatOrNull() == 0f) "免费" else ("¥$this")

    // The share URL comes from the server first, and only then does the dialog open, using
    // bannerRootPic as the image.
    private fun shareMeal(mealDetail: MealDetail) = loadingDialog.launch(this) {
        val bean = mealDetail.info
        val url = ApiServiceImpl.shareMeal(bean.id).data<String>()
        ShareDialog.start(this, ShareWebContent(url, bean.name, bean.remark, bean.bannerRootPic))
    }

    // Toggles on the current isCollect. The icon and the flag change after the request returns,
    // and its dataOrNull result is ignored.
    private fun courseCollect(mealDetail: MealDetail) = loadingDialog.launch(this) {
        if (!mealDetail.isCollect) {
            ApiServiceImpl.addCourseCollect(mealId).dataOrNull<String>()
            iv_collect.setImageResource(R.drawable.meal_detail_collect_1)
            mealDetail.isCollect = true
        } else {
            ApiServiceImpl.cancelCourseCollect(mealId).dataOrNull<String>()
            iv_collect.setImageResource(R.drawable.meal_detail_collect_0)
            mealDetail.isCollect = false
        }
        // Runs after either branch and sets IntValue to the meal's info id.
        IntValue.setValue(mealDetail.info.id)
    }
}
