/*
 * Exercises the course-learning screens under Robolectric against a stub server: the chapter tree
 * and its progress, the lesson screen's video, files and questions tabs, the standalone video
 * player, and an older list-and-lesson flow. Tests seed the server or the local download database
 * and open a screen by building it from an intent. They then follow the app's own launches by
 * popping them off the application's shadow and building each started activity in turn. Media
 * lengths and failures come from Robolectric's media shadows, and the looper clock is advanced to
 * move playback, so checks on progress text and watch records come down to simple time arithmetic.
 */
package com.solrarel

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.api.dataOrNull
import app.learn.file.FileFragment
import app.download.DownloadStatus
import app.download.db.DownloadDB
import com.solrarel.player.video.VideoPlayerActivity
import com.solrarel.service.player.PlayerService
import com.solrarel.ui.ImageBrowseActivity
import com.solrarel.ui.VideoActivity
import com.solrarel.ui.learn.LearnActivity
import com.solrarel.ui.learn.LearnListActivity
import com.solrarel.ui.learn.PdfFileActivity
import com.solrarel.ui.learn.download.OfficeFileActivity
import com.solrarel.ui.learn.download.DownloadListActivity
import com.solrarel.ui.learn.player.LearnVideoActivity
import com.solrarel.ui.learn.question.SendQuestionActivity
import kotlinx.coroutines.runBlocking
import learn.api.LearnClient
import learn.bean.CourseType
import learn.bean.MealBean
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import video.player.VideoInfo
import java.io.File
import java.net.URL
import java.time.Duration

/**
 * Each test gets its own instance, and so its own stub server, stopped after the test; tests that
 * need a session call keepSession themselves.
 */
@RunWith(RobolectricTestRunner::class)
class LearnTest {
    private val server = startStubServer()
    /**
     * Launches from every screen are read from the application's shadow, so a test need not know
     * which activity started the next one.
     */
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.stop()

    /**
     * Texts of all TextViews under the view in traversal order, which rowShows relies on.
     */
    private fun View.shown() = texts().map { it.text.toString() }
    private fun Activity.shown() = window.decorView.shown()
    /**
     * First TextView showing exactly text; it does not wait and throws at once if none is shown.
     */
    private fun Activity.view(text: String) = window.decorView.texts().first { it.text.toString() == text }
    /** The list row holding [text], which carries the row's click. */
    private fun Activity.row(text: String): View {
        // Climbs to the direct child of a RecyclerView, so the text must sit inside a list item.
        var v: View = view(text)
        while (v.parent !is RecyclerView) v = v.parent as View
        return v
    }
    /**
     * True when the texts appear as consecutive shown items in that order. For example,
     * rowShows("方程", "0/2") needs 0/2 to follow that label directly, which ties a count to its
     * row.
     */
    private fun Activity.rowShows(vararg texts: String) = shown().windowed(texts.size).any { it == texts.toList() }
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    /** Answers yes to a question the screen asks before it plays, if it asks one. */
    private fun confirm() {
        // idle(0) runs tasks that are already due, so a dialog posted on play is shown before it
        // is looked for; button1 is the platform id of an AlertDialog's positive button.
        idle(0)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(android.R.id.button1)?.performClick()
    }
    /**
     * Downloads the bytes the stub server serves at path, for comparison with what the app stored.
     */
    private fun served(path: String) = URL(server.url + path).readBytes().toList()
    /**
     * The stored watch record of that video for the test user, or null before any record is
     * posted.
     */
    private fun record(videoId: Int) = server.read { userByPhone("13800000000")!!.records[videoId] }

    /** The next activity the app started, set up from its intent, and [recreated] as the system does after a process death. */
    private fun <T : Activity> started(type: Class<T>, recreated: Boolean = false): T {
        // Waits for an asynchronous launch, then pops it so the next call sees the following one,
        // and fails unless it names type.
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        // recreate() destroys the set-up activity and builds it again from saved state.
        return Robolectric.buildActivity(type, intent).setup().apply { if (recreated) recreate() }.get()
    }

