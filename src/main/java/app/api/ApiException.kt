package app.api

/**
 * API请求过程中发生异常的基类
 */
open class ApiException(message: String?, cause: Throwable? = null) : Exception(message, cause)
