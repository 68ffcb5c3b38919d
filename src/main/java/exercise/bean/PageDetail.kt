package exercise.bean

import com.google.gson.annotations.SerializedName

class PageDetail {
    /**
     * A null or empty list is returned as a new empty list, so items added to it are lost.
     */
    @SerializedName("list")
    var list: ArrayList<MistakeTask> = ArrayList()
        get() = if (field.isNullOrEmpty()) ArrayList() else field

    @SerializedName("userPage")
    var userPage: UserPage = UserPage()

    class UserPage {

        @SerializedName("isRight")
        var rightCount: Int = 0
        @SerializedName("isError")
        var errorCount: Int = 0
        @SerializedName("ranking")
        var ranking: Int = 0
        @SerializedName("upRank")
        var upRank: Int = 0
        @SerializedName("score")
        var score: Int = 0
        // Must stay "pattren" to match the JSON key, or pattern stays 0.
        @SerializedName("pattren")
        var pattern: Int = 0
        @SerializedName("submitTime")
        var submitTime: String = ""
        @SerializedName("useTime")
        var useTime: String = ""
    }
}
