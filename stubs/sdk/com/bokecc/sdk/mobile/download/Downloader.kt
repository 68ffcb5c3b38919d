// Stand-in for the CC video SDK's Downloader (com.bokecc.sdk.mobile.download), written from
// app.download.cc.CCDownload. The CC download service cannot be reached here, so start() reports
// that through the app's listener (handleException with DOWNLOAD_REQUEST_FAILED) and writes no
// file; pause() reports the pause status. Listener calls come on the main thread.
package com.bokecc.sdk.mobile.download

import android.os.Handler
import android.os.Looper
import com.bokecc.sdk.mobile.exception.ErrorCode
import com.bokecc.sdk.mobile.exception.HuodeException
import java.io.File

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

    fun setReconnectLimit(limit: Int) {
        reconnectLimit = limit
    }

    fun setDownloadListener(listener: DownloadListener) {
        this.listener = listener
    }

    fun start() {
        handler.post {
            val error = HuodeException(ErrorCode.DOWNLOAD_REQUEST_FAILED, "CC download service not available: $videoId")
            listener?.handleException(error, error.errorCode.Value())
        }
    }

    fun pause() {
        handler.post { listener?.handleStatus(videoId, STATUS_PAUSE) }
    }

    private companion object {
        const val STATUS_PAUSE = 300
    }
}
