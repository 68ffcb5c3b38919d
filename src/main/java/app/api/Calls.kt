package app.api

import retrofit2.Call

// The function forms of Callback.kt's helpers, and the other names callers give them.

suspend fun <T> data(call: Call<out BaseData<out T>>): T = call.data()

suspend fun <T> dataOrNull(call: Call<out BaseData<in T>>): T? = call.dataOrNull()

suspend fun <T> await(call: Call<out BaseData<out T>>): T = call.data()

suspend fun <T> awaitResult(call: Call<out BaseData<out T>>): T = call.data()

suspend fun <T> request(call: Call<out BaseData<out T>>): T = call.data()

suspend fun <T> Call<out BaseData<out T>>.requireData(): T = data()

// Throws only when the call fails; a success without data gives null.
suspend fun <T> Call<out BaseData<in T>>.getDataOrThrow(): T? = dataOrNull()

@JvmName("awaitData")
suspend fun <T> Call<out BaseData<out T>>.await(): T = data()
