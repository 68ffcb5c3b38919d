/*
 * Gson model for a single search keyword, read from the keyWord field and left empty when the JSON
 * omits it.
 */
package app.network.search.model

import com.google.gson.annotations.SerializedName

class SearchKeyword {

    @SerializedName("keyWord")
    val keyWord = ""
}
