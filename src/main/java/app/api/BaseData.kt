/*
 * Gson-mapped response envelope: code decides the outcome, with 10000 meaning success and 10002
 * meaning login expired, and msg carrying the server's message.
 */
package app.api

import com.google.gson.annotations.SerializedName

data class BaseData<T>(
    @SerializedName("code")
    var code: Int = 0,
    @SerializedName("data")
    var data: T? = null,
    @SerializedName("message")
    var msg: String = ""
) {
    val isLoginExpired: Boolean
        get() = code == 10002;

    val isSuccess: Boolean
        @JvmName("isSuccess")
        get() = code == 10000;
}
