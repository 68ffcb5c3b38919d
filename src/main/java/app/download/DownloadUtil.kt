/*
 * Tracks download tasks by key, starts, pauses and deletes them, and passes task progress on to
 * observers. startDownload gets or adds a DownloadInfo record, picks HttpDownload or CCDownload by
 * URL, stores the task in downloadMap and starts it. Each task reports through onDownloadListener,
 * which forwards to callbackData only while its key is still mapped. deleteDownload takes tasks
 * out of the map before it deletes their records and files. A network callback, registered on
 * first use, pauses active tasks when the connection turns mobile and
 * AppNetwork.isMobileNetworkPlayOrDownload() is false.
 */
package app.download

import android.app.AlertDialog
import android.content.Context
import com.solrarel.AppNetwork
import app.common.LiveEvent
import app.network.NetworkState
import app.download.cc.CCDownload
import app.download.db.DownloadDB
import app.download.db.DownloadInfo
import app.download.http.HttpDownload
import com.solrarel.App
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

object DownloadUtil : CoroutineScope by MainScope() {
    val callbackData = LiveEvent<DownloadInfo>()
    val deleteCallback = LiveEvent<String>()
    /**
     * Holds one task per key; entries stay after a task finishes or pauses and are removed only by
     * deleteDownload.
     */
    private val downloadMap = HashMap<String, DownloadTask>()
    private val onDownloadListener: (DownloadInfo) -> Unit = { downloadInfo: DownloadInfo ->
        launch {
            // A task removed by deleteDownload may still report, and this check drops those late
            // updates.
            if (downloadMap[downloadInfo.key] != null) {
                callbackData.postValue(downloadInfo)
            }
        }
    }
    private val networkState by lazy {
        NetworkState(App.instance) {
            if (it == NetworkState.State.mobile && !AppNetwork.isMobileNetworkPlayOrDownload()) {
                pauseAll()
            }
        }
    }

    /**
     * Runs when the object is first accessed, which creates networkState and registers its
     * callback.
     */
    init {
        networkState.registerCallback()
    }

    //确认移动网络下载
    fun confirmMobileDownload(context: Context, onStart: () -> Unit) {
        // The dialog appears only when both checks hold; the positive button runs onStart, and
        // cancel dismisses without starting.
        if (!AppNetwork.isMobileNetworkPlayOrDownload() && NetworkState.getCurrentState(context) == NetworkState.State.mobile) {
            AlertDialog.Builder(context).setTitle("提示").setMessage("当前非wifi网络是否下载？").setPositiveButton("下载") { dialog, which ->
                onStart()
            }.setNegativeButton("取消", null).create().show()
        } else {
            onStart()
        }
    }

    //删除下载
    suspend fun deleteDownload(list: List<DownloadInfo>) {
        withContext(Dispatchers.IO) {
            list.forEach {
                val key = it.key
                // Pause before the record and file are deleted, so the task stops first. The map is
                // changed on the main thread, where downloads are started.
                withContext(Dispatchers.Main) {
                    downloadMap[key]?.pause()
                    downloadMap.remove(key)
                }
                val filePath = it.file
                DownloadDB.delete(it)
                val file = File(filePath)
                file.delete()
            }
            // Sent once per call, even for an empty list, so observers get only a signal and not
            // which keys were removed.
            deleteCallback.postValue("")
        }
    }

    //创建临时文件
    private fun createTempFile(): File {
        val path = "/DownloadFile/${System.currentTimeMillis()}.tmp"
        return File(App.instance.filesDir, path).apply {
            parentFile?.mkdirs()
        }
    }

    //停止全部下载
    private fun pauseAll() {
        downloadMap.values.forEach {
            // Finished and paused tasks are skipped; tasks in wait, start or error are paused.
            if (it.downloadInfo.state != DownloadStatus.finish && it.downloadInfo.state != DownloadStatus.pause) {
                it.pause()
            }
        }
    }

    //开始下载
    fun startDownload(mealName: String, directoryList: List<String>, name: String, url: String, type: Int): Boolean {
        if (mealName.isNotEmpty() && directoryList.isNotEmpty() && name.isNotEmpty() && url.isNotEmpty()) {

            // A new temp path is built on every call, whether getOrAdd finds an existing record or
            // adds one.
            val downloadInfo = DownloadDB.getOrAdd(mealName, directoryList, name, url, createTempFile().path, type)

            // Records that are waiting, running or finished return false without a restart; paused
            // or failed ones start again and reuse the mapped task if there is one.
            if (downloadInfo.state != DownloadStatus.start && downloadInfo.state != DownloadStatus.wait && !downloadInfo.isFinish) {
                val key = downloadInfo.key
                // Reuses the stored task for this key; otherwise "http" and "https" URLs use
                // HttpDownload and everything else uses CCDownload.
                val download = downloadMap[key] ?: if (downloadInfo.url.startsWith("http")) {
                    HttpDownload(downloadInfo, onDownloadListener)
                } else {
                    CCDownload(downloadInfo, onDownloadListener)
                }.apply {
                    downloadMap[key] = this
                }
                download.start()

                return true
            }
        }
        // Also reached when any argument is empty.
        return false
    }

    //停止下载
    fun pauseDownload(downloadInfo: DownloadInfo) {
        val downloadTask = downloadMap[downloadInfo.key]
        downloadTask?.let {
            if (it.downloadInfo.state != DownloadStatus.finish && it.downloadInfo.state != DownloadStatus.pause) {
                it.pause()
            }
        }
    }
}
