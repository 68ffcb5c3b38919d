/*
 * Ties one download record per url to any number of groups, each a type and name held as a
 * DownloadDir link. Adding writes the link before the record, and deleting drops the record and
 * its file only when the last link goes. migrate runs on the IO dispatcher and rewrites each
 * record of both types through saveMigratedInfo, then removes the old link and, once no link is
 * left, the old record.
 */
package app.download.db2

import app.download.DownloadStatus
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DownloadDb {
    /**
     * A missing record, an unfinished one or a deleted file all give an empty string.
     */
    fun getCompletedPath(url: String): String {
        return getDownloadInfo(url)
            ?.run { if (this.isFinish && File(this.file).exists()) this.file else null }
            ?: ""
    }

    fun getOrAddDownloadInfo(
        url: String,
        webTitle: String,
        parentDirName: String,
        type: Int,
        getSaveFile: () -> File,
    ): DownloadInfo {
        if (DownloadDir.findDir(type, parentDirName, url) == null) {
            DownloadDir.saveDir(type, parentDirName, url)
        }
        // getSaveFile runs only when the url has no record yet, so an existing record keeps its
        // path and title.
        return DownloadInfo.find(url)
            ?: DownloadInfo.save(url, webTitle, getSaveFile().path)
    }

    fun updateDownloadInfo(downloadInfo: DownloadInfo) {
        DownloadInfo.update(downloadInfo)
    }

    fun deleteDownloadInfoAndFile(type: Int, name: String, downloadInfo: DownloadInfo) {
        val downloadDir = DownloadDir.findDir(type, name, downloadInfo.url)!!
        // 文件此时链接数大于1，只删除目录关系
        if (DownloadDir.getDirsByUrl(downloadInfo.url).size > 1) {
            DownloadDir.deleteDir(downloadDir)
            return
        }
        // 否则删除文件
        // 删除分类目录关系
        DownloadDir.deleteDir(downloadDir)
        // 删除下载信息
        DownloadInfo.delete(downloadInfo)
        // 删除文件
        File(downloadInfo.file).delete()
    }

    fun getDownloadInfo(url: String): DownloadInfo? {
        return DownloadInfo.find(url)
    }

    fun getDownloadDirs(type: Int): List<DownloadDir> {
        return DownloadDir.getDirsByType(type)
    }

    fun getDownloadInfoList(type: Int, name: String): List<DownloadInfo> {
        return DownloadDir.getDirsByName(type, name).map {
            // Every link in the group needs a record, or this assertion throws.
            DownloadInfo.find(it.url)!!
        }
    }

    suspend fun migrate() {
        withContext(Dispatchers.IO) {
            getDownloadDirs(DownloadDir.TYPE_FIRST).forEach { dir ->
                getDownloadInfoList(dir.type, dir.name).forEach { info ->
                    saveMigratedInfo(info.url, info.dlSize, info.size, info.name, dir.name, info.file, DownloadDir.TYPE_FIRST)
                    // getDownloadDirs keeps one link per name, so dir may hold another url;
                    // setting this url lets deleteDir remove this item's link.
                    dir.url = info.url
                    DownloadDir.deleteDir(dir)
                    // The info stays while another name still links its url.
                    if (DownloadDir.getDirsByUrl(info.url).isEmpty()) DownloadInfo.delete(info)
                }
            }
            getDownloadDirs(DownloadDir.TYPE_SECOND).forEach { dir ->
                getDownloadInfoList(dir.type, dir.name).forEach { info ->
                    saveMigratedInfo(info.url, info.dlSize, info.size, info.name, dir.name, info.file, DownloadDir.TYPE_SECOND)
                    dir.url = info.url
                    DownloadDir.deleteDir(dir)
                    // The info stays while another name still links its url.
                    if (DownloadDir.getDirsByUrl(info.url).isEmpty()) DownloadInfo.delete(info)
                }
            }
        }
    }

    private fun saveMigratedInfo(url: String, dlSize: Long, size: Long, name: String, dirs: String, file: String, type: Int) {
        // A name of 42-a-b gives uid 42 and tags a and b; with no dash the tags are empty.
        val parts = dirs.split("-")
        val uid = parts.first()
        val tags = parts.toMutableList().apply { removeAt(0) }
        val downloadInfo = app.download.db.DownloadInfo.create(uid, tags, name, url, file, type)
        downloadInfo.apply {
            this.dlSize = dlSize
            this.size = size
            this.type = type
            // Size 100 with 100 downloaded is finished; size 0, or 60 of 100, is paused.
            this.state = if (size > 0 && dlSize == size) DownloadStatus.finish else DownloadStatus.pause
        }
    }
}
