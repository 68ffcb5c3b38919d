package com.solrarel

import android.content.Context

/**
 * App settings, one stored value each: the chosen course type (id and name), playing and
 * downloading on mobile data, continuous play, and autoplay on mobile data.
 */
object AppNetwork {

    private val prefs get() = App.context.getSharedPreferences("app_network", Context.MODE_PRIVATE)

    fun getTypeId(): Int = prefs.getInt("typeId", 0)

    fun setTypeId(id: Int) = prefs.edit().putInt("typeId", id).apply()

    fun getTypeName(): String = prefs.getString("typeName", "") ?: ""

    fun setTypeName(name: String) = prefs.edit().putString("typeName", name).apply()

    fun isMobileNetworkPlayOrDownload() = prefs.getBoolean("mobilePlayOrDownload", false)

    fun setMobileNetworkPlayOrDownload(enabled: Boolean) = prefs.edit().putBoolean("mobilePlayOrDownload", enabled).apply()

    fun isEpisodic() = prefs.getBoolean("episodic", true)

    fun setEpisodic(enabled: Boolean) = prefs.edit().putBoolean("episodic", enabled).apply()

    fun isMobileNetworkAutoPlay() = prefs.getBoolean("mobileAutoPlay", false)

    fun setMobileNetworkAutoPlay(enabled: Boolean) = prefs.edit().putBoolean("mobileAutoPlay", enabled).apply()
}
