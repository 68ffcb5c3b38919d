/*
 * Exposes version code and name as read-only Context properties, and each read queries the package
 * manager again.
 */
package app.android.meta

import android.content.Context

val Context.versionCode: Long
    get() = VersionInfo.getVersionCode(this)

val Context.versionName: String
    get() = VersionInfo.getVersionName(this)
