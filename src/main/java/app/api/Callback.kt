/*
 * Suspending Retrofit extensions that await the envelope and unwrap its data. A success returns
 * data, an expired login raises BusinessException, and any other code raises ApiException.
 */
package app.api

import retrofit2.Call
import retrofit2.await

suspend fun <T> Call<out BaseData<out T>>.baseData(): BaseData<out T> =
    try {
        await()
    } catch (e: Exception) {
        // Any failure of await, including a non-2xx HTTP response, is rewrapped as
        // NetworkException so transport faults stay apart from business codes.
        throw NetworkException(e.message, e)
    }

/**
 * 从返回的BaseData中拆解出data有效数据，
 * data为[null]时抛出空指针异常
 */
@Suppress("UNCHECKED_CAST")
suspend fun <T> Call<out BaseData<out T>>.data() = (this as Call<out BaseData<in T>>).dataOrNull()!!

/**
 * 从返回的BaseData中可以拆解出data有效数据
 * （没有数据时为[null]）
 */
@Suppress("UNCHECKED_CAST")
suspend fun <T> Call<out BaseData<in T>>.dataOrNull(): T? {
    val baseData = baseData()
    if (baseData.isSuccess) {
        return baseData.data as T?
    }
    // Checked before the generic case so that an expired login raises the BusinessException
    // subclass, which callers can catch separately.
    if (baseData.isLoginExpired) {
        throw BusinessException(baseData.msg)
    }
    throw ApiException(baseData.msg)
}
