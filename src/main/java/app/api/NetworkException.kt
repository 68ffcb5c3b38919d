package app.api

/**
 * 网络请求异常
 */
open class NetworkException(message: String?, cause: Throwable? = null) : Exception(message, cause)
