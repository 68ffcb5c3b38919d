/*
 * Stores download task records in a private SharedPreferences file, keeping each field under a
 * prefix joined to the MD5 of the task's URL. save writes only url, name and file, then reads the
 * record back through find. update rewrites all five fields, and delete removes them. The state is
 * never stored: find rebuilds it through the constructor default from the stored sizes.
 */
package app.download.db2

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import app.download.DownloadStatus
import app.hash.md5
import com.solrarel.App

/** 下载任务信息
 * [url] 下载文件的地址
 * [name] 文件名
 * [file] 本地存放的地址
 * [dlSize] 已经下载的字节
 * [size] 文件的总字节大小
 * [state] 任务的状态,默认在已下载完时为完成状态,否则为暂停状态
 * */
class DownloadInfo(
    var url: String,
    var name: String,
    var file: String,
    var dlSize: Long,
    var size: Long,
    var state: DownloadStatus = if (dlSize != 0L && size != 0L && dlSize >= size) {
        /**
         * Both sizes must be nonzero, so 0 of 0 (nothing known yet) gives pause, as does 500 of
         * 1000, while 1000 of 1000 gives finish.
         */
        DownloadStatus.finish
    } else {
        DownloadStatus.pause
    }
) {

    val isFinish
        get()  = state == DownloadStatus.finish

    val isPause
        get() = state == DownloadStatus.pause

    val isStart
        get() = state == DownloadStatus.start

    val isWait
        get() = state == DownloadStatus.wait

    companion object {

        /**
         * The preferences are opened on first access, not when the class loads.
         */
        private val prefsLazy: Lazy<SharedPreferences> = lazy {
            App.instance.getSharedPreferences("download_info", Context.MODE_PRIVATE)
        }
        private val prefs: SharedPreferences
            get() = prefsLazy.value

        const val URL_PREFIX = "url_"
        const val NAME_PREFIX = "name_"
        const val FILE_PREFIX = "file_"
        const val DL_SIZE_PREFIX = "dlSize_"
        const val SIZE_PREFIX = "size_"

        /**
         * Any stored dlSize and size are left as they were, so saving a known URL again keeps its
         * progress. The !! holds because the edit has just written the URL key.
         */
        fun save(url: String, name: String, file: String): DownloadInfo {
            val id = url.md5()
            prefs.edit {
                putString(URL_PREFIX + id, url)
                putString(NAME_PREFIX + id, name)
                putString(FILE_PREFIX + id, file)
            }
            return find(url)!!
        }

        // 查找已完成的下载信息
        fun findFinished(url: String) : DownloadInfo? = (find(url)?.takeIf { it.isFinish })

        fun update(info: DownloadInfo) {
            val id = info.url.md5()
            prefs.edit {
                putString(URL_PREFIX + id, info.url)
                putString(NAME_PREFIX + id, info.name)
                putString(FILE_PREFIX + id, info.file)
                putLong(DL_SIZE_PREFIX + id, info.dlSize)
                putLong(SIZE_PREFIX + id, info.size)
            }
        }

        fun find(url: String): DownloadInfo? {
            val id = url.md5()
            return prefs.getString(URL_PREFIX + id, null)
                ?.let {
                    // A missing name or file reads as an empty string.
                    val name = prefs.getString(NAME_PREFIX + id, "")!!
                    val file = prefs.getString(FILE_PREFIX + id, "")!!
                    // A record written only by save has no sizes yet, so they read as 0 and the
                    // state comes out as pause.
                    val dlSize = prefs.getLong(DL_SIZE_PREFIX + id, 0L)
                    val size = prefs.getLong(SIZE_PREFIX + id, 0L)
                    DownloadInfo(url, name, file, dlSize, size)
                }
        }

        /**
         * Keys are derived from info.url alone, so the record is removed by URL whatever the other
         * fields hold.
         */
        fun delete(info: DownloadInfo) {
            val id = info.url.md5()
            prefs.edit {
                remove(URL_PREFIX + id)
                remove(NAME_PREFIX + id)
                remove(FILE_PREFIX + id)
                remove(DL_SIZE_PREFIX + id)
                remove(SIZE_PREFIX + id)
            }
        }

    }
}
