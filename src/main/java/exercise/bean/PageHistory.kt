/*
 * Holds a Gson-mapped past-paper record as returned by getPageRecords, including its score,
 * pattern and isRight/isError values.
 */
package exercise.bean

import com.google.gson.annotations.SerializedName

class PageHistory {

    @SerializedName("id")
    var id = 0

    @SerializedName("isRight")
    var right = 0

    @SerializedName("isError")
    var error = 0

    @SerializedName("pageType")
    var pageType = 0

    @SerializedName("pattren")
    var pattern = 0

    @SerializedName("score")
    var score = 0

    /**
     * Declared val, so only Gson sets these fields, during parsing.
     */
    @SerializedName("pageName")
    val pageName = ""

    @SerializedName("createTime")
    val createTime = ""

    companion object {

        var typeOne = 1
        var typeTwo = 2
        var typeThree = 3

        var PATTERN_TRAIN = 1
        var PATTERN_EXAM = 2
    }
}
