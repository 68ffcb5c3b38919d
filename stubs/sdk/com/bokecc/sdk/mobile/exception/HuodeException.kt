// Stand-in for the CC video SDK's HuodeException (com.bokecc.sdk.mobile.exception): the error the
// SDK hands to the app's download and play listeners, carrying an ErrorCode.
package com.bokecc.sdk.mobile.exception

class HuodeException(val errorCode: ErrorCode, message: String? = null) : Exception(message)
