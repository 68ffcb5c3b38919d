/*
 * Keeps each link between a download type, a group name and a url in private shared preferences as
 * three entries whose keys share one md5 of the three values joined together. saveDir writes the
 * three entries, findDir rebuilds a link only when all three are present, and deleteDir removes
 * them. The getDirs queries scan every stored entry, find the type or url entry that matches,
 * strip its prefix to get the shared hash, and read the other two entries under it.
 */
package app.download.db2

import android.content.Context
import androidx.core.content.edit
import com.solrarel.App
import app.hash.md5
import java.io.Serializable

class DownloadDir(
    // 下载类型
    public var type: Int,
    // 分类名称值
    public var name: String,
    // 下载的资源文件的唯一标识（URL）
    var url: String,
) : Serializable {
    companion object DirectoryStore {

        // 下载类型：第一种
        public const val TYPE_FIRST = 1

        // 下载类型：第二种
        public const val TYPE_SECOND = 2

        // 存储，扩展key值
        private const val KEY_PREFIX_TYPE = "type_"
        private const val KEY_PREFIX_NAME = "name_"
        private const val KEY_PREFIX_URL = "url_"

        private val prefs by lazy {
            App.instance.getSharedPreferences("download_directory", Context.MODE_PRIVATE)
        }

        fun saveDir(type: Int, name: String, url: String): DownloadDir {
            val key = md5("${type}${name}${url}")
            prefs.edit {
                putInt(KEY_PREFIX_TYPE + key, type)
                putString(KEY_PREFIX_NAME + key, name)
                putString(KEY_PREFIX_URL + key, url)
            }
            // Reading back through findDir returns a new object holding the values that were just
            // written.
            return findDir(type, name, url)!!
        }

        fun findDir(type: Int, name: String, url: String): DownloadDir? {
            val key = md5("${type}${name}${url}")
            // A stored type of 0 counts as missing, so only non-zero types such as TYPE_FIRST and
            // TYPE_SECOND can be found.
            if (prefs.getString(KEY_PREFIX_URL + key, null) != null
                && prefs.getString(KEY_PREFIX_NAME + key, null) != null
                && prefs.getInt(KEY_PREFIX_TYPE + key, 0) != 0
            ) {
                return DownloadDir(
                    type,
                    name,
                    url,
                )
            }
            return null
        }

        fun deleteDir(downloadDir: DownloadDir) {
            prefs.edit {
                // The key comes from the object's current fields, so a link whose url was changed
                // after reading is looked up under the new values.
                val key = md5("${downloadDir.type}${downloadDir.name}${downloadDir.url}")
                remove(KEY_PREFIX_URL + key)
                remove(KEY_PREFIX_NAME + key)
                remove(KEY_PREFIX_TYPE + key)
            }
        }

        fun getDirsByType(type: Int): ArrayList<DownloadDir> {
            val list = ArrayList<DownloadDir>()
            for ((key, value) in prefs.all) {
                if (key.startsWith(KEY_PREFIX_TYPE) && value == type) {
                    // replace strips every occurrence of the prefix, leaving the hash that keys
                    // the name and url entries.
                    val keyExt = key.replace(KEY_PREFIX_TYPE, "")
                    val name = prefs.getString(KEY_PREFIX_NAME + keyExt, "")!!
                    val url = prefs.getString(KEY_PREFIX_URL + keyExt, "")!!
                    list.add(findDir(type, name, url)!!)
                }
            }
            // Only the first link per name is kept, so the result lists groups, and the url in
            // each is just one of that group's urls.
            return ArrayList(list.distinctBy { it.name })
        }

        fun getDirsByName(type: Int, name: String): ArrayList<DownloadDir> {
            val list = ArrayList<DownloadDir>()
            for ((key, value) in prefs.all) {
                if (key.startsWith(KEY_PREFIX_TYPE) && value == type) {
                    val keyExt = key.replace(KEY_PREFIX_TYPE, "")
                    val storedName = prefs.getString(KEY_PREFIX_NAME + keyExt, "")
                    if (storedName == name) {
                        val url = prefs.getString(KEY_PREFIX_URL + keyExt, "")
                        list.add(findDir(type, name, url!!)!!)
                    }
                }
            }
            return list
        }

        fun getDirsByUrl(url: String): ArrayList<DownloadDir> {
            val list = ArrayList<DownloadDir>()
            for ((key, value) in prefs.all) {
                // This matches the url entry across every type and name, so the size of the result
                // tells how many groups share the file.
                if (key.startsWith(KEY_PREFIX_URL) && value == url) {
                    val keyExt = key.replace(KEY_PREFIX_URL, "")
                    val type = prefs.getInt(KEY_PREFIX_TYPE + keyExt, 0)
                    val name = prefs.getString(KEY_PREFIX_NAME + keyExt, "")
                    list.add(findDir(type, name!!, url)!!)
                }
            }
            return list
        }
    }
}
