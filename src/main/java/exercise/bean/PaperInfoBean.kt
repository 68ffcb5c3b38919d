/*
 * Gson model for one paper in a list. Each property is filled from the JSON key of the same name
 * and keeps its default when that key is absent.
 */
package exercise.bean

import com.google.gson.annotations.SerializedName

/**
 * 试卷信息：type 1 历年真题，2 模拟题
 */
class PaperInfoBean {
    @SerializedName("id")
    var id = 0
    @SerializedName("title")
    var title = ""
    @SerializedName("complexity")
    var complexity = 0f
    @SerializedName("year")
    var year = ""
    @SerializedName("type")
    var type = 0
    @SerializedName("minutes")
    var minutes = 0
    @SerializedName("totalScore")
    var totalScore = 0
    @SerializedName("hasPermission")
    var hasPermission = false
    @SerializedName("isTrainFinish")
    var isTrainFinish = false
    @SerializedName("isExamFinish")
    var isExamFinish = false
}
