/*
 * Gson-mapped purchased course entry, optionally nesting the last watched video position.
 */
package learn.bean

import app.common.Constants
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class MealBean : Serializable {

    @SerializedName("id")
    var id: Int = 0

    @SerializedName("videoTotal")
    var videoTotal: Int = 0

    @SerializedName("myVideo")
    var myVideo: Int = 0

    /**
     * Stays null when the response omits watchVideo.
     */
    @SerializedName("watchVideo")
    var watchVideo: WatchVideo? = null

    @SerializedName("name")
    var name: String = ""

    @SerializedName("study_time")
    val studyTime: String = ""

    // Stored encrypted, decrypted on read
    @SerializedName("bannerPic")
    var bannerPic: String = ""
        get() {
            // Decrypts on every read while the backing field keeps the encrypted text, so Gson or
            // Java serialization of this object writes the encrypted form.
            return Constants.TextDecryptor.getDecryptor().decrypt(field)
        }

    @SerializedName("orderNo")
    var orderNo: String = ""

    /**
     * Shares its keys with the addVideoRecord form fields, except duration and totalTime.
     */
    class WatchVideo : Serializable {
        @SerializedName("mealId")
        var mealId: Int = 0

        @SerializedName("childOne")
        var childOne: Int = 0

        @SerializedName("childtypeId")
        var childtypeId: Int = 0

        @SerializedName("videoId")
        var videoId: Int = 0

        @SerializedName("endPoint")
        var endPoint: Int = 0

        @SerializedName("videoName")
        var videoName: String = ""
    }
}
