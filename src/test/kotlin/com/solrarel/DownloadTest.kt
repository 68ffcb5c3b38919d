/*
 * Checks the download engine and the screens built on it against the stub server and, in one test,
 * a local HTTP server. Downloads start through DownloadUtil, and the tests find their records in
 * DownloadInfo.all and wait on those records for the start, pause or finish state; files on disk
 * are then compared byte for byte with what the stub server serves. network replaces the active
 * network's transport so the engine sees Wi-Fi or mobile data, which decides whether a start asks
 * for confirmation first. The screen tests go from the mine tab to the folder and file lists,
 * resume and pause by tapping rows, open finished files and delete selected ones, and one test
 * binds DownloadService for the lesson download list.
 */
package com.solrarel

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.download.DownloadStatus
import app.download.DownloadUtil
import app.http.ApiClients
import app.download.db.DownloadDB
import app.download.db.DownloadDir
import app.download.db.DownloadInfo
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import com.solrarel.player.video.VideoPlayerActivity
import com.solrarel.service.download.DownloadService
import com.solrarel.ui.download.DirectoryListActivity
import com.solrarel.ui.download.file.FileListActivity
import com.solrarel.ui.learn.PdfFileActivity
import com.solrarel.ui.learn.download.DownloadListActivity
import com.solrarel.ui.main.MainActivity
import learn.bean.CourseType
import learn.bean.MealBean
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    /**
     * Each test gets its own stub server, stopped after the test.
     */
    private val server = startStubServer()

    @After
    fun stop() = server.stop()

    /**
     * Fetches a path straight from the stub server as the reference bytes for comparisons.
     */
    private fun served(path: String) = URL(server.url + path).readBytes()

    /**
     * Replaces the active network's capabilities with one transport plus VALIDATED, so the engine
     * sees exactly that kind of connection.
     */
    private fun network(transport: Int) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(transport)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
    }

    /** Downloads [url] through the engine to its end and returns its record. */
    private fun download(dir: List<String>, name: String, url: String, type: Int): DownloadInfo {
        // The start must be accepted; the record is then found by URL, so each URL must be unique
        // among current records.
        assertTrue(DownloadUtil.startDownload("数学全程班", dir, name, url, type))
        val info = DownloadInfo.all.first { it.url == url }
        // Waits only for the finish state.
        waitUntil { info.isFinish }
        return info
    }

    /**
     * Climbs from the matching text view to the direct child of a RecyclerView, so a click goes to
     * the whole row.
     */
    private fun View.row(text: String): View {
        var view: View = texts().first { it.text == text }
        while (view.parent !is RecyclerView) view = view.parent as View
        return view
    }

    @Test
    fun engineResumesAPausedVideoAndNamesFilesByTheirType() {
        network(NetworkCapabilities.TRANSPORT_WIFI)
        // Collects every state posted on the callbackData LiveData, for the check at the end.
        val states = ArrayList<DownloadStatus>()
        DownloadUtil.callbackData.observeForever { states += it.state }
        // A call with an empty name is refused and returns false.
        assertFalse(DownloadUtil.startDownload("数学全程班", listOf("方程"), "", "/files/v5001.mp4", 1))
        // An http file goes through HttpDownload and takes its URL's extension.
        val pdf = download(listOf("方程"), "方程讲义.pdf", "http://static.company.example/files/ch1101.pdf", 2)
        // The saved file takes the URL's extension, .pdf.
        assertTrue(pdf.file.endsWith(".pdf"))
        assertArrayEquals(served("/files/ch1101.pdf"), File(pdf.file).readBytes())
        // A video id (no http URL) goes through the CC downloader; pause it once bytes are on disk.
        assertTrue(DownloadUtil.startDownload("数学全程班", listOf("方程"), "一元一次方程", "/files/v5001.mp4", 1))
        // The video is the only type 1 record at this point.
        val video = DownloadInfo.all.first { it.type == 1 }
        // Busy-waits up to 10 seconds for the first bytes to reach the file, so the pause below
        // catches a partial download; check fails the test after the deadline.
        val end = System.currentTimeMillis() + 10_000
        while (File(video.file).length() == 0L) check(System.currentTimeMillis() < end).also { Thread.sleep(1) }
        DownloadUtil.pauseDownload(video)
        waitUntil { video.isPause }
        // The paused record holds a partial size: at least one byte and less than the total.
        assertTrue(video.dlSize in 1 until video.size)
        // On mobile data a start asks first; the positive answer resumes from the kept offset.
        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // On mobile data this shows a confirmation dialog and does not run the action yet.
        DownloadUtil.confirmMobileDownload(activity) {
            DownloadUtil.startDownload(video.mealName, video.directoryList, video.name, video.url, video.type)
        }
        // The record stays paused until the positive button is clicked.
        assertTrue(video.isPause)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Resuming from the kept offset still ends with exactly the served file, and the recorded
        // size equals its length.
        waitUntil { video.isFinish }
        val bytes = served("/files/v5001.mp4")
        assertTrue(video.file.endsWith(".mp4"))
        assertArrayEquals(bytes, File(video.file).readBytes())
        assertEquals(bytes.size.toLong(), video.size)
        // The observer saw start, pause and finish, possibly with repeats.
        assertTrue(states.containsAll(listOf(DownloadStatus.start, DownloadStatus.pause, DownloadStatus.finish)))
    }

    @Test
    fun aKeptPartIsWrittenAgainWhenTheServerSendsTheWholeFileOfNoLength() {
        network(NetworkCapabilities.TRANSPORT_WIFI)
        // The reference bytes come from the stub server before the base address is moved to the
        // local server.
        val bytes = served("/files/v5003.mp4")
        // Answers every request, a Range one too, with the whole file in chunks of no stated length.
        val whole = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // Response length 0 selects chunked encoding, so no Content-Length is sent; the
            // handler ignores Range and always replies 200 with the full body.
            createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write(bytes) } }
            start()
        }
        // Points the API base at the local server through this system property, so the download
        // requests reach it.
        System.setProperty(ApiClients.SERVER_PROPERTY, "http://${whole.address.hostString}:${whole.address.port}")
        // A part kept from an earlier run, of a file whose URL name has no dot.
        val url = "http://static.company.example/files/answers"
        // Registers a record for an extensionless file at a temp path before any download runs.
        val part = DownloadDB.getOrAdd("数学全程班", listOf("讲义"), "答案", url, File(RuntimeEnvironment.getApplication().filesDir, "1.tmp").path, 2)
        // Writes the first 1000 bytes to disk and records 1000 of the full size as done, as a
        // resumable part.
        File(part.file).writeBytes(bytes.copyOf(1000))
        DownloadDB.update(part, 1000, bytes.size.toLong())
        // Because the reply is a full 200 and not a partial response, the kept 1000 bytes must be
        // written again and not appended to, so the file equals the served bytes.
        assertArrayEquals(bytes, File(download(listOf("讲义"), "答案", url, 2).file).readBytes())
        whole.stop(0)
    }

    @Test
    fun mineTabOpensTheDownloadFoldersOfEachTab() {
        network(NetworkCapabilities.TRANSPORT_WIFI)
        // One finished video under two folder levels and one pdf under one level, so each type tab
        // has one folder.
        download(listOf("第二章 几何入门", "三角形"), "三角形全等", "/files/v5004.mp4", 1)
        download(listOf("第三章"), "讲义.pdf", "http://static.company.example/files/protocol.pdf", 2)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = main.findViewById<ViewGroup>(R.id.bottomTabView)
        tabs.getChildAt(4).performClick()
        // The download button exists only once the mine tab's page is built, hence the wait.
        waitUntil { main.findViewById<View>(R.id.btn_download) != null }
        main.findViewById<View>(R.id.btn_download).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(DirectoryListActivity::class.java.name, intent.component!!.className)
        val folders = Robolectric.buildActivity(DirectoryListActivity::class.java, intent).setup().get()
        // Folder titles join the meal name and the folder levels with hyphens.
        waitUntil { folders.window.decorView.texts().any { it.text == "数学全程班-第二章 几何入门-三角形" } }
        // Page 1 holds the documents, including the pdf folder.
        folders.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        waitUntil { folders.window.decorView.texts().any { it.text == "数学全程班-第三章" } }
        folders.window.decorView.row("数学全程班-第三章").performClick()
        val files = shadowOf(folders).nextStartedActivity
        assertEquals(FileListActivity::class.java.name, files.component!!.className)
        // The file list receives the folder as a DownloadDir of meal name and levels, plus type 2
        // for that tab.
        assertEquals(DownloadDir("数学全程班", arrayListOf("第三章")), files.getSerializableExtra(FileListActivity.EXTRA_DOWNLOAD_DIR))
        assertEquals(2, files.getIntExtra(FileListActivity.EXTRA_TYPE, 0))
        val screen = Robolectric.buildActivity(FileListActivity::class.java, files).setup().get()
        waitUntil { screen.window.decorView.texts().any { it.text == "讲义.pdf" } }
        screen.window.decorView.row("讲义.pdf").performClick()
        // Tapping a finished pdf opens PdfFileActivity.
        assertEquals(PdfFileActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun folderFilesResumeOpenAndDeleteTheChosen() {
        network(NetworkCapabilities.TRANSPORT_WIFI)
        val dir = listOf("第一章 代数基础", "不等式")
        // One finished video and one paused video in the same folder.
        val done = download(dir, "不等式的性质", "/files/v5003.mp4", 1)
        assertTrue(DownloadUtil.startDownload("数学全程班", dir, "二元一次方程组", "/files/v5002.mp4", 1))
        val paused = DownloadInfo.all.first { it.url == "/files/v5002.mp4" }
        DownloadUtil.pauseDownload(paused)
        waitUntil { paused.isPause }
        val intent = Intent(RuntimeEnvironment.getApplication(), FileListActivity::class.java)
            .putExtra(FileListActivity.EXTRA_DOWNLOAD_DIR, DownloadDir("数学全程班", ArrayList(dir))).putExtra(FileListActivity.EXTRA_TYPE, 1)
        val screen = Robolectric.buildActivity(FileListActivity::class.java, intent).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.fileListView)
        waitUntil { list.texts().any { it.text == "二元一次方程组" } }
        // A paused row shows the "下载" label.
        assertTrue(list.row("二元一次方程组").texts().any { it.text == "下载" })
        // A tap resumes; a tap while it runs pauses; a tap resumes again, to the served bytes.
        list.row("二元一次方程组").performClick()
        val end = System.currentTimeMillis() + 10_000
        // Waits until the resumed download has written bytes.
        while (File(paused.file).length() == 0L) check(System.currentTimeMillis() < end).also { Thread.sleep(1) }
        // Runs main-looper tasks one at a time until the record reports started, so the next tap
        // counts as a pause and not as a resume.
        while (!paused.isStart) shadowOf(Looper.getMainLooper()).runOneTask()
        list.row("二元一次方程组").performClick()
        waitUntil { paused.isPause && list.row("二元一次方程组").texts().any { it.text == "下载" } }
        list.row("二元一次方程组").performClick()
        // Once finished, the row switches to the "查看" label and the file matches the served bytes.
        waitUntil { paused.isFinish && list.row("二元一次方程组").texts().any { it.text == "查看" } }
        assertArrayEquals(served("/files/v5002.mp4"), File(paused.file).readBytes())
        list.row("不等式的性质").performClick()
        // Tapping a finished video opens VideoPlayerActivity.
        assertEquals(VideoPlayerActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // Edit mode, select all, then delete removes both files and both records.
        screen.findViewById<View>(R.id.btn_edit).performClick()
        screen.findViewById<View>(R.id.btn_all).performClick()
        screen.findViewById<View>(R.id.btn_delete).performClick()
        waitUntil { list.texts().isEmpty() && DownloadInfo.all.isEmpty() }
        assertFalse(File(done.file).exists() || File(paused.file).exists())
        // With nothing left, the bottom edit bar is hidden.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.v_bottom).visibility)
    }

    @Test
    fun lessonDownloadsRunThroughTheBoundService() {
        network(NetworkCapabilities.TRANSPORT_WIFI)
        val app = RuntimeEnvironment.getApplication()
        // Creates the service and takes its binder.
        val binder = Robolectric.buildService(DownloadService::class.java).create().get().onBind(null)
        // Registers the service's binder so that binding to DownloadService hands back that
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, DownloadService::class.java), binder)
        // A single parent type, id 1201, built from JSON.
        val parents = arrayListOf(Gson().fromJson("{\"id\":1201,\"name\":\"三角形\"}", CourseType::class.java))
        val meal = MealBean().apply { id = 101; name = "数学全程班" }
        val course = Robolectric.buildActivity(Activity::class.java).setup().get()
        DownloadListActivity.start(course, parents, meal, false)
        // Builds DownloadListActivity from the intent that start fired on the host activity.
        val screen = Robolectric.buildActivity(DownloadListActivity::class.java, shadowOf(course).nextStartedActivity).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.downloadListView)
        waitUntil { list.texts().any { it.text == "三角形全等" } }
        list.row("三角形全等").performClick()
        // Tapping a lesson row queues it, and the count label reads 1.
        waitUntil { screen.findViewById<TextView>(R.id.tv_downloadNum).text == "1" }
        val info = DownloadInfo.all.single()
        // The record's folder path is the meal name followed by the parent type's name.
        assertEquals(listOf("数学全程班", "三角形"), listOf(info.mealName) + info.directoryList)
        // The downloaded file matches the served video.
        assertArrayEquals(served("/files/v5004.mp4"), File(info.file).readBytes())
    }
}
