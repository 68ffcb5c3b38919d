/*
 * Persists each download record as a set of SharedPreferences entries, each named by a field
 * prefix plus a hash key, in a store chosen by the current user id. create writes a marker entry
 * and then the fields. findByKey and all read records back through a cache that hands out one
 * instance per key. delete removes the marker, the fields and the cache entry together. Download
 * state and error text live only in memory.
 */
package app.download.db

import android.content.Context
import android.content.SharedPreferences
import com.solrarel.UserSession
import app.download.DownloadStatus
import app.hash.md5
import app.util.GsonHelper
import app.util.format
import com.google.gson.reflect.TypeToken
import com.solrarel.App

class DownloadInfo(val key: String) {

    /**
     * Worked out once, at construction, from the stored sizes: dlSize 500 and size 500 give
     * finish, while either size being 0 gives pause; state is not persisted, so later changes last
     * only as long as this instance.
     */
    var state: DownloadStatus = if (dlSize != 0.toLong()
            && size != 0.toLong()
            && dlSize >= size
        ) DownloadStatus.finish
    else DownloadStatus.pause
    var errorMsg = ""
    /**
     * Each getter reads the store afresh, and each setter uses apply, so reads see the new value
     * at once while the disk write happens later.
     */
    var dlSize: Long
        get() {
            return preferences.getLong(DL_SIZE_PREFIX + key, 0)
        }
        set(value) {
            preferences.edit().putLong(DL_SIZE_PREFIX + key, value).apply()
        }
    var size: Long
        get() {
            return preferences.getLong(SIZE_PREFIX + key, 0)
        }
        set(value) {
            preferences.edit().putLong(SIZE_PREFIX + key, value).apply()
        }

    var type: Int
        get() {
            return preferences.getInt(TYPE_PREFIX + key, 0)
        }
        set(value) {
            preferences.edit().putInt(TYPE_PREFIX + key, value).apply()
        }
    /**
     * Set only by create, like directoryList, url and name.
     */
    var mealName: String
        get() {
            return preferences.getString(MEAL_NAME_PREFIX + key, "") ?: ""
        }
        private set(value) {
            preferences.edit().putString(MEAL_NAME_PREFIX + key, value).apply()
        }

    // Stored as a JSON array string
    var directoryList: ArrayList<String>
        get() {
            // An absent entry yields an empty list; every read builds a new list, so changing the
            // returned list does not change what is stored.
            val json = preferences.getString(DIRECTORY_LIST_PREFIX + key, "") ?: ""
            return if (json.isEmpty()) {
                ArrayList()
            } else {
                GsonHelper.fromJson(json, DirectoryListToken().type)
            }
        }
        private set(value) {
            preferences.edit().putString(DIRECTORY_LIST_PREFIX + key, format(value)).apply()
        }

    var url: String
        get() {
            return preferences.getString(URL_PREFIX + key, "") ?: ""
        }
        private set(value) {
            preferences.edit().putString(URL_PREFIX + key, value).apply()
        }

    var name: String
        get() {
            return preferences.getString(NAME_PREFIX + key, "") ?: ""
        }
        private set(value) {
            preferences.edit().putString(NAME_PREFIX + key, value).apply()
        }

    var image: String
        get() {
            return preferences.getString(IMAGE_PREFIX + key, "") ?: ""
        }
        set(value) {
            preferences.edit().putString(IMAGE_PREFIX + key, value).apply()
        }

    var file: String
        get() {
            return preferences.getString(FILE_PREFIX + key, "") ?: ""
        }
        set(value) {
            preferences.edit().putString(FILE_PREFIX + key, value).apply()
        }

    val isWait: Boolean
        get() {
            return state == DownloadStatus.wait
        }
    val isStart: Boolean
        get() {
            return state == DownloadStatus.start
        }
    val isPause: Boolean
        get() {
            return state == DownloadStatus.pause
        }
    val isError: Boolean
        get() {
            return state == DownloadStatus.error
        }

    val isFinish : Boolean
        get() {
            return state == DownloadStatus.finish
        }

