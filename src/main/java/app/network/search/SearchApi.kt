/*
 * Retrofit interface for the course search backend: fetching history and hot keywords, clearing
 * history, and searching courses by a word. Each method has an absolute URL, which Retrofit uses
 * in place of the base URL.
 */
package app.network.search

import app.api.BaseData
import app.course.model.Course
import app.network.search.model.SearchHistoryResult
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface SearchApi {

    @POST("http://course.backend.example/searchHistoryAndHot")
    fun searchHistoryAndHot(): Call<BaseData<SearchHistoryResult>>

    @POST("http://course.backend.example/clearHistory")
    fun clearHistory(): Call<BaseData<Any>>

    /**
     * FormUrlEncoded sends word as a form field in the POST body.
     */
    @FormUrlEncoded
    @POST("http://course.backend.example/search")
    fun search(
        @Field("word") word: String
    ): Call<BaseData<List<Course>>>
}
