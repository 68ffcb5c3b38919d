/*
 * Looks up a value by key in the application's manifest meta-data bundle and returns it as a
 * string.
 */
package app.android.meta

import android.content.Context
import android.content.pm.PackageManager

/**
 * 用于读取AndroidManifest.xml中，meta-data属性的值
 */

object MetaDataReader {

    fun getMetaData(context: Context, key: String): String {
        return try {
            val applicationInfo = context.packageManager.getApplicationInfo(
                context.packageName, PackageManager.GET_META_DATA
            )
            // A missing key gives null from the bundle, and toString on null yields the text
            // "null", not an empty string.
            applicationInfo.metaData.get(key).toString()
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

}
