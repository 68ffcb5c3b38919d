/*
 * Gson-mapped live session summary with teacher list, timing strings and a client token.
 */
package app.course.model

import com.google.gson.annotations.SerializedName

class LiveInfo {
    @SerializedName("id")
    var id = 0

    @SerializedName("appointmentNum")
    var appointmentNum = 0

    @SerializedName("is_public")
    var isPublic = false

    @SerializedName("state")
    var state = 0

    /**
     * True only when startTime equals this literal exactly; the numeric state field is not
     * consulted.
     */
    fun isLiving() = startTime == "直播中"

    @SerializedName("name")
    var name = ""

    @SerializedName("startTime")
    var startTime = ""

    /**
     * Filled from the separate JSON key "start_time", independent of startTime above.
     */
    @SerializedName("start_time")
    var startTimeRaw = ""

    @SerializedName("number")
    var number = ""

    @SerializedName("teacherList")
    private var teacherListRaw = arrayListOf<TeacherProfile>()
    /**
     * Null or empty stored list yields a new empty list, so edits to that result are not kept.
     */
    var teacherList: ArrayList<TeacherProfile>
        get() = if (this.teacherListRaw.isNullOrEmpty()) arrayListOf() else this.teacherListRaw
        set(value) {
            this.teacherListRaw = value
        }

    @SerializedName("studentClientToken")
    var studentClientToken = ""

    @SerializedName("fileUrl")
    var fileUrl = ""
}
