/*
 * Robolectric tests that drive the live-class screens against a stub server. Each test gets its
 * own server and stops it afterwards. The first test opens the list from the home screen. The
 * second test checks how the detail screen's single button changes with the live's state and with
 * whether a session is kept. The third test joins a live room and feeds it events through the
 * room's player. The detail helper builds a detail screen for a live id and waits for its button
 * label. The tap helper checks that label, clicks the button and returns the intent it started.
 */
package com.solrarel

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.learn.live.RollCallDialog
import com.solrarel.player.video.VideoPlayerActivity
import com.solrarel.ui.account.login.LoginActivity
import com.solrarel.ui.learn.live.LiveActivity
import com.solrarel.ui.learn.live.PlayerView
import com.solrarel.ui.main.MainActivity
import com.solrarel.ui.main.home.live.LiveListActivity
import com.solrarel.ui.main.home.live.detail.AppointmentDialog
import com.solrarel.ui.main.home.live.detail.LiveDetailActivity
import com.solrarel.ui.meal.detail.MealDetailActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import video.player.VideoInfo
import java.time.Duration

/** Seed lives: 1 members-only of meal 101 and on now, 2 public in two days, 3 ended with a recording, 4 public tomorrow. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp") // all rows of a list in sight
class LiveTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts its own stub server
     * here and the After method stops it.
     */
    private val server = startStubServer()

    @After
    fun stop() = server.stop()

    /**
     * Collects the strings of every view that texts() yields under this view, so assertions can
     * look for labels anywhere in a screen or page.
     */
    private fun View.shown() = texts().map { it.text.toString() }

    /**
     * Only children the RecyclerView has laid out are returned; the tall screen qualifier keeps
     * all four seed lives among them.
     */
    private fun RecyclerView.rows() = (0 until childCount).map { getChildAt(it) }

    private fun detail(id: Int): LiveDetailActivity {
        // The live id travels under LIVE_ID_EXTRA; setup() takes the activity through create,
        // start and resume before any view is read.
        val intent = Intent(RuntimeEnvironment.getApplication(), LiveDetailActivity::class.java).putExtra(LiveDetailActivity.LIVE_ID_EXTRA, id)
        // Waiting for a non-empty label means callers, and tap's label check, never read the
        // button before the screen has filled it in.
        return Robolectric.buildActivity(LiveDetailActivity::class.java, intent).setup().get().also { d -> waitUntil { button(d).text.isNotEmpty() } }
    }

    private fun button(detail: Activity) = detail.findViewById<TextView>(R.id.btn_appointment)

    /** Taps the detail's button, which must read [label], and gives what it started. */
    private fun tap(detail: Activity, label: String) = button(detail).let {
        // The label is checked first, so a screen in the wrong state fails here rather than at
        // whatever the click happens to start.
        assertEquals(label, it.text)
        it.performClick()
        // nextStartedActivity removes the intent from the shadow's queue and is null when the
        // click started nothing.
        shadowOf(detail).nextStartedActivity
    }

    @Test
    fun listFromHomeShowsEachLivesStateAndOpensItsDetail() {
        // Goes through the home screen's "more" button, so the list screen is reached the way a
        // user reaches it.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.btn_liveMore).performClick()
        val list = startedBy(main, LiveListActivity::class.java)
        val rows = list.findViewById<RecyclerView>(R.id.liveListView)
        waitUntil { rows.childCount == 4 }
        // Maps each row's title to its state text; the trailing " 图" is stripped from titles so
        // they compare equal to the seed names.
        val states = rows.rows().associate { it.findViewById<TextView>(R.id.tv_title).text.removeSuffix(" 图").toString() to it.findViewById<TextView>(R.id.tv_state).text.toString() }
        // The map holds one state text per seed live: on now, not started (two lives), and replay.
        assertEquals(mapOf("代数直播答疑" to "直播中", "几何公开课" to "未开始", "方程专题回放" to "回看", "英语阅读公开课" to "未开始"), states)
        // Clicking the third row must open the replay live, so this step also relies on the order
        // in which the list lays out its rows.
        rows.getChildAt(2).performClick()
        val detail = startedBy(list, LiveDetailActivity::class.java)
        waitUntil { detail.findViewById<TextView>(R.id.tv_name).text == "方程专题回放" }
    }

    @Test
    fun detailShowsTheLiveAndItsButtonFollowsTheServersState() {
        // Signed out: the members-only live offers its course, and booking asks for a login first.
        assertEquals(101, tap(detail(1), "购买课程").getIntExtra(MealDetailActivity.EXTRA_MEAL_ID, 0))
        val open = detail(2)
        // The expected time comes from the server's own rendering of live 2 with no user, so the
        // check follows whatever format the server uses.
        val time = server.read { live(lives[1], null)["startTime"] }
        assertTrue(open.window.decorView.shown().containsAll(listOf("几何公开课", "已有12人报名", "直播时间: $time", "授课讲师(1)", "王老师", "数学全程班", "几何免费体验课")))
        // Booking without a session starts the login screen and books nothing.
        assertEquals(LoginActivity::class.java.name, tap(open, "立即预约").component!!.className)

        // Only detail screens built after this call act signed in; the open screen above keeps its
        // signed-out state.
        server.keepSession()
        val book = detail(2)
        tap(book, "立即预约")
        waitUntil { button(book).text == "已预约" }
        // The booking adds one to the count, which goes from 12 to 13.
        assertEquals("已有13人报名", book.findViewById<TextView>(R.id.tv_peopleNum).text)
        assertTrue(ShadowDialog.getLatestDialog() is AppointmentDialog)
        assertEquals(LiveActivity::class.java.name, tap(detail(1), "进入直播").component!!.className)
        val replay = tap(detail(3), "观看回放")
        assertEquals(VideoPlayerActivity::class.java.name, replay.component!!.className)
        // The replay intent carries a VideoInfo whose videoId is the recording's path on the
        // server.
        assertEquals("/files/live3.mp4", (replay.getSerializableExtra(VideoPlayerActivity.EXTRA_VIDEO_INFO) as VideoInfo).videoId)
    }

    @Test
    fun roomJoinsWithTheServersIdsAndPassesTheRoomsEvents() {
        server.keepSession()
        val detail = detail(1)
        button(detail).performClick()
        val room = startedBy(detail, LiveActivity::class.java)
        val playerView = room.findViewById<PlayerView>(R.id.playerView)
        // The room creates its player after the join data arrives, so the test waits for it before
        // reading what was joined.
        waitUntil { playerView.player != null }
        val player = playerView.player!!
        // The expected key is built from the seed user's id as the server stores it, e.g. id 7
        // gives "stu-7-1".
        val uid = server.read { userByPhone("13800000000")!!.id }
        assertEquals("1" to "stu-$uid-1", player.joined!!.number to player.joined!!.k)

        room.findViewById<View>(R.id.btn_switch).performClick()
        // A single click on switch leaves the video view shown and the document view hidden.
        assertTrue(room.findViewById<View>(R.id.gsVideoViewEx).isShown && !room.findViewById<View>(R.id.gsDocViewGx).isShown)
        room.findViewById<View>(R.id.btn_fullscreen).performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, room.requestedOrientation)

        val pages = room.findViewById<ViewPager>(R.id.viewPager).adapter as FragmentPagerAdapter
        // A page's view is null until its fragment is created, so the safe call keeps the wait
        // from throwing before then.
        waitUntil { pages.getItem(1).view?.shown()?.contains("王老师") == true }
        assertTrue(pages.getItem(1).requireView().shown().contains("授课讲师(1)"))
        waitUntil { pages.getItem(2).view?.shown()?.containsAll(listOf("数学全程班", "几何免费体验课")) == true }

        val hand = room.findViewById<View>(R.id.btn_hand)
        hand.performClick()
        assertTrue(player.isHandUp && hand.isSelected)
        // Advances the paused main looper by ten minutes and two seconds; by then the raised hand
        // must have come down in both the player and the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10).plusSeconds(2))
        assertFalse(player.isHandUp || hand.isSelected)

        val closeMic = room.findViewById<View>(R.id.btn_closeMic)
        player.teacherOpensMic()
        assertEquals(View.VISIBLE, closeMic.visibility)
        closeMic.performClick()
        assertFalse(player.isMicOpen)
        // Closing the mic hides the button as INVISIBLE, not GONE, so it keeps its place in the
        // layout.
        assertEquals(View.INVISIBLE, closeMic.visibility)

        player.teacherCallsRoll(30)
        val rollCall = ShadowDialog.getLatestDialog() as RollCallDialog
        // Runs the tasks posted while the dialog opened, so the countdown text for the 30-second
        // roll call has been written.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("-00:30-", rollCall.findViewById<TextView>(R.id.tv_time).text)
        rollCall.findViewById<View>(R.id.btn_rollCall).performClick()
        // Answering records true on the player and closes the dialog.
        assertEquals(true, player.rollCallAnswer)
        assertFalse(rollCall.isShowing)
    }
}
