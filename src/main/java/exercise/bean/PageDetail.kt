/*
 * Gson maps a JSON response into a list of questions and a nested summary of one user's results.
 * The list getter never hands back null, so callers can read questionList without a null check.
 */
package exercise.bean

import com.google.gson.annotations.SerializedName

class PageDetail {
    /**
     * When the stored list is null or empty, the getter returns a new empty list each time, so
     * items added to that list are not kept.
     */
    @SerializedName("list")
    var questionList: ArrayList<QuestionBean> = ArrayList()
        get() = if (field.isNullOrEmpty()) ArrayList() else field

    @SerializedName("userPage")
    var result: UserPage = UserPage()

    class UserPage {

        @SerializedName("isRight")
        var rightNum: Int = 0
        @SerializedName("isError")
        var wrongNum: Int = 0
        @SerializedName("ranking")
        var ranking: Int = 0
        @SerializedName("upRank")
        var rankingChange: Int = 0
        @SerializedName("score")
        var score: Int = 0
        // Must stay "pattren" to match the JSON key, or type stays 0.
        @SerializedName("pattren")
        var type: Int = 0
        @SerializedName("submitTime")
        var submitTime: String = ""
        @SerializedName("useTime")
        var answerTime: String = ""
    }
}
