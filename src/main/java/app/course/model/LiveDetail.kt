/*
 * Gson-mapped live session detail: a nested LiveInfo, recommended courses and a state code that
 * callers compare with the STATE_ constants.
 */
package app.course.model

import com.google.gson.annotations.SerializedName

class LiveDetail {
    @SerializedName("customId")
    val customId = 0L

    /**
     * The only var field, so state can be changed after parsing while the rest stay as Gson filled
     * them.
     */
    @SerializedName("state")
    var state = 0

    @SerializedName("mealId")
    val mealId = 0

    @SerializedName("nickname")
    val nickname = ""

    @SerializedName("value")
    val value = ""

    /**
     * Null or empty JSON gives a new empty list from the getter below.
     */
    @SerializedName("recommentCourseList")
    private val recommentCourseListRaw = arrayListOf<Course>()
    val recommentCourseList: ArrayList<Course>
        get() = if (this.recommentCourseListRaw.isNullOrEmpty()) arrayListOf() else this.recommentCourseListRaw

    @SerializedName("liveInfo")
    val liveInfo = LiveInfo()

    /**
     * Named values for state; this class does not check state against them.
     */
    companion object {
        const val STATE_0 = 0
        const val STATE_1 = 1
        const val STATE_2 = 2
        const val STATE_3 = 3
        const val STATE_4 = 4
    }
}
