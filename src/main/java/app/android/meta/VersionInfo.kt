/*
 * Reads the app's own version code and version name from its package info, always querying through
 * the application context.
 */
package app.android.meta

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat

/**
 * 用于读取应用的版本信息（versionCode / versionName）
 */
object VersionInfo {

    fun getVersionCode(context: Context): Long {
        context.applicationContext.let {
            // PackageInfoCompat returns the long version code, which includes the major part on
            // platforms that support one.
            return PackageInfoCompat.getLongVersionCode(it.packageManager.getPackageInfo(it.packageName, 0))
        }
    }

    fun getVersionName(context: Context): String {
        context.applicationContext.let {
            // versionName is null when the manifest sets none, and that case becomes an empty
            // string.
            return it.packageManager.getPackageInfo(it.packageName, 0).versionName ?: ""
        }
    }
}
