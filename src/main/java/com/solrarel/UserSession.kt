/*
 * Stores the login token, phone and user id in one private preferences file, read afresh on each
 * call; clear wipes all three together.
 */
package com.solrarel

import android.content.Context

/**
 * The login session, kept in SharedPreferences. An empty token means logged out.
 */
object UserSession {

    private val prefs get() = App.context.getSharedPreferences("user_session", Context.MODE_PRIVATE)

    fun getToken(): String = prefs.getString("token", "") ?: ""

    fun saveToken(token: String) = prefs.edit().putString("token", token).apply()

    /**
     * Only the token decides login, so a saved phone or user id without a token still reads as
     * logged out.
     */
    fun isLogin() = getToken().isNotEmpty()

    val phone: String get() = prefs.getString("phone", "") ?: ""

    fun savePhone(phone: String) = prefs.edit().putString("phone", phone).apply()

    fun getUserId(): Int = prefs.getInt("userId", 0)

    fun saveUserId(id: Int) = prefs.edit().putInt("userId", id).apply()

    fun clear() = prefs.edit().clear().apply()
}
