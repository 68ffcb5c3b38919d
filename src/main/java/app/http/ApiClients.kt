package app.http

/**
 * Other name of [RetrofitFactory]'s shared client.
 */
object ApiClients {
    val apiClient get() = RetrofitFactory.apiClient

    fun client() = RetrofitFactory.apiClient

    fun httpClient() = RetrofitFactory.apiClient
}
