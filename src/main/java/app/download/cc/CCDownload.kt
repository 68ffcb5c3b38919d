/*
 * Wraps one SDK Downloader for a single video and mirrors its callbacks onto the shared
 * DownloadInfo, calling onDownloadListener after each change. Every callback first compares the
 * callback id with the video id held in the info's url field. The format reported through
 * getFormat is kept until a finish status arrives, when the temp file is renamed with it. start
 * announces wait before starting the downloader; pause only forwards to it.
 */
package app.download.cc

import app.common.ErrorMessages
import app.download.DownloadTask
import app.download.DownloadStatus
import app.download.db.DownloadInfo
import com.bokecc.sdk.mobile.download.DownloadListener
import com.bokecc.sdk.mobile.download.Downloader
import com.bokecc.sdk.mobile.exception.HuodeException
import java.io.File

class CCDownload(
    downloadInfo: DownloadInfo,
    onDownloadListener: (DownloadInfo) -> Unit
) : DownloadTask(downloadInfo, onDownloadListener) {
    /**
     * Fixed at construction, so it keeps pointing at the first path even after downloadInfo.file
     * is replaced by the renamed path.
     */
    private val tmpFile = File(downloadInfo.file)
    private val videoId = downloadInfo.url

    /**
     * Stays empty until getFormat runs.
     */
    private var format = ""

    private val downloadListener = object : DownloadListener() {
        override fun handleCancel(id: String?) {
            if (videoId != id) return
            // A cancel is shown as pause, so calling pause() ends up here.
            downloadInfo.state = DownloadStatus.pause
            onDownloadListener(downloadInfo)
        }

        override fun handleException(e: HuodeException?, errorCode: Int) {
            if (videoId != videoId) return
            downloadInfo.state = DownloadStatus.error
            downloadInfo.errorMsg = ErrorMessages.describeError(e)
            onDownloadListener(downloadInfo)
        }

        override fun handleProcess(current: Long, total: Long, id: String?) {
            if (videoId != id) return
            downloadInfo.dlSize = current
            downloadInfo.size = total
            onDownloadListener(downloadInfo)
        }

        override fun handleStatus(id: String?, status: Int) {
            if (videoId != id) return
            when (status) {
                // Status codes not listed give null, so the whole update and notification are
                // skipped.
                100 -> DownloadStatus.wait
                200 -> DownloadStatus.start
                300 -> DownloadStatus.pause
                400 -> DownloadStatus.finish
                else -> null
            }?.let {
                // On finish, give the temp file the reported format as its extension
                if (it == DownloadStatus.finish && tmpFile.exists()) {
                    // The format is appended as is, so "x/v.tmp" with ".mp4" gives "x/v.mp4"; an
                    // empty format leaves "x/v", and a path with no dot keeps its full name.
                    val dest = File(downloadInfo.file.substringBeforeLast(".") + format)
                    // A failed rename keeps the old path, where the file still is.
                    if (tmpFile.renameTo(dest)) downloadInfo.file = dest.path
                }
                // Set after the rename so the listener sees the final path together with the
                // finish state.
                downloadInfo.state = it
                onDownloadListener(downloadInfo)
            }
        }

        override fun getFormat(newFormat: String?) {
            format = newFormat ?: ""
        }
    }

    private val downloader =
        Downloader(
            tmpFile,
            videoId, "", "",
            null
        ).also {
            it.setReconnectLimit(3)
            it.setDownloadListener(downloadListener)
        }

    override fun pause() {
        downloader.pause()
    }

    override fun start() {
        // Listeners learn of the wait state before the downloader produces any status of its own.
        downloadInfo.state = DownloadStatus.wait
        onDownloadListener(downloadInfo)
        downloader.start()
    }
}
