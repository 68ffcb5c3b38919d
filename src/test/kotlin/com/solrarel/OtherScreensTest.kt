/*
 * Drives the app's secondary screens under Robolectric against a stub server: message list and
 * detail, feedback with images picked from a fake MediaStore, about, settings, the web page and
 * the image viewer. Each test builds activities with Robolectric and follows the intents one
 * screen starts into the next screen. Work that waits on the server is awaited with waitUntil,
 * which idles the main looper while the server answers on its own threads. Results are checked on
 * the screen and, through server.read, in the server's own stored data. Each test gets its own
 * server, started in a field initializer and stopped in stop.
 */
package com.solrarel

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.viewer.OpenFile
import kotlinx.coroutines.runBlocking
import com.solrarel.ui.AboutActivity
import com.solrarel.ui.ImageBrowseActivity
import com.solrarel.ui.SelectImageActivity
import com.solrarel.ui.SettingActivity
import com.solrarel.ui.feedback.FeedbackActivity
import com.solrarel.ui.main.MainActivity
import com.solrarel.ui.message.MessageDetailActivity
import com.solrarel.ui.message.MessageListActivity
import com.solrarel.ui.web.WebViewActivity
import com.solrarel.view.DragCheckBoxView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream

@RunWith(RobolectricTestRunner::class)
class OtherScreensTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh server. The field
     * initializer runs before the test body, so the app's server property already points here when
     * the first activity is built.
     */
    private val server = startStubServer()

    @After
    fun stop() = server.stop()

    /**
     * setup() takes the activity through create, start and resume and makes it visible. A null
     * intent lets Robolectric use a default one.
     */
    private inline fun <reified T : Activity> start(intent: Intent? = null): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get()

    /**
     * nextStartedActivity removes the intent from the shadow's queue, so a second call sees the
     * next start. The screen is built from that exact intent, so its extras reach the new
     * activity.
     */
    private fun <T : Activity> open(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Only matches a whole text, and only among visible TextViews, because texts() skips hidden
     * subtrees.
     */
    private fun Activity.shows(text: String) = window.decorView.texts().any { it.text.toString() == text }

    @Test
    fun messagesClearTheUnreadMarkAndOpenTheirDetail() {
        // Seeds a logged-in session, so MainActivity asks the server for the seed user's messages.
        server.keepSession()
        val main = start<MainActivity>()
        val mark = main.findViewById<ImageView>(R.id.btn_message)
        // The icon is set after a server reply, so the test polls until the drawable comes from
        // the _1 resource before clicking.
        waitUntil { shadowOf(mark.drawable).createdFromResId == R.drawable.main_title_bar_view_message_1 }
        mark.performClick()
        val list = open(main, MessageListActivity::class.java)
        waitUntil { list.shows("优惠券到账") }
        assertTrue(list.shows("欢迎来到示例学堂") && list.shows("公告") && list.shows("通知"))
        // Opening the list must mark every message of the seed user as read on the server, not
        // just on screen.
        assertEquals(0, server.read { userByPhone("13800000000")!!.messages.count { it["isRead"] == false } })
        // The main screen's icon must then switch to the _0 resource.
        waitUntil { shadowOf(mark.drawable).createdFromResId == R.drawable.main_title_bar_view_message_0 }
        // Finds a visible TextView whose text is exactly 欢迎 and clicks the nearest clickable
        // ancestor, which is its row.
        list.window.decorView.tap("欢迎")
        assertTrue(open(list, MessageDetailActivity::class.java).shows("欢迎来到示例学堂"))
    }

    /** The device's gallery: two PNG images, as MediaStore lists them. */
    class Gallery : ContentProvider() {
        override fun onCreate() = true
        /**
         * Projection, selection and sort order are ignored. The collection URI (last segment
         * "media") yields rows 7 and 8. Any other URI yields one row from its numeric last
         * segment, so .../media/8 gives (8, "IMG_8.png"). A non-numeric segment makes toLong
         * throw.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME)).apply {
                val ids = if (uri.lastPathSegment == "media") listOf(7L, 8L) else listOf(uri.lastPathSegment!!.toLong())
                ids.forEach { addRow(arrayOf(it, "IMG_$it.png")) }
            }
        /**
         * Every URI reports image/png.
         */
        override fun getType(uri: Uri) = "image/png"
        /**
         * Writes change nothing here: insert returns null, and delete and update report 0 rows.
         */
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    @Test
    fun feedbackSendsTextPhoneAndChosenImages() {
        server.keepSession()
        Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        // The image bytes come from streams registered on the shadow resolver, not from Gallery.
        // Each image holds [id, 1, 2], so the upload of image 8 must arrive as 8, 1, 2.
        for (id in 7..8) shadowOf(resolver).registerInputStream(
            Uri.parse("content://media/external/images/media/$id"), ByteArrayInputStream(byteArrayOf(id.toByte(), 1, 2)))
        val feedback = start<FeedbackActivity>()
        assertEquals("13800000000", feedback.findViewById<TextView>(R.id.et_phone).text.toString())
        feedback.findViewById<TextView>(R.id.btn_submit).performClick()
        // Submitting with no content must be refused with this toast.
        waitUntil { ShadowToast.getTextOfLatestToast() == "请输入内容" }

        feedback.findViewById<TextView>(R.id.btn_selectImage).performClick()
        // Polled with peek, which leaves the intent queued for the next line to take.
        waitUntil { shadowOf(feedback).peekNextStartedActivityForResult() != null }
        val pick = shadowOf(feedback).nextStartedActivityForResult
        val select = Robolectric.buildActivity(SelectImageActivity::class.java, pick.intent).setup().get()
        // Robolectric shows no permission dialog, so the test reads the request, grants the
        // permission and delivers the result with the request's own code.
        val request = shadowOf(select).lastRequestedPermission
        assertEquals(READ_EXTERNAL_STORAGE, request.requestedPermissions.single())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE)
        select.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val grid = select.findViewById<RecyclerView>(R.id.recyclerView)
        // The grid fills only after the permission result triggers the media query. Gallery yields
        // two rows.
        waitUntil { grid.childCount == 2 }
        // Row 1 is expected to be image 8, the second row Gallery returns, which is why the file
        // name must end in 8.png below.
        grid.getChildAt(1).findViewById<android.view.View>(R.id.layout_select).performClick()
        select.findViewById<TextView>(R.id.btn_ok).performClick()
        // The two activities were built separately, so the picker's result is handed back to
        // feedback by hand.
        shadowOf(feedback).receiveResult(pick.intent, shadowOf(select).resultCode, shadowOf(select).resultIntent)
        assertEquals(1, feedback.findViewById<RecyclerView>(R.id.imageGridView).adapter!!.itemCount)

        // The type chosen here must arrive on the server as "1".
        feedback.findViewById<TextView>(R.id.tv_type2).performClick()
        feedback.findViewById<TextView>(R.id.et_content).text = "播放卡顿"
        feedback.findViewById<TextView>(R.id.btn_submit).performClick()
        // Finishing is the sign that the server accepted the submission.
        waitUntil { feedback.isFinishing }
        // this.feedback is the server's stored list, not the local activity, which has the same
        // name.
        val sent = server.read { this.feedback.single() }
        assertEquals(listOf("播放卡顿", "13800000000", "1"), listOf(sent["content"], sent["phone"], sent["type"]))
        val file = (sent["files"] as List<*>).single() as String
        assertTrue(file.endsWith("8.png"))
        assertEquals(listOf<Byte>(8, 1, 2), server.read { files[file]!!.toList() })
    }

    @Test
    fun aboutShowsVersionAndChannelAndOpensFeedback() {
        val about = start<AboutActivity>()
        assertTrue(about.findViewById<TextView>(R.id.tv_version).text.contains("1.0"))
        assertEquals("official", about.findViewById<TextView>(R.id.tv_channelCode).text.toString())
        about.findViewById<TextView>(R.id.btn_comment).performClick()
        // While no app resolves the store intent, the comment button starts nothing.
        assertEquals(null, shadowOf(about).nextStartedActivity)
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${about.packageName}"))
        // A resolver entry makes the same intent resolvable, so the next click must start it with
        // that URI.
        shadowOf(about.packageManager).addResolveInfoForIntent(market, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "store"; name = "Store" }
        })
        about.findViewById<TextView>(R.id.btn_comment).performClick()
        assertEquals(market.data, shadowOf(about).nextStartedActivity.data)
        about.findViewById<TextView>(R.id.btn_feedback).performClick()
        assertEquals(FeedbackActivity::class.java.name, shadowOf(about).nextStartedActivity.component!!.className)
    }

    @Test
    fun settingsAreKeptForThePlayerAndDownloads() {
        val settings = start<SettingActivity>()
        val mobile = settings.findViewById<DragCheckBoxView>(R.id.cb_mobileNetworkPlayOrDownload)
        assertEquals(false, mobile.isChecked)
        // Each click flips the stored setting. The episodic switch ends up false, so it started
        // out checked.
        mobile.performClick()
        settings.findViewById<DragCheckBoxView>(R.id.cb_episodic).performClick()
        assertTrue(AppNetwork.isMobileNetworkPlayOrDownload() && !AppNetwork.isEpisodic())
        // A fresh activity must read both values back from storage rather than from the first
        // activity.
        val again = start<SettingActivity>()
        assertTrue(again.findViewById<DragCheckBoxView>(R.id.cb_mobileNetworkPlayOrDownload).isChecked)
        assertEquals(false, again.findViewById<DragCheckBoxView>(R.id.cb_episodic).isChecked)
    }

    @Test
    fun webPageShowsTheLocalAgreementAndItsTitle() {
        val url = "file:///android_asset/protocol.html"
        val page = start<WebViewActivity>(Intent().putExtra(WebViewActivity.EXTRA_URL, url))
        // The WebView is the first child of the myWebView container.
        val web = page.findViewById<android.view.ViewGroup>(R.id.myWebView).getChildAt(0) as WebView
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        val html = page.assets.open("protocol.html").reader().readText()
        val title = Regex("<title>(.*)</title>").find(html)!!.groupValues[1]
        // Robolectric loads no page, so the title from the asset's <title> tag is passed to the
        // chrome client by hand. The activity must show it as text.
        shadowOf(web).webChromeClient.onReceivedTitle(web, title)
        assertTrue(page.shows(title))
    }

    @Test
    fun imageViewerOpensADownloadedImageOrSeveralAtAnIndexAndClosesOnTap() {
        // A plain Activity is enough as the context that starts the viewer.
        val app = start<Activity>()
        // Downloads from the stub server and opens the viewer. The viewer intent carries the local
        // path in intent_paths.
        runBlocking { OpenFile.downloadFile(app, "${server.url}/files/a.png") }
        val one = shadowOf(app).nextStartedActivity
        val file = one.getStringArrayListExtra("intent_paths")!!.single()
        assertTrue(file.endsWith("a.png") && java.io.File(file).length() > 0)

        // Mixes the local file with a server URL and asks to open at index 1.
        ImageBrowseActivity.start(app, arrayListOf(file, "${server.url}/files/b.png"), 1)
        val browse = Robolectric.buildActivity(ImageBrowseActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val pager = browse.findViewById<ViewPager>(R.id.viewPager)
        waitUntil { pager.currentItem == 1 }
        assertEquals(2, pager.adapter!!.count)
        // Taps the photo in the second ImageBrowseFragment the manager holds. A tap must close the
        // viewer.
        browse.supportFragmentManager.fragments.filterIsInstance<ImageBrowseActivity.ImageBrowseFragment>()[1].requireView().findViewById<ImageView>(R.id.photoView).performClick()
        assertTrue(browse.isFinishing)
    }
}
