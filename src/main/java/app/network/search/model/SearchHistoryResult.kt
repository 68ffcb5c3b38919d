/*
 * Gson model for the history-and-hot keyword response, exposing both keyword lists through getters
 * that never return null.
 */
package app.network.search.model

import com.google.gson.annotations.SerializedName

class SearchHistoryResult {

    @SerializedName("hotList")
    private val hotList = arrayListOf<SearchKeyword>()

    @SerializedName("historyList")
    private val historyList = arrayListOf<SearchKeyword>()

    // Gson反序列化时可能把列表字段写成null
    fun getHistoryList(): ArrayList<SearchKeyword> {
        // An empty list is also replaced with a fresh one, so changes to a returned empty list do
        // not reach this object.
        return if (historyList.isNullOrEmpty()) {
            arrayListOf()
        } else {
            historyList
        }
    }

    fun getHotList(): ArrayList<SearchKeyword> {
        return if (hotList.isNullOrEmpty()) {
            arrayListOf()
        } else {
            hotList
        }
    }
}
