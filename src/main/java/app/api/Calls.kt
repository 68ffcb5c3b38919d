package app.api

import retrofit2.Call

// The function forms of Callback.kt's helpers.

suspend fun <T> data(call: Call<out BaseData<out T>>): T = call.data()

suspend fun <T> dataOrNull(call: Call<out BaseData<in T>>): T? = call.dataOrNull()
