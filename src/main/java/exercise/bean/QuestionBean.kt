/*
 * Gson builds a question from JSON, and the question can also be passed between components because
 * it is Serializable. Image strings are stored as received and run through
 * Constants.getHostStatic().decrypt on every read. The answer and userAnswer getters upper-case
 * with the device locale, so comparisons between them follow that locale's rules. The options
 * getter falls back to an empty list.
 */
package exercise.bean

import app.common.Constants
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Locale

class QuestionBean : Serializable {

    @SerializedName("id")
    var id: Int = 0
    @SerializedName("testType")
    var questionType: Int = 0
    @SerializedName("accuracy")
    var accuracy: Float = 0f
    @SerializedName("pastTime")
    var pastTime: Int = 0
    @SerializedName("isRight")
    var isRight: Boolean = false
    @SerializedName("isCollect")
    var isCollect: Boolean = false
    @SerializedName("title")
    var content: String = ""
    /**
     * The field keeps the raw value, so decryption runs again on each access, not once at parse
     * time.
     */
    @SerializedName("titlePic")
    var image: String = ""
        get() = Constants.getHostStatic().decrypt(field)
    //转换为大写
    @SerializedName("answer")
    var answer: String = ""
        get() = field.toUpperCase(Locale.getDefault())
    //转换为大写
    @SerializedName("userAnswer")
    var userAnswer: String = ""
        get() = field.toUpperCase(Locale.getDefault())
    /**
     * A null or empty field yields a new empty list, so additions to it are not stored.
     */
    @SerializedName("optionList")
    var options: ArrayList<Option> = ArrayList()
        get() = if (field.isNullOrEmpty()) ArrayList<Option>() else field
    @SerializedName("analysis")
    var explain: String = ""
    @SerializedName("analysisPic")
    var explainImage: String = ""
        get() = Constants.getHostStatic().decrypt(field)

    /**
     * Gson fills the private fields, and seq, content and image expose them read-only, with image
     * decrypted on each read.
     */
    class Option : Serializable {

        @SerializedName("optionName")
        private val optionName: String = ""
        @SerializedName("optionText")
        private val optionText: String = ""
        @SerializedName("optionImg")
        private val optionImage: String = ""

        val image: String
            get() = Constants.getHostStatic().decrypt(optionImage)

        val seq: String get() {
            return optionName
        }

        val content: String get() {
            return optionText
        }
    }

    /**
     * These values are compared against questionType.
     */
    companion object {

        const val TYPE_SINGLE = 1//单选题
        const val TYPE_MULTIPLE = 2//多选题
        const val TYPE_JUDGE = 3//判断题
    }
}
