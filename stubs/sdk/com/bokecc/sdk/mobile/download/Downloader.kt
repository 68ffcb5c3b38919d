// Stand-in for the CC video SDK's Downloader (com.bokecc.sdk.mobile.download), written from
// app.download.cc.CCDownload. start() fetches the video's file on its own thread from the server
// that the `solrarel.server` system property names (the video id taken as the file's path there),
// from the length already in the file onward (a Range request), and reports the format (the path's
// extension with its dot), the status (200 downloading, 300 pause, 400 finish), the progress, and
// failures (handleException with DOWNLOAD_REQUEST_FAILED after the reconnect limit). pause() stops
// the transfer and reports the pause status. Listener calls come on the main thread.
package com.bokecc.sdk.mobile.download

import android.os.Handler
import android.os.Looper
import com.bokecc.sdk.mobile.exception.ErrorCode
import com.bokecc.sdk.mobile.exception.HuodeException
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

class Downloader(
    private val file: File,
    private val videoId: String,
    private val userId: String,
    private val apiKey: String,
    private val verificationCode: String?
) {
    private val handler = Handler(Looper.getMainLooper())
    private var listener: DownloadListener? = null
    private var reconnectLimit = 0
    @Volatile
    private var running: Thread? = null

    fun setReconnectLimit(limit: Int) {
        reconnectLimit = limit
    }

    fun setDownloadListener(listener: DownloadListener) {
        this.listener = listener
    }

    fun start() {
        if (running != null) return
        running = Thread { run(0) }.also { it.start() }
    }

    fun pause() {
        val thread = running
        running = null
        if (thread == null) handler.post { listener?.handleStatus(videoId, STATUS_PAUSE) }
    }

    private fun run(tries: Int) {
        val thread = Thread.currentThread()
        try {
            val server = System.getProperty("solrarel.server") ?: "http://p.bokecc.example"
            val connection = URL(server + "/" + videoId.trimStart('/')).openConnection() as HttpURLConnection
            val from = file.length()
            connection.setRequestProperty("Range", "bytes=$from-")
            val code = connection.responseCode
            if (code != 200 && code != 206) throw java.io.IOException("HTTP $code")
            val total = (if (code == 206) from else 0) + connection.contentLengthLong
            val format = "." + videoId.substringAfterLast('/').substringAfterLast('.', "mp4")
            handler.post { listener?.getFormat(format); listener?.handleStatus(videoId, STATUS_DOWNLOAD) }
            var current = if (code == 206) from else 0
            connection.inputStream.use { input ->
                FileOutputStream(file, code == 206).use { output ->
                    val buffer = ByteArray(8192)
                    while (running === thread) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        current += n
                        val now = current
                        handler.post { listener?.handleProcess(now, total, videoId) }
                    }
                }
            }
            val done = current >= total
            if (running === thread) running = null
            handler.post { listener?.handleStatus(videoId, if (done) STATUS_FINISH else STATUS_PAUSE) }
        } catch (e: Exception) {
            if (running !== thread) {
                handler.post { listener?.handleStatus(videoId, STATUS_PAUSE) }
            } else if (tries < reconnectLimit) {
                run(tries + 1)
            } else {
                running = null
                val error = HuodeException(ErrorCode.DOWNLOAD_REQUEST_FAILED, e.message)
                handler.post { listener?.handleException(error, error.errorCode.Value()) }
            }
        }
    }

    private companion object {
        const val STATUS_DOWNLOAD = 200
        const val STATUS_PAUSE = 300
        const val STATUS_FINISH = 400
    }
}
