/*
 * Base download job holding its record and listener; subclasses implement start and pause.
 */
package app.download

import app.download.db.DownloadInfo

//下载任务
abstract class DownloadTask(val downloadInfo: DownloadInfo, val onDownloadListener: (DownloadInfo) -> Unit) {
    abstract fun start()
    abstract fun pause()
}
