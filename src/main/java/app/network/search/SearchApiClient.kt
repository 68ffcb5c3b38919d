/*
 * Singleton SearchApi implementation that builds a Retrofit proxy of the same interface and
 * forwards every call to it unchanged. Callers go through shared and run the returned Call objects
 * themselves. Responses are decoded by GsonHelper's converter, and requests go over the HTTP
 * client from ApiClients.
 */
package app.network.search

import app.api.BaseData
import app.course.model.Course
import app.http.ApiClients
import app.network.search.model.SearchHistoryResult
import app.util.GsonHelper
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

class SearchApiClient private constructor() : SearchApi {
    companion object {
        /**
         * JvmField makes shared a plain static field for Java callers, with no getter.
         */
        @JvmField
        val shared = SearchApiClient()
    }

    /**
     * The base URL only matters for relative paths. Each SearchApi method uses an absolute URL, so
     * requests go to the course host.
     */
    private val api: SearchApi =
        Retrofit.Builder()
            .baseUrl("http://user.backend.example")
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonHelper.converterFactory)
            .client(ApiClients.apiClient)
            .build().create(SearchApi::class.java)

    @POST("http://course.backend.example/searchHistoryAndHot")
    override fun searchHistoryAndHot(): Call<BaseData<SearchHistoryResult>> {
        // Returns a new Call on each invocation, and it runs only when the caller executes or
        // enqueues it.
        return api.searchHistoryAndHot()
    }

    @POST("http://course.backend.example/clearHistory")
    override fun clearHistory(): Call<BaseData<Any>> {
        return api.clearHistory()
    }

    @FormUrlEncoded
    @POST("http://course.backend.example/search")
    override fun search(@Field("word") word: String): Call<BaseData<List<Course>>> {
        return api.search(word)
    }
}
