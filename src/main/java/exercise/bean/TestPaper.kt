/*
 * Holds the Serializable paper returned by the start calls: its ids, its timing and its question
 * list.
 */
package exercise.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class TestPaper: Serializable {

    @SerializedName("testPageId")
    var testPageId = 0

    @SerializedName("userTestPageId")
    var userTestPageId = 0

    @SerializedName("duration")
    var duration = 0L

    @SerializedName("remainTime")
    var remainTime = 0L

    /**
     * Gson fills this from whichever of the three keys is present. The public getter turns a null
     * or empty list into a new empty list.
     */
    @SerializedName(value = "testQuestionList", alternate = ["list", "TestQuestionList"])
    private val testQuestionListRaw = ArrayList<QuestionBean>()
    val testQuestionList: ArrayList<QuestionBean>
        get() = if (testQuestionListRaw.isNullOrEmpty()) arrayListOf() else testQuestionListRaw
}
