/*
 * Checks the course screens against a stub server under Robolectric: detail, collecting, the
 * schedule tree, audition and comment lists, type lists, search, sharing and buying. open builds
 * any activity from an intent whose component it sets to the reified class. openNext waits for a
 * started intent, checks its target class and builds that activity from it, so tests can follow a
 * flow from screen to screen. Most steps click or tap and then wait on rendered texts through
 * shows, because the screens fill in after loading. The server starts without a kept session,
 * which lets a test see that a protected action first goes to LoginActivity before it calls
 * keepSession and tries again.
 */
package com.solrarel

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.course.model.MealDetail
import com.solrarel.player.video.VideoPlayerActivity
import com.solrarel.ui.account.login.LoginActivity
import com.solrarel.ui.main.MainActivity
import com.solrarel.ui.main.home.type.CourseListActivity
import com.solrarel.ui.meal.collect.CourseCollectActivity
import com.solrarel.ui.meal.collect.MealCollectActivity
import com.solrarel.ui.meal.detail.AuditionActivity
import com.solrarel.ui.meal.detail.MealDetailActivity
import com.solrarel.ui.meal.detail.comment.CommentListActivity
import com.solrarel.ui.meal.detail.schedule.ScheduleListActivity
import com.solrarel.ui.order.pay.OrderPayActivity
import com.solrarel.ui.search.SearchActivity
import com.solrarel.ui.search.result.SearchResultActivity
import com.solrarel.ui.share.ShareDialog
import com.umeng.socialize.ShareAction
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMWeb
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import video.player.VideoInfo
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CourseTest {
    /**
     * No session is kept at construction; tests that need a login call keepSession themselves.
     */
    private val server = startStubServer()

    @After
    fun stop() = server.stop()

    /**
     * setClass overwrites any component already in the intent, so intents taken from
     * nextStartedActivity can be reused; setup() takes the activity through create, start and
     * resume.
     */
    private inline fun <reified T : Activity> open(intent: Intent = Intent()): T =
        Robolectric.buildActivity(T::class.java, intent.setClass(RuntimeEnvironment.getApplication(), T::class.java)).setup().get()

    /**
     * Waits with peek so the intent is not consumed, then takes it; the class assert makes a wrong
     * target fail here and not in a later wait.
     */
    private inline fun <reified T : Activity> openNext(from: Activity): T {
        waitUntil { shadowOf(from).peekNextStartedActivity() != null }
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(T::class.java.name, intent.component!!.className)
        return open(intent)
    }

    /**
     * True when each given string equals the text of some text view under this view, in any order.
     */
    private fun View.shows(vararg text: String) = texts().map { it.text.toString() }.containsAll(text.toList())

    /**
     * The detail screen counts as loaded once its top section shows a non-empty title.
     */
    private fun detail(mealId: Int): MealDetailActivity =
        open<MealDetailActivity>(Intent().putExtra(MealDetailActivity.EXTRA_MEAL_ID, mealId)).also { a ->
            waitUntil { a.findViewById<View>(R.id.include_top).findViewById<TextView>(R.id.tv_title).text.isNotEmpty() }
        }

    /**
     * Resource id of the drawable the collect icon was created from; variant _1 marks collected
     * and _0 not collected.
     */
    private fun Activity.collectIcon() = shadowOf(findViewById<ImageView>(R.id.iv_collect).drawable).createdFromResId

    /**
     * Clicks the bottom tab at index and waits for the pager to follow; index 4 is the mine tab
     * and 0 the home tab.
     */
    private fun mainTab(index: Int): MainActivity = open<MainActivity>().also {
        it.findViewById<ViewGroup>(R.id.bottomTabView).getChildAt(index).performClick()
        waitUntil { it.findViewById<ViewPager>(R.id.viewPager).currentItem == index }
    }

    /**
     * The share dialog is an activity here, and it counts as ready once all four platform labels
     * are shown.
     */
    private fun shareDialog(from: Activity): ShareDialog =
        openNext<ShareDialog>(from).also { d -> waitUntil { d.window.decorView.shows("微信", "QQ", "朋友圈", "新浪微博") } }

    /**
     * The last recorded share action must target SINA, and its media is returned as a UMWeb.
     */
    private fun lastWeb() = ShareAction.shared.last().also { assertEquals(SHARE_MEDIA.SINA, it.platform) }.media as UMWeb

    @Test
    fun detailShowsTheCourseAndPlaysTheFirstTrialInline() {
        // Meal 101 is the course that most tests here use.
        val a = detail(101)
        val top = a.findViewById<View>(R.id.include_top)
        // Current and struck-through prices are shown with a yuan sign.
        assertEquals("¥199", top.findViewById<TextView>(R.id.tv_price).text)
        assertEquals("¥249", top.findViewById<TextView>(R.id.tv_priceStrike).text)
        assertEquals("在线答疑、赠送讲义", top.findViewById<TextView>(R.id.tv_serve).text)
        // Teachers, comments and trial lessons load separately from the title, so they get their
        // own wait.
        waitUntil { a.window.decorView.shows("授课讲师(1)", "王老师", "评价(1)", "讲得很清楚，例题多", "一元一次方程", "三角形全等") }
        top.findViewById<View>(R.id.btn_serve).performClick()
        // The serve button opens a dialog that lists each service with its description.
        waitUntil { ShadowDialog.getLatestDialog().window!!.decorView.shows("在线答疑", "课程问题老师在线解答", "赠送讲义") }

        a.findViewById<View>(R.id.btn_audition).performClick()
        // Tapping audition hides the button and shows the inline player.
        assertEquals(View.GONE, a.findViewById<View>(R.id.btn_audition).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.videoPlayView).visibility)
        val rows = a.findViewById<ViewGroup>(R.id.auditionListView)
        // The first trial row shows the playing icon, and the second row does not.
        waitUntil { rows.getChildAt(0).findViewById<View>(R.id.iv_play).visibility == View.VISIBLE }
        assertEquals(View.GONE, rows.getChildAt(1).findViewById<View>(R.id.iv_play).visibility)

        a.findViewById<View>(R.id.btn_phone).performClick()
        val dial = shadowOf(a).nextStartedActivity
        // ACTION_DIAL with a tel: URI only fills in the dialer, so no call permission is needed.
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:400-000-0000", dial.dataString)
    }

    @Test
    fun collectedCourseIsListedUntilUncollected() {
        val a = detail(101)
        a.findViewById<View>(R.id.btn_collect).performClick()
        // While logged out, collecting starts LoginActivity instead of changing the collection.
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // From here a session is kept, so the same button changes the collection.
        server.keepSession()
        a.findViewById<View>(R.id.btn_collect).performClick()
        waitUntil { a.collectIcon() == R.drawable.meal_detail_collect_1 }
        val main = mainTab(4)
        // The mine tab's collect button opens MealCollectActivity.
        main.findViewById<View>(R.id.btn_collect).performClick()
        val list = openNext<MealCollectActivity>(main)
        waitUntil { list.window.decorView.shows("数学全程班") }
        // CourseCollectActivity, opened directly, lists the same collected course.
        val old = open<CourseCollectActivity>()
        waitUntil { old.window.decorView.shows("数学全程班") }

        // Uncollecting on the detail screen empties the list that is already open, without
        // reopening it.
        a.findViewById<View>(R.id.btn_collect).performClick()
        waitUntil { list.findViewById<View>(R.id.iv_empty).visibility == View.VISIBLE }
        assertEquals(R.drawable.meal_detail_collect_0, a.collectIcon())
        // A freshly opened CourseCollectActivity has no items.
        val again = open<CourseCollectActivity>()
        waitUntil { again.findViewById<RecyclerView>(R.id.courseListView).adapter?.itemCount == 0 }
    }

    @Test
    fun scheduleTreeOpensTrialLessonsInThePlayer() {
        val a = detail(101)
        a.findViewById<View>(R.id.btn_scheduleList).performClick()
        val s = openNext<ScheduleListActivity>(a)
        val screen = s.window.decorView
        waitUntil { screen.shows("第一章 代数基础", "第二章 几何入门") }
        // A chapter expands on tap to its sections, and a section to its lessons.
        screen.tap("第一章 代数基础")
        waitUntil { screen.shows("方程", "不等式") }
        screen.tap("方程")
        waitUntil { screen.shows("一元一次方程", "可试看", "二元一次方程组") }
        screen.tap("二元一次方程组")
        // Tapping a lesson without the trial marker starts nothing.
        assertNull(shadowOf(s).nextStartedActivity)
        screen.tap("一元一次方程")
        // Tapping the trial lesson opens VideoPlayerActivity, with the lesson's file path as
        // videoId.
        val play = shadowOf(s).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, play.component!!.className)
        assertEquals("/files/v5001.mp4", (play.getSerializableExtra(VideoPlayerActivity.EXTRA_VIDEO_INFO) as VideoInfo).videoId)
    }

    @Test
    fun auditionAndCommentListsOfACourse() {
        val a = open<AuditionActivity>(Intent().putExtra(AuditionActivity.EXTRA_MEAL_ID, 101))
        waitUntil { a.window.decorView.shows("一元一次方程", "三角形全等") }
        // The audition list holds only trial lessons, so the non-trial lesson is missing.
        assertFalse(a.window.decorView.shows("二元一次方程组"))
        a.window.decorView.tap("三角形全等")
        val play = shadowOf(a).nextStartedActivity
        // Each trial row plays its own file.
        assertEquals("/files/v5004.mp4", (play.getSerializableExtra(VideoPlayerActivity.EXTRA_VIDEO_INFO) as VideoInfo).videoId)

        // Comments are fetched by course id and show each author with the comment text.
        val c = open<CommentListActivity>(Intent().putExtra(CommentListActivity.EXTRA_COURSE_ID, 101))
        waitUntil { c.window.decorView.shows("小陈", "讲得很清楚，例题多") }
    }

    @Test
    fun courseListOfOneTypeOpensTheDetail() {
        // Type 2 named English lists only that type's meals, not the maths course.
        val a = open<CourseListActivity>(Intent().putExtra(CourseListActivity.EXTRA_ID, 2).putExtra(CourseListActivity.EXTRA_NAME, "英语"))
        waitUntil { a.window.decorView.shows("英语", "英语阅读提高班", "¥259") }
        assertFalse(a.window.decorView.shows("数学全程班"))
        a.window.decorView.tap("英语阅读提高班")
        // Tapping a listed meal passes its id, 201, to the detail screen.
        assertEquals(201, shadowOf(a).nextStartedActivity.getIntExtra(MealDetailActivity.EXTRA_MEAL_ID, 0))
    }

    @Test
    fun searchShowsMatchesKeepsHistoryAndClearsIt() {
        // A session is kept for the whole search flow.
        server.keepSession()
        val main = mainTab(0)
        main.findViewById<View>(R.id.btn_search).performClick()
        // The controller is kept so SearchActivity can be paused and resumed later.
        val controller = Robolectric.buildActivity(SearchActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val s = controller.get()
        val history = s.findViewById<RecyclerView>(R.id.historyListView)
        waitUntil { s.findViewById<View>(R.id.hotListView).shows("数学", "代数", "英语") }
        val word = s.findViewById<EditText>(R.id.et_keyWord)
        // A blank keyword starts no search.
        word.setText("  ")
        word.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertNull(shadowOf(s).nextStartedActivity)

        word.setText("几何")
        word.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The search action with a real word opens SearchResultActivity.
        val r = openNext<SearchResultActivity>(s)
        waitUntil { r.window.decorView.shows("几何", "数学全程班", "几何免费体验课") }
        assertFalse(r.window.decorView.shows("英语阅读提高班"))
        // The matching title's text is read as Spanned, so its color spans can be inspected.
        val title = r.window.decorView.texts().first { it.text.toString() == "几何免费体验课" }.text as Spanned
        // Each keyword character gets its own color span: in this title the keyword of two
        // characters gives spans starting at 0 and 1.
        assertEquals(listOf(0, 1), title.getSpans(0, title.length, ForegroundColorSpan::class.java).map { title.getSpanStart(it) }.sorted())

        // After a pause and resume the history list holds the searched word.
        controller.pause().resume()
        waitUntil { history.shows("几何") }
        s.findViewById<View>(R.id.btn_clearHistory).performClick()
        // Clearing empties the history list.
        waitUntil { history.adapter!!.itemCount == 0 }
        // After another resume the word appears among the hot words, while the history stays
        // empty.
        controller.pause().resume()
        waitUntil { s.findViewById<View>(R.id.hotListView).shows("几何") }
        assertEquals(0, history.adapter!!.itemCount)
    }

    @Test
    fun sharingACourseHandsItsLinkTitleAndTextToUmeng() {
        val a = detail(101)
        a.findViewById<View>(R.id.btn_share).performClick()
        val d = shareDialog(a)
        // Tapping "微信" only shows a toast asking to install it.
        d.window.decorView.tap("微信")
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast())
        d.window.decorView.tap("新浪微博")
        // The SINA platform completes the share and closes the dialog.
        waitUntil { d.isFinishing }
        val web = lastWeb()
        // The shared link carries the meal id, and the title, description and thumbnail come from
        // the course.
        assertEquals("http://static.company.example/static/share/index.html?mealId=101", web.url)
        assertEquals("数学全程班", web.getTitle())
        assertEquals("代数与几何系统精讲", web.getDescription())
        assertEquals("http://static.company.example/files/m101.png", web.getThumbImage()!!.source)
    }

    @Test
    fun buyAsksForLoginThenOpensCheckoutForTheChosenGroup() {
        val a = detail(101)
        a.findViewById<View>(R.id.btn_buy).performClick()
        // Buy opens a dialog listing the course's groups.
        val buy = ShadowDialog.getLatestDialog() as Dialog
        val sheet = buy.window!!.decorView
        waitUntil { sheet.shows("代数单科", "全科") }
        sheet.tap("全科")
        // Choosing a group sets the sheet's price and total and also moves the detail screen's
        // price to that group's.
        assertEquals("¥299", sheet.findViewById<TextView>(R.id.tv_price).text)
        assertEquals("¥399", sheet.findViewById<TextView>(R.id.tv_totleFee).text)
        assertEquals("¥299", a.findViewById<View>(R.id.include_top).findViewById<TextView>(R.id.tv_price).text)
        sheet.findViewById<View>(R.id.btn_buy).performClick()
        // While logged out, buying from the sheet starts LoginActivity.
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        server.keepSession()
        sheet.findViewById<View>(R.id.btn_buy).performClick()
        val pay = shadowOf(a).nextStartedActivity
        assertEquals(OrderPayActivity::class.java.name, pay.component!!.className)
        // With a session, buying starts OrderPayActivity carrying the chosen group, id 1012.
        assertEquals(1012, (pay.getSerializableExtra(OrderPayActivity.GROUP_EXTRA) as MealDetail.Group).id)
    }

    /** Issue 15, job 7: sharing the app from the mine tab. */
    @Test
    fun sharingTheAppFromTheMineTab() {
        val main = mainTab(4)
        // The mine tab's list holds the row for sharing the app.
        main.findViewById<View>(R.id.mineListView).tap("分享APP")
        val d = shareDialog(main)
        d.window.decorView.tap("新浪微博")
        waitUntil { d.isFinishing }
        val web = lastWeb()
        // Sharing the app uses the share page without a meal id and the app's title.
        assertEquals("http://static.company.example/static/share/index.html", web.url)
        assertEquals("示例学堂", web.getTitle())
        // The thumbnail is a local file with content.
        assertTrue((web.getThumbImage()!!.source as File).length() > 0)
    }
}