    companion object {
        /**
         * Keeps one instance per key, so every caller shares the same in-memory state.
         */
        private val cache = HashMap<String, DownloadInfo>()

        // Download records are kept per user
        private val preferences: SharedPreferences
            get() {
                // Looked up on every access, so a change of user id switches which store all reads
                // and writes use.
                return App.context
                    .getSharedPreferences("download_info_" + UserSession.getUserId(), Context.MODE_PRIVATE)
            }

        val all: List<DownloadInfo>
            get() {
                val infoList = ArrayList<DownloadInfo>()
                // Only marker entries are used, and their value is the record key; field entries
                // are skipped because their prefixes differ. The order follows the map and is not
                // fixed.
                for ((key, value1) in preferences.all) {
                    var info: DownloadInfo? = null
                    if (key.startsWith(KEY_PREFIX)) {
                        info = findByKey(value1.toString())
                    }
                    if (info != null) {
                        infoList.add(info)
                    }
                }
                return infoList
            }

        fun findByKey(key: String): DownloadInfo? {
            var info = cache[key]
            if (info == null) {
                // A missing or empty marker means there is no record, so null is returned and
                // nothing is cached.
                val value = preferences.getString(KEY_PREFIX + key, "") ?: ""
                info = if (value.isEmpty()) {
                    null
                } else {
                    val created = DownloadInfo(key)
                    cache[key] = created
                    created
                }
            }
            return info
        }

        fun findByFields(
            mealName: String,
            directoryList: List<String>,
            name: String,
            videoId: String
        ): DownloadInfo? {
            // The fourth argument fills the slot that create fills with url, so a lookup matches
            // only when the same value is passed.
            val key = computeKey(mealName, directoryList, name, videoId)
            return findByKey(key)
        }

        fun create(mealName: String, directoryList: List<String>, name: String, url: String, file: String, type: Int): DownloadInfo {
            val key = computeKey(mealName, directoryList, name, url)
            // The marker goes in first, and apply updates the in-memory store at once, so the
            // findByKey below finds it and the !! holds.
            preferences.edit().putString(KEY_PREFIX + key, key).apply()
            val info = DownloadInfo(key)
            info.mealName = mealName
            info.directoryList = ArrayList(directoryList)
            info.name = name
            info.url = url
            info.file = file
            info.type = type
            // Returns the cached instance rather than the local one, so a repeated create with the
            // same fields overwrites the stored fields but keeps the existing object and its
            // state.
            return findByKey(key)!!
        }

        fun setProgress(downloadInfo: DownloadInfo, dlSize: Long, size: Long) {
            downloadInfo.dlSize = dlSize
            downloadInfo.size = size
        }

        fun delete(info: DownloadInfo) {
            // All ten entries go in one edit, so a record is removed as a whole.
            cache.remove(info.key)
            preferences.edit()
                .remove(KEY_PREFIX + info.key)
                .remove(MEAL_NAME_PREFIX + info.key)
                .remove(DIRECTORY_LIST_PREFIX + info.key)
                .remove(URL_PREFIX + info.key)
                .remove(NAME_PREFIX + info.key)
                .remove(FILE_PREFIX + info.key)
                .remove(IMAGE_PREFIX + info.key)
                .remove(DL_SIZE_PREFIX + info.key)
                .remove(SIZE_PREFIX + info.key)
                .remove(TYPE_PREFIX + info.key)
                .apply()
        }

        private fun computeKey(mealName: String, directoryList: List<String>, name: String, videoId: String): String {
            // Fields are joined with no separator between them: mealName a, list [b, c], name d
            // and id e hash the string ab,cde.
            return md5(mealName + directoryList.joinToString(",") + name + videoId)
        }

        const val MODE_SINGLE = 1
        const val MODE_MULTI = 2
        const val KEY_PREFIX = "key_"
        const val MEAL_NAME_PREFIX = "mealName_"
        const val DIRECTORY_LIST_PREFIX = "directoryList_"
        const val URL_PREFIX = "url_"
        const val NAME_PREFIX = "name_"
        const val FILE_PREFIX = "file_"
        const val IMAGE_PREFIX = "image_"
        const val DL_SIZE_PREFIX = "dlSize_"
        const val SIZE_PREFIX = "size_"
        const val TYPE_PREFIX = "type_"
    }

    /**
     * Subclassing captures ArrayList<String> as a runtime type for Gson, since generic arguments
     * are erased.
     */
    class DirectoryListToken : TypeToken<ArrayList<String>>()
}