    /**
     * The course screen for mealId, passed under the intent_mealId key.
     */
    private fun learn(mealId: Int) = Robolectric.buildActivity(LearnActivity::class.java,
        Intent(app, LearnActivity::class.java).putExtra("intent_mealId", mealId)).setup().get()

    /** The course's chapter tree, then the lesson screen of the leaf [lesson]. */
    private fun lesson(lesson: String): Pair<LearnActivity, LearnVideoActivity> {
        // The session is kept before the course screen is built, because its loading starts at
        // setup.
        server.keepSession()
        val learn = learn(101)
        // The tree loads asynchronously, so the leaf row is tapped only once it is shown.
        waitUntil { learn.shown().contains(lesson) }
        learn.row(lesson).performClick()
        return learn to started(LearnVideoActivity::class.java)
    }

    @Test
    fun chapterTabsShowProgressPerLeafAndContinueOpensTheLastVideo() {
        server.keepSession()
        // A watch record on video 5004 of leaf 1201 under chapter 1200 is posted before the tree
        // loads; it makes 三角形 show 1/1 and marks where continuing should resume.
        runBlocking { LearnClient.addVideoRecord(101, 1200, 1201, 5004, "三角形全等", 60, 300, 860).dataOrNull() }
        val learn = learn(101)
        waitUntil { learn.rowShows("三角形", "1/1") }
        assertTrue(learn.shown().containsAll(listOf("数学全程班", "第一章 代数基础", "第二章 几何入门")))
        // Leaves with no records show 0 out of their video count.
        assertTrue(learn.rowShows("方程", "0/2") && learn.rowShows("不等式", "0/1"))
        // The tree opens on the second tab, index 1, the chapter holding the recorded video.
        assertEquals(1, learn.findViewById<androidx.viewpager.widget.ViewPager>(R.id.viewPager).currentItem)
        // The continue prompt is a popup window, and its watch button launches the last video.
        val dialog = shadowOf(app).latestPopupWindow.contentView
        assertTrue(dialog.shown().contains("三角形全等"))
        dialog.findViewById<View>(R.id.btn_watch).performClick()
        // peek leaves the launch queued; only its extras are checked: video 5004, autoplay, and
        // the chapter path 1200 then 1201.
        val intent = shadowOf(app).peekNextStartedActivity()
        assertEquals(5004, intent.getIntExtra(LearnVideoActivity.EXTRA_PLAY_VIDEO_ID, 0))
        assertTrue(intent.getBooleanExtra(LearnVideoActivity.EXTRA_IS_AUTO_PLAY, false))
        @Suppress("UNCHECKED_CAST")
        val path = intent.getSerializableExtra(LearnVideoActivity.EXTRA_PARENT_LIST) as List<CourseType>
        assertEquals(listOf(1200, 1201), path.map { it.id })
    }

    @Test
    fun aPickedVideoPlaysAndItsPauseAndEndPostWatchRecords() {
        // The video is 900000 ms long, which the record later reports as 900 seconds of total
        // time.
        ShadowMediaMetadataRetriever.addMetadata("/files/v5002.mp4", METADATA_KEY_DURATION, "900000")
        val (learn, lesson) = lesson("方程")
        assertTrue(lesson.shown().containsAll(listOf("视频", "资料", "问答")))
        waitUntil { lesson.shown().contains("二元一次方程组") }
        lesson.row("二元一次方程组").performClick()
        // Playback has started once a row is marked as playing.
        waitUntil { lesson.shown().any { it.endsWith("正在播放") } }
        // 120 seconds of play, then pause, which posts a record with endPoint 120 and totalTime
        // 900 under chapter 1100 and leaf 1101.
        idle(120)
        lesson.findViewById<View>(R.id.btn_pause).performClick()
        waitUntil { record(5002) != null }
        val paused = record(5002)!!
        assertEquals(listOf(1100, 1101, 120, 900), listOf("childOne", "childtypeId", "endPoint", "totalTime").map { paused[it] })
        // The course screen still open beneath updates the leaf to one of two videos watched.
        waitUntil { learn.rowShows("方程", "1/2") }
        lesson.findViewById<View>(R.id.btn_resume).performClick()
        // 781 more seconds take playback from 120 to 901 seconds, past the 900-second end, so the
        // end record carries endPoint 900 and the next video starts.
        idle(781)
        waitUntil { record(5002)!!["endPoint"] == 900 }
        waitUntil { lesson.row("不等式的性质").texts().any { it.text.endsWith("正在播放") } }
    }

