package app.download.http

import app.download.DownloadTask
import app.download.DownloadStatus
import app.download.db.DownloadInfo
import app.http.ApiClients
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import java.util.concurrent.Executors

/**
 *
 * 文件下载
 *
 */
class HttpDownload(
    downloadInfo: DownloadInfo,
    onDownloadListener: (downloadInfo: DownloadInfo) -> Unit
) : DownloadTask(downloadInfo, onDownloadListener), CoroutineScope by scope {

    private var job: Job? = null

    companion object {

        private val scopeLazy: Lazy<CoroutineScope> = lazy {
            // 下载专用的线程池
            val threadPool = Executors.newFixedThreadPool(6)
            val dispatcher = threadPool.asCoroutineDispatcher()
            // SupervisorJob keeps one failed download from cancelling the others in this shared
            // scope.
            CoroutineScope(SupervisorJob() + dispatcher)
        }
        private val scope
            get() = scopeLazy.value
    }

    override fun start() {
        // The task reports wait until the response arrives, and start after that.
        downloadInfo.state = DownloadStatus.wait
        onDownloadListener(downloadInfo)
        job = launch { startJob() }
    }

    override fun pause() {
        job?.cancel()
        downloadInfo.state = DownloadStatus.pause
        onDownloadListener(downloadInfo)
    }


    // 获取文件后缀名
    private fun getSuffix(url: String) = url
        .split("?").firstOrNull()
        ?.split(".")
        ?.lastOrNull() ?: ""

    private suspend fun startJob() {
        withContext(Dispatchers.IO) {

            var inputStream: InputStream? = null
            var accessFile: RandomAccessFile? = null

            try {
                val url = downloadInfo.url
                val file = File(downloadInfo.file)
                var dlSize = downloadInfo.dlSize

                val request = Request.Builder()
                    .url(url)
                    .header("RANGE", "bytes=$dlSize-")
                    .get()
                    .build()

                val response = ApiClients.apiClient.newCall(request).execute()
                if (!response.isSuccessful) {
                    response.close()
                    throw Exception("${response.code()}:${response.message()}")
                }

                // A server that ignores the range answers 200 with the whole file: write it from the start.
                if (response.code() != 206) dlSize = 0

                // With no body, the task returns and keeps the wait state.
                val body = response.body() ?: return@withContext

                val suffix = getSuffix(url)
                val contentLength = body.contentLength()

                // 设置开始状态并通知监听
                downloadInfo.state = DownloadStatus.start
                // size is filled from the body length only while it is still unknown (0); a body of
                // unknown length (-1) leaves it so until its end.
                if (downloadInfo.size == 0L && contentLength != -1L) {
                    downloadInfo.size = contentLength
                }
                onDownloadListener(downloadInfo)

                inputStream = body.byteStream()
                accessFile = RandomAccessFile(file, "rw")

                // 从已下载的位置写入文件 (a body of unknown length cannot be mapped to memory)
                accessFile.seek(dlSize)

                // 读取输入流的缓冲区
                val inBuffer = ByteArray(2048)
                var length: Int
                while (true) {
                    length = inputStream.read(inBuffer)
                    if (length == -1) {
                        // The end of a body of unknown length is the end of the file.
                        if (downloadInfo.size == 0L) downloadInfo.size = dlSize
                        break
                    }
                    accessFile.write(inBuffer, 0, length)
                    dlSize += length
                    downloadInfo.dlSize = dlSize
                    onDownloadListener(downloadInfo)
                    // 中断任务，退出循环
                    if (downloadInfo.state == DownloadStatus.pause) break
                }

                // 下载完毕 (a pause ends the loop early, before the size of a body of unknown length is known)
                if (downloadInfo.state != DownloadStatus.pause && downloadInfo.dlSize >= downloadInfo.size) {
                    // 下载完毕后，修改文件后缀名并更新文件路径
                    if (file.exists()) {
                        // Replaces the text after the last dot with the url suffix. For example,
                        // "a.tmp" from "x/b.apk?v=1" becomes "a.apk".
                        val path =
                            downloadInfo.file.substringBeforeLast(".") + "." + suffix
                        val newFile = File(path)
                        // A failed rename (a suffix with no dot takes in the path's slashes) keeps the old path.
                        if (file.renameTo(newFile)) downloadInfo.file = newFile.path
                    }

                    // 完成状态
                    downloadInfo.state  = DownloadStatus.finish
                    onDownloadListener(downloadInfo)
                } else {
                    // 暂停状态
                    downloadInfo.state  = DownloadStatus.pause
                    onDownloadListener(downloadInfo)
                }

            } catch (e: Exception) {
                e.printStackTrace()
                downloadInfo.state = DownloadStatus.error
                downloadInfo.errorMsg = "下载错误"
                onDownloadListener(downloadInfo)
            } finally {
                // Runs on every exit path, including errors and the early return.
                inputStream?.close()
                accessFile?.close()
            }

        }
    }

}
