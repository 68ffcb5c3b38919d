/*
 * Looks up, creates and groups DownloadInfo records, treating a record's directory as its mealName
 * joined with its directoryList. The grouping queries run on the IO dispatcher; getOrAdd, update
 * and getFile run on the calling thread.
 */
package app.download.db

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DownloadDB {

    /**
     * Matches on four fields only, so an existing record keeps its stored file and type and the
     * given ones apply only when a record is created.
     */
    fun getOrAdd(
        mealName: String,
        directoryList: List<String>,
        name: String,
        url: String,
        file: String,
        type: Int
    ) = DownloadInfo.findByFields(mealName, directoryList, name, url) ?: DownloadInfo.create(
        mealName,
        directoryList,
        name,
        url,
        file,
        type
    )

    fun update(downloadInfo: DownloadInfo, dlSize: Long, size: Long) {
        DownloadInfo.setProgress(downloadInfo, dlSize, size)
    }

    suspend fun delete(info: DownloadInfo) = withContext(Dispatchers.IO) {
        DownloadInfo.delete(info)
    }

    /**
     * 获取已下载或未下载视频列表，按目录分组
     * @param isFinish 是否已下载
     */
    suspend fun getDirectoryList(isFinish: Boolean) = withContext(Dispatchers.IO) {
        // The key joins with ", ", so mealName "A" with ["b","c"] gives "Ab, c"; groups come out
        // in order of first appearance.
        DownloadInfo.all.filter { it.isFinish == isFinish }
            .groupBy { it.mealName + it.directoryList.joinToString() }
            .values.map { ArrayList(it) }
            .let { ArrayList(it) }
    }

    /**
     * 获取目录列表
     * @param type 视频类型
     */
    suspend fun getDirListByType(type: Int) = withContext(Dispatchers.IO) {
        // The first record of each key supplies that DownloadDir.
        DownloadInfo.all.filter { it.type == type }
            .distinctBy { it.mealName + it.directoryList.joinToString() }
            .map { DownloadDir(it.mealName, it.directoryList) }
            .let { ArrayList(it) }
    }

    /**
     * 获取目录下视频列表
     * @param mealName 专题名称
     * @param directoryList 目录
     * @param type 专题类型
     */
    suspend fun getListByDir(mealName: String, directoryList: ArrayList<String>, type: Int) =
        withContext(Dispatchers.IO) {
            // An unknown directory gives an empty list; sorting on isFinish places unfinished
            // records before finished ones.
            DownloadInfo.all.filter { it.type == type }
                .groupBy { it.mealName + it.directoryList.joinToString() }
                .getOrElse(mealName + directoryList.joinToString()) { arrayListOf() }
                .sortedBy { it.isFinish }
                .let { ArrayList(it) }
        }

    /**
     * Returns "" when no finished record has this url; otherwise the file of the first such
     * record.
     */
    fun getFile(url: String): String = DownloadInfo.all.find { it.isFinish && it.url == url }?.file ?: ""
}
