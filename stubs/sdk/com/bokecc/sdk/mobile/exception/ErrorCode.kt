// Stand-in for the CC video SDK's error code enum (com.bokecc.sdk.mobile.exception), written from
// its callers: app.common.ErrorMessages reads `name` and `Value()`. Only the codes that the other
// stand-ins report are here; the numbers are the ones ErrorMessages describes.
package com.bokecc.sdk.mobile.exception

enum class ErrorCode(private val value: Int) {
    /** No play source: an empty video id (ErrorMessages 101). */
    NO_PLAY_SOURCE(101),

    /** The download data could not be requested (ErrorMessages 205). */
    DOWNLOAD_REQUEST_FAILED(205);

    fun Value(): Int = value
}
