package app.api

import retrofit2.Call
import retrofit2.await

suspend fun <T> Call<BaseData<T>>.baseData(): BaseData<T> =
    try {
        await()
    } catch (e: Exception) {
        // Every failure of await, HTTP error status included, becomes NetworkException, which is
        // not an ApiException.
        throw NetworkException(e.message, e)
    }

/**
 * 从返回的BaseData中拆解出data有效数据，
 * data为[null]时抛出空指针异常
 */
suspend fun <T> Call<BaseData<T>>.data() = dataOrNull()!!

/**
 * 从返回的BaseData中可以拆解出data有效数据
 * （没有数据时为[null]）
 */
suspend fun <T> Call<BaseData<T>>.dataOrNull(): T? {
    val baseData = baseData()
    if (baseData.isSuccess) {
        return baseData.data
    }
    // BusinessException extends ApiException.
    if (baseData.isLoginExpired) {
        throw BusinessException(baseData.msg)
    }
    throw ApiException(baseData.msg)
}