    @Test
    fun aQuestionWithAnImageIsSentAndListedAlsoUnderOnlyMine() {
        // A question by another user is seeded first, so the only-mine filter has something to
        // hide.
        server.read { qas += mapOf("id" to 1, "userId" to 0, "childTypeId" to 1101, "content" to "方程的解唯一吗？", "userName" to "同学",
            "imageUrls" to emptyList<String>(), "comments" to emptyList<Any>()) }
        val (_, lesson) = lesson("方程")
        lesson.view("问答").performClick()
        waitUntil { lesson.shown().contains("方程的解唯一吗？") }
        lesson.findViewById<View>(R.id.btn_sendQuestion).performClick()
        val ask = started(SendQuestionActivity::class.java)
        // Submitting with no content is refused with a toast.
        ask.findViewById<View>(R.id.btn_submit).performClick()
        assertEquals("请输入问题内容", ShadowToast.getTextOfLatestToast())
        ask.findViewById<TextView>(R.id.et_content).text = "移项时为什么要变号？"
        ask.findViewById<View>(R.id.btn_selectImage).performClick()
        // The image picker is answered by hand: a small cached file comes back under
        // result_selectList as the only selected path.
        waitUntil { shadowOf(ask).peekNextStartedActivityForResult() != null }
        val pick = shadowOf(ask).nextStartedActivityForResult.intent
        val image = File(app.cacheDir, "q.png").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        shadowOf(ask).receiveResult(pick, Activity.RESULT_OK, Intent().putStringArrayListExtra("result_selectList", arrayListOf(image.path)))
        ask.findViewById<View>(R.id.btn_submit).performClick()
        waitUntil { ask.isFinishing }
        // The new question is expected first in the server's list, ahead of the seeded one, and
        // carries the lesson's course, leaf and name.
        val asked = server.read { qas.first() }
        assertEquals(listOf(101, 1101, "方程", "移项时为什么要变号？"), listOf("mealId", "childTypeId", "childTypeName", "content").map { asked[it] })
        val url = (asked["imageUrls"] as List<*>).single() as String
        // The upload is checked by fetching the served URL and comparing its bytes with the picked
        // file.
        assertEquals(image.readBytes().toList(), served(url))
        waitUntil { lesson.shown().contains("移项时为什么要变号？") }
        // Only-mine then hides the seeded question and keeps the new one.
        lesson.findViewById<View>(R.id.btn_onlyMe).performClick()
        waitUntil { lesson.shown().let { "移项时为什么要变号？" in it && "方程的解唯一吗？" !in it } }
    }

