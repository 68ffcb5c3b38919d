/*
 * Robolectric tests for the main screen's five bottom tabs, its ad popup and its title bar, run
 * against a per-test stub server. The start helper sets the state of a later launch: consent is
 * stored, and the subject's id and name are set. It then runs the launcher and builds the main
 * screen from the intent the launcher started. The tab helper clicks a bottom tab and waits until
 * its fragment is resumed before returning the fragment's view. Tests tap texts on that view and
 * pop each started intent with next(), which consumes it, so each call sees the following launch.
 */
package com.solrarel

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import api.coupon.CouponApiService
import app.api.data
import app.api.dataOrNull
import app.api2.ApiServiceImpl
import app.common.Constants
import app.message.MessageRepository
import app.network.user.UserApi
import app.order.OrderRepository
import app.order.model.PayType
import app.pay.protocol.ProtocolDialog
import app.ui.main.MainAdDialog
import com.solrarel.ui.launcher.LauncherActivity
import com.solrarel.ui.main.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ui.exercise.select.SelectItemDialog
import java.io.File

/** The main screen's tabs, popup and title bar, from a later start of the app (consent given, a subject chosen). */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * A new test instance per method means a fresh server for every test, stopped in the After
     * method.
     */
    private val server = startStubServer()

    @After
    fun stop() = server.stop()

    private fun start(typeId: Int, typeName: String): MainActivity {
        // Storing the consent flag before the launcher runs keeps it from asking for consent, so
        // it goes straight on to start the main screen.
        App.context.getSharedPreferences("launcher", Context.MODE_PRIVATE).edit().putBoolean("agreed", true).apply()
        AppNetwork.setTypeId(typeId)
        AppNetwork.setTypeName(typeName)
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // The main screen is built from the launcher's own intent, so whatever extras the launcher
        // passes reach it too.
        return Robolectric.buildActivity(MainActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
    }

    /** Taps the bottom tab [i] and returns its page once it is shown. */
    private fun MainActivity.tab(i: Int): View {
        // The view pager is looked up before the click so the wait can compare its current item
        // with the tab index.
        val pager = findViewById<ViewPager>(R.id.viewPager)
        findViewById<ViewGroup>(R.id.bottomTabView).getChildAt(i).performClick()
        val page = (pager.adapter as FragmentPagerAdapter).getItem(i)
        // Both conditions are needed: requireView() throws if the fragment has no view yet, and a
        // page that is current but not resumed may not have loaded.
        waitUntil { pager.currentItem == i && page.isResumed }
        return page.requireView()
    }

    /**
     * The match is exact and whole; "12" does not match "已有12人报名".
     */
    private fun View.shows(text: String) = texts().any { it.text.toString() == text }

    /**
     * A timeout from waitUntil is turned into an AssertionError that names the missing texts and
     * lists every text shown, so a failure explains itself.
     */
    private fun View.waitFor(vararg text: String) = runCatching { waitUntil { text.all { shows(it) } } }
        .onFailure { throw AssertionError("${text.filterNot { shows(it) }} not among ${texts().map { it.text }}") }

    /**
     * Returns the parent of the first TextView with exactly this text; with no match, first()
     * throws NoSuchElementException.
     */
    private fun View.row(text: String) = texts().first { it.text.toString() == text }.parent as View


    /** What a pull on the page's SwipeRefreshLayout ends in: its listener's call. */
    private fun View.pullToRefresh() = (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        .get(findViewById(R.id.swipeRefreshLayout)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    private fun Activity.next(): Intent {
        // Peeking leaves the intent queued, so the wait itself does not consume the intent it is
        // waiting for.
        waitUntil { shadowOf(this).peekNextStartedActivity() != null }
        return shadowOf(this).nextStartedActivity
    }

    /**
     * Reduces an intent to its target's simple class name, e.g.
     * "com.solrarel.ui.main.MainActivity" becomes "MainActivity".
     */
    private fun Intent.screen() = component!!.className.substringAfterLast('.')

    @Test
    fun homeTabShowsTheSubjectsBannersCoursesAndLivesAndOpensThem() {
        server.keepSession()
        val main = start(1, "数学")
        val home = main.tab(0)
        // Waits for the subject's courses, lives and counts before checking that the other
        // subject's course is absent.
        home.waitFor("几何免费体验课", "数学全程班", "已有560人报名", "12")
        assertFalse(home.shows("英语阅读提高班"))

        // Booking the open class counts on the server; pulling the list down shows the new count.
        runBlocking { ApiServiceImpl.liveAppoint(2).dataOrNull() }
        // Calls the refresh listener directly, as a finished pull would, so the list reloads and
        // shows the count raised by the booking above.
        home.pullToRefresh()
        home.waitFor("13")

        home.tap("几何免费体验课")
        // The free course opens its meal detail with meal id 102.
        assertEquals(102, main.next().getIntExtra("intent_mealId", 0))
        home.tap("更多")
        assertEquals("LiveListActivity", main.next().screen())
        val banners = home.findViewById<ViewGroup>(R.id.bannerView).findViewById<ViewGroup>(R.id.viewPager)
        // Clicks each banner page the pager has laid out and keeps the intent each click starts;
        // the checks below use any(), so page order does not matter.
        val opened = (0 until banners.childCount).map { banners.getChildAt(it).performClick(); main.next() }
        assertTrue(opened.any { it.screen() == "MealDetailActivity" && it.getIntExtra("intent_mealId", 0) == 101 })
        assertTrue(opened.any { it.screen() == "WebViewActivity" && it.getStringExtra("intent_url") == "http://static.company.example/static/share/index.html" })
    }

    @Test
    fun popupCouponAsksForLoginThenIsClaimedOnTheServerAndACoursePopupOpensIt() {
        val main = start(2, "英语")
        // English is subject 2, whose popup offers a coupon.
        val popup = popup(main)
        val image = popup.findViewById<ImageView>(R.id.iv_image)
        image.performClick()
        // Without a session, the first click on the popup image asks for a login instead of
        // claiming.
        assertEquals("LoginActivity", main.next().screen())

        server.keepSession()
        // The same popup is still showing, so after the session is kept a second click claims the
        // coupon.
        image.performClick()
        assertEquals("CouponListActivity", main.next().screen())
        assertEquals("领取成功", ShadowToast.getTextOfLatestToast())
        assertFalse(popup.isShowing)
        val mine = runBlocking { CouponApiService.listMyCoupons(null, null).data() }
        // The claim is confirmed by the server's own list of the user's coupons, not just by the
        // toast.
        assertTrue(mine.any { it.name == "英语课程兑换券" })

        // Another subject's popup shows a course.
        val math = start(1, "数学")
        popup(math).findViewById<ImageView>(R.id.iv_image).performClick()
        // The maths popup opens course 102 instead of claiming anything.
        assertEquals(102, math.next().getIntExtra("intent_mealId", 0))
    }

    private fun popup(main: MainActivity): MainAdDialog {
        main.tab(0)
        // The popup shows after the home tab loads, so the test waits for a MainAdDialog that is
        // actually showing.
        waitUntil { (ShadowDialog.getLatestDialog() as? MainAdDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog() as MainAdDialog
    }

    @Test
    fun homeExerciseEntriesAskTheSubjectThenOpenItsPractice() {
        server.keepSession()
        val main = start(1, "数学")
        val home = main.tab(0)
        home.waitFor("数学全程班")
        fun choose(entry: String, subject: String) {
            home.tap(entry)
            // Re-read on each check, because the dialog that lists the subjects may appear only
            // after the entry's data arrives.
            val dialog = { ShadowDialog.getShownDialogs().lastOrNull { it is SelectItemDialog && it.isShowing }?.window?.decorView }
            waitUntil { dialog()?.shows(subject) == true }
            dialog()!!.tap(subject)
        }
        choose("每日一练", "代数")
        assertEquals("DoAnswerActivity", main.next().screen())
        choose("历年真题", "几何")
        // Past papers send geometry's subject id 12 with page type 1, while mock papers below send
        // type 2.
        main.next().let { assertEquals(listOf(12, 1), listOf(it.getIntExtra("intent_subjectId", 0), it.getIntExtra("intent_pageType", 0))) }
        choose("模考试卷", "代数")
        main.next().let { assertEquals(listOf(11, 2), listOf(it.getIntExtra("intent_subjectId", 0), it.getIntExtra("intent_pageType", 0))) }
        choose("章节练习", "几何")
        // Chapter practice opens ChapterActivity with the chosen subject's id.
        main.next().let { assertEquals("ChapterActivity" to 12, it.screen() to it.getIntExtra("intent_subjectId", 0)) }

        // A subject with no questions yet: daily practice says so and opens nothing.
        AppNetwork.setTypeId(4)
        // Type 4 is set after the home tab loaded, so this choice goes to the server as type 4.
        choose("每日一练", "无机化学")
        waitUntil { ShadowToast.getTextOfLatestToast() == "老师正在拼命组卷" }
        // After the toast, no activity has been started.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun courseTabShowsAuditionsCoursesTeachersAndPlaysAnAudition() {
        // Runs with no session: the course tab loads without one.
        val main = start(1, "数学")
        val course = main.tab(1)
        course.waitFor("数学全程班", "几何免费体验课", "一元一次方程", "三角形全等", "王老师", "李老师", "名师授课")
        // Only the first course tab's lessons are listed at first.
        assertFalse(course.shows("点、线、面"))

        // The second tab of courseTabView swaps the lesson list, so the first tab's lesson is no
        // longer shown.
        course.findViewById<RecyclerView>(R.id.courseTabView).getChildAt(1).performClick()
        course.waitFor("点、线、面")
        assertFalse(course.shows("一元一次方程"))
        course.tap("点、线、面")
        // Tapping a lesson plays it: its row shows the play icon and the player's pause button
        // becomes visible.
        waitUntil { course.row("点、线、面").findViewById<View>(R.id.iv_play).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, course.findViewById<View>(R.id.btn_pause).visibility)
    }

    @Test
    fun learnTabOpensCoursesAndAsksForTheAgreementFirst() {
        // Uses a second seed phone, and the order below is placed for that user.
        server.keepSession("13900000000")
        runBlocking {
            UserApi.addDelivery("李四", "13900000000", "学院路1号", 1, "北京市", "北京市", "海淀区").dataOrNull()
            val address = UserApi.getDeliveryList().data().first().id
            // Places group 1011 at 199 through Alipay, and the server then marks that order paid,
            // which makes the paid course appear among the user's courses.
            OrderRepository.payOrderWithChannel(1011, address, "199", PayType.zfb, null).data()
            // markOrderPaid returns a boolean, and the test asserts it is true so that a failed
            // marking stops the test here.
            assertTrue(server.markOrderPaid(OrderRepository.fetchOrderList(0).data().first().orderNo))
        }
        val main = start(1, "数学")
        val learn = main.tab(2)
        learn.waitFor("几何免费体验课", "数学全程班")

        learn.tap("几何免费体验课")
        // The free course opens LearnActivity directly with meal 102.
        main.next().let { assertEquals("LearnActivity" to 102, it.screen() to it.getIntExtra("intent_mealId", 0)) }
        learn.tap("数学全程班")
        waitUntil { ShadowDialog.getShownDialogs().any { it is ProtocolDialog && it.isShowing } }
        // The paid course shows the agreement dialog and starts nothing until the agreement is
        // signed.
        assertNull(shadowOf(main).nextStartedActivity)

        // Logged out, pulling the list asks for a login.
        UserSession.clear()
        learn.pullToRefresh()
        // After the session is cleared, a refresh of the learn list starts the login screen.
        assertEquals("LoginActivity", main.next().screen())
    }

    @Test
    fun exerciseTabShowsTheUsersSubjectsTheirAnalysesAndOpensItsMenu() {
        server.keepSession()
        val main = start(1, "数学")
        val exercise = main.tab(3)
        // Waits for the user's subjects and the first subject's analysis entry.
        exercise.waitFor("代数", "几何", "2023年代数真题解析")

        exercise.tap("2023年代数真题解析")
        main.next().let { assertEquals("MealDetailActivity" to 101, it.screen() to it.getIntExtra("intent_mealId", 0)) }
        exercise.tap("几何")
        // Choosing geometry reloads the analyses, so the algebra entry disappears.
        waitUntil { !exercise.shows("2023年代数真题解析") }
        val menu = exercise.findViewById<RecyclerView>(R.id.menuView)
        // Each of the eight menu entries is clicked in order and its intent popped, so the list of
        // opened screens is positional.
        val opened = (0 until 8).map { menu.getChildAt(it).performClick(); main.next() }
        assertEquals(listOf("DoAnswerActivity", "ChapterActivity", "PaperListActivity", "AnalysisActivity", "PaperListActivity",
            "MistakeActivity", "CollectListActivity", "HistoryListActivity"), opened.map { it.screen() })
        // Entries at positions 1, 2, 4 and 7 carry the chosen subject, geometry's id 12.
        assertEquals(listOf(12, 12, 12, 12), listOf(1, 2, 4, 7).map { opened[it].getIntExtra("intent_subjectId", 0) })
    }

    @Test
    fun mineTabOpensItsScreensAndCleansTheCache() {
        // A 4096-byte file is written to the cache first, so the size shown before cleaning
        // differs from the size after.
        val cached = File(App.context.cacheDir, "page.tmp").apply { writeBytes(ByteArray(4096)) }
        val main = start(1, "数学")
        val mine = main.tab(4)
        // The service-hours text is static, so seeing it means the tab has been laid out.
        mine.waitFor("周一至周五 9:00-18:00")
        val size = { mine.row("清除缓存").findViewById<TextView>(R.id.tv_endText).text.toString() }
        val before = size()

        fun open(text: String) = mine.tap(text).let { main.next() }
        // Signed out, orders and addresses lead to login, while downloads and settings open
        // directly.
        assertEquals(listOf("LoginActivity", "LoginActivity", "LoginActivity", "DirectoryListActivity", "SettingActivity"),
            listOf("登录/注册", "我的订单", "收货地址", "我的下载", "设置").map { open(it).screen() })
        server.keepSession()
        assertEquals(listOf("OrderListActivity", "CouponListActivity", "MealCollectActivity", "AddressActivity", "ShareDialog", "AboutActivity"),
            listOf("我的订单", "优惠券", "我的收藏", "收货地址", "分享APP", "关于我们").map { open(it).screen() })
        assertEquals(Constants.protocolUrl, open("用户协议").getStringExtra("intent_url"))
        // Contact opens the dialer with the service number as a tel: URI.
        open("联系客服").let { assertEquals(Intent.ACTION_DIAL to "tel:400-000-0000", it.action to it.data.toString()) }

        mine.tap("清除缓存")
        assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast())
        // Cleaning deletes files in the cache directory, including the one written above.
        assertFalse(cached.exists())
        waitUntil { size() != before }
    }

    @Test
    fun titleBarShowsUnreadOfAKeptSessionSearchesAndSwitchesTheSubject() {
        MessageRepository.unreadCount.value = 0 // as a new process of the app starts, whatever ran before in this one
        // The session is kept before the main screen starts, so the unread count is fetched as for
        // a returning user.
        server.keepSession()
        val main = start(1, "数学")
        val home = main.tab(0)
        val message = home.findViewById<ImageView>(R.id.btn_message)
        home.waitFor("数学", "数学全程班")
        // The seed user has a welcome and a coupon message, both unread.
        waitUntil { MessageRepository.unreadCount.value == 2 }
        // With two unread messages, the message icon uses the message_1 drawable.
        assertEquals(R.drawable.main_title_bar_view_message_1, shadowOf(message.drawable).createdFromResId)

        home.findViewById<View>(R.id.btn_search).performClick()
        assertEquals("SearchActivity", main.next().screen())
        message.performClick()
        assertEquals("MessageListActivity", main.next().screen())

        // The course tab is loaded before the subject switch, so the later check shows that it
        // reloads for the new subject.
        main.tab(1).waitFor("一元一次方程")
        main.tab(0).findViewById<View>(R.id.btn_selectType).performClick()
        // The subject spinner is a PopupWindow tracked by the application shadow; the test waits
        // until its content lists English.
        waitUntil { shadowOf(App.context as Application).latestPopupWindow?.contentView?.shows("英语") == true }
        val spinner = shadowOf(App.context as Application).latestPopupWindow.contentView
        spinner.tap("英语")
        home.waitFor("英语", "英语阅读提高班")
        assertFalse(home.shows("数学全程班"))
        assertEquals(2 to "英语", AppNetwork.getTypeId() to AppNetwork.getTypeName())
        // The switch is saved locally and on the server, which now returns type 2.
        assertEquals(2, runBlocking { UserApi.getCourseTypes().data() }.courseTypeId)
        // The course tab now shows the English content.
        main.tab(1).waitFor("定位关键词")

        UserSession.clear()
        message.performClick()
        // Cleared locally, the message icon asks for a login.
        assertEquals("LoginActivity", main.next().screen())
    }
}
