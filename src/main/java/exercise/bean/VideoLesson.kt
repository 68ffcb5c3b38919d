/*
 * Holds a Gson-mapped video lesson; each read of teacherPicture passes the stored value through
 * Constants.hostStatic.decrypt.
 */
package exercise.bean

import app.common.Constants
import com.google.gson.annotations.SerializedName

class VideoLesson {

    @SerializedName("id")
    var videoId = 0

    @SerializedName("watchNum")
    var watchCount = 0

    @SerializedName("name")
    var videoName = ""

    @SerializedName("teacherName")
    var teacherName = ""

    /**
     * Here duration is a String, unlike TestPaper's Long duration.
     */
    @SerializedName("duration")
    var duration = ""

    // stored as received, converted on read
    @SerializedName("teacherPictrue")
    var teacherPicture = ""
        get() = Constants.hostStatic.decrypt(field)
}
