package app.http

import com.solrarel.App
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import java.util.Locale

/**
 * Holds the app's one OkHttp client: the server setting, [ApiInterceptor], [LogInterceptor] and
 * the cookies kept by [CookieStore].
 */
object ApiClients {

    /**
     * The server setting: when this system property holds a URL such as "http://127.0.0.1:8765",
     * each request's scheme, host and port are replaced by it; path and query are kept.
     */
    const val SERVER_PROPERTY = "solrarel.server"

    val userAgent: String get() = System.getProperty("http.agent") ?: "Android"

    val acceptLanguage: String get() = Locale.getDefault().toLanguageTag()

    private val serverInterceptor = Interceptor { chain ->
        val request = chain.request()
        val server = System.getProperty(SERVER_PROPERTY)?.let { HttpUrl.parse(it) }
        chain.proceed(
            if (server == null) request
            else request.newBuilder().url(
                request.url().newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build()
            ).build()
        )
    }

    val apiClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(serverInterceptor)
            .addInterceptor(ApiInterceptor())
            .addInterceptor(LogInterceptor())
            .cookieJar(CookieStore(App.context))
            .build()
    }
}