    /**
     * A tall screen lets the files list lay out every row, since rows are found only among
     * laid-out views.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    fun aTappedFileIsDownloadedAndOpenedByItsTypeAndSelectedOnesAreDownloaded() {
        val (_, lesson) = lesson("方程")
        lesson.view("资料").performClick()
        waitUntil { lesson.shown().contains("练习答案.txt") }
        // Tapping a PDF opens the PDF screen on a local copy whose bytes match the served file.
        lesson.row("方程讲义.pdf").performClick()
        val pdf = started(PdfFileActivity::class.java)
        assertTrue(pdf.shown().contains("方程讲义.pdf"))
        assertEquals(served("/files/ch1101.pdf"), File(pdf.intent.getStringExtra("intent_file")!!).readBytes().toList())
        val page = lesson.supportFragmentManager.fragments.first { it is FileFragment }.requireView()
        // After these three presses, the test waits for the image and the text file to be recorded
        // as downloaded.
        listOf(R.id.btn_download, R.id.btn_selectAll, R.id.btn_download).forEach { page.findViewById<View>(it).performClick() }
        // Download records are keyed by each file's full static URL, and the test treats a
        // non-empty local path as finished.
        val urls = listOf("/files/ch1101-map.png", "/files/ch1101-answers.txt").map { "http://static.company.example$it" }
        waitUntil { urls.all { DownloadDB.getFile(it).isNotEmpty() } }
        assertEquals(served("/files/ch1101-answers.txt"), File(DownloadDB.getFile(urls[1])).readBytes().toList())
        // A downloaded image opens the image browser, while a .txt file only raises a toast with
        // its name.
        lesson.row("方程图解.png").performClick()
        assertEquals(ImageBrowseActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        lesson.row("练习答案.txt").performClick()
        assertEquals("练习答案.txt", ShadowToast.getTextOfLatestToast())
        // The office viewer is built straight from a local file and shows both the passed title
        // and the file's name.
        val doc = File(app.cacheDir, "讲义.docx").apply { writeText("docx") }
        val office = Robolectric.buildActivity(OfficeFileActivity::class.java, Intent(app, OfficeFileActivity::class.java)
            .putExtra(OfficeFileActivity.EXTRA_TITLE, "讲义").putExtra(OfficeFileActivity.EXTRA_FILE, doc.path)).setup().get()
        assertTrue(office.shown().containsAll(listOf("讲义", "讲义.docx")))
    }

    @Test
    fun thePlayerPrefersTheDownloadedFileAndPausesSeeksChangesSpeedAndTurnsFullScreen() {
        server.keepSession()
        val video = "/files/v5101.mp4"
        // A finished 64-byte download record for the video URL points at a local file. The URL and
        // the file are given different lengths, 480000 and 300000 ms, so the shown duration tells
        // which source plays.
        val file = File(app.filesDir, "v5101.mp4").apply { writeBytes(ByteArray(64)) }
        ShadowMediaMetadataRetriever.addMetadata(video, METADATA_KEY_DURATION, "480000")
        ShadowMediaMetadataRetriever.addMetadata(file.path, METADATA_KEY_DURATION, "300000")
        DownloadDB.getOrAdd("几何免费体验课", listOf("几何体验"), "点、线、面", video, file.path, 1).apply {
            DownloadDB.update(this, 64, 64)
            state = DownloadStatus.finish
        }
        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java, Intent(app, VideoPlayerActivity::class.java)
            .putExtra(VideoPlayerActivity.EXTRA_VIDEO_INFO, VideoInfo(video, videoName = "点、线、面"))).setup().get()
        idle(10)
        // 05:00 is the file's 300000 ms, not the URL's 08:00, and ten idle seconds give 00:10.
        assertEquals(listOf("00:10", "05:00"), listOf(R.id.tv_progress, R.id.tv_duration).map { player.findViewById<TextView>(it).text })
        player.findViewById<View>(R.id.btn_speed).performClick()
        // A short idle lets the speed menu appear before its 1.25 entry is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        player.view("1.25").performClick()
        val seekBar = player.findViewById<SeekBar>(R.id.seekBar)
        // The drag is replayed through the listener: start tracking, set the progress in
        // milliseconds, stop tracking, which seeks to 120000 ms.
        shadowOf(seekBar).onSeekBarChangeListener.apply {
            onStartTrackingTouch(seekBar)
            seekBar.progress = 120_000
            onStopTrackingTouch(seekBar)
        }
        idle(10)
        // 120 s plus 10 s at 1.25 speed, which is 12.5 s, gives 132.5 s, shown as 02:12.
        assertEquals("02:12", player.findViewById<TextView>(R.id.tv_progress).text)
        assertEquals("1.25X", player.findViewById<TextView>(R.id.btn_speed).text)
        player.findViewById<View>(R.id.btn_pause).performClick()
        waitUntil { player.findViewById<View>(R.id.btn_resume).visibility == View.VISIBLE }
        idle(10)
        // While paused, ten more seconds leave the progress unchanged.
        assertEquals("02:12", player.findViewById<TextView>(R.id.tv_progress).text)
        player.findViewById<View>(R.id.btn_fullScreen).performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.requestedOrientation)
    }

    @Test
    fun aVideoThatFailsToLoadShowsTheErrorAndPlaysWhenStartedAgain() {
        val video = "/files/v5101.mp4"
        // Reading this source's metadata throws, so the first load fails and the error text shows.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(video), IllegalArgumentException())
        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java, Intent(app, VideoPlayerActivity::class.java)
            .putExtra(VideoPlayerActivity.EXTRA_VIDEO_INFO, VideoInfo(video))).setup().get()
        idle(1)
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.tv_errorMsg).visibility)
        // reset() drops the exception and all earlier metadata, so the next start of the same
        // source loads an 8-minute video.
        ShadowMediaMetadataRetriever.reset()
        ShadowMediaMetadataRetriever.addMetadata(video, METADATA_KEY_DURATION, "480000")
        player.findViewById<View>(R.id.btn_start).performClick()
        idle(10)
        // Ten seconds of play should move the bar near 10000 ms; the 9000 lower bound leaves
        // slack.
        assertTrue(player.findViewById<SeekBar>(R.id.seekBar).progress >= 9_000)
    }

    @Test
    fun theOlderFlowListsTheTreePlaysLessonsAsksAndOpensDownloadsAndFullScreenVideo() {
        server.keepSession()
        // The media player shadow is given the lesson video's 900000 ms length with no preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/files/v5002.mp4"), ShadowMediaPlayer.MediaInfo(900_000, 0))
        // Binding to PlayerService hands back the binder of a real service instance that
        // Robolectric set up, so the lesson screen's player runs inside the test.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlayerService::class.java),
            Robolectric.setupService(PlayerService::class.java).onBind(null))
        val meal = MealBean().apply { id = 101; name = "数学全程班" }
        // The top level starts from empty lists and the course, lists its chapters, and each tap
        // starts another level.
        val top = Robolectric.buildActivity(LearnListActivity::class.java,
            LearnListActivity.createIntent(app, ArrayList(), ArrayList(), meal)).setup().get()
        waitUntil { top.shown().contains("第一章 代数基础") }
        top.row("第一章 代数基础").performClick()
        val chapter = started(LearnListActivity::class.java)
        assertTrue(chapter.shown().containsAll(listOf("方程", "不等式")))
        // The row's look button opens the download list for resources, flagged true.
        chapter.row("方程").findViewById<View>(R.id.btn_look).performClick()
        val files = shadowOf(app).nextStartedActivity
        assertEquals(DownloadListActivity::class.java.name, files.component!!.className)
        assertTrue(files.getBooleanExtra(DownloadListActivity.INTENT_IS_RESOURCE, false))
        chapter.row("方程").performClick()
        // The lesson screen is recreated right after setup, so the playing below is checked after
        // a restore.
        val lesson = started(com.solrarel.ui.learn.VideoActivity::class.java, recreated = true)
        waitUntil { lesson.shown().contains("二元一次方程组") }
        lesson.row("二元一次方程组").performClick()
        // Some plays ask first, and confirm answers yes only if a dialog is showing.
        confirm()
        idle(30)
        // A visible pause button means playback is running.
        assertEquals(View.VISIBLE, lesson.findViewById<View>(R.id.btn_pause).visibility)
        assertTrue(lesson.row("二元一次方程组").texts().any { it.text.endsWith("正在播放") })
        lesson.view("资料").performClick()
        waitUntil { lesson.shown().contains("方程讲义.pdf") }
        lesson.findViewById<View>(R.id.btn_question).performClick()
        assertEquals(SendQuestionActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        lesson.findViewById<View>(R.id.btn_download).performClick()
        val videos = shadowOf(app).nextStartedActivity
        assertEquals(DownloadListActivity::class.java.name, videos.component!!.className)
        // The read defaults to true, so false shows that the screen set the flag explicitly for
        // videos.
        assertEquals(false, videos.getBooleanExtra(DownloadListActivity.INTENT_IS_RESOURCE, true))

        // The standalone full-screen player, a different VideoActivity, locks to landscape on
        // setup.
        val full = Robolectric.buildActivity(VideoActivity::class.java,
            Intent(app, VideoActivity::class.java).putExtra(VideoActivity.EXTRA_URL, "/files/v5002.mp4")).setup().get()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, full.requestedOrientation)
        confirm()
        idle(5)
        assertEquals(View.VISIBLE, full.findViewById<View>(R.id.btn_pause).visibility)
    }
}
