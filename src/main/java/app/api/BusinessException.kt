package app.api

/**
 * 返回业务数据的过程中发生异常
 */
class BusinessException(message: String?, cause: Throwable? = null) : ApiException(message, cause)
