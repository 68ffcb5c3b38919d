/*
 * Gson-mapped home screen payload of course types, hot courses and live sessions. Each list is
 * read-only and its getter returns a new empty list when Gson stored null or an empty array.
 */
package app.course.model

import com.google.gson.annotations.SerializedName

class CourseHome {
    @SerializedName("courseTypeList")
    private val courseTypeListRaw = arrayListOf<Brand>()
    /**
     * The returned empty list is not stored, so changes to it are lost; there is no setter.
     */
    val courseTypeList: ArrayList<Brand>
        get() = if (this.courseTypeListRaw.isNullOrEmpty()) arrayListOf() else this.courseTypeListRaw

    @SerializedName("hotCourseList")
    private val hotCourseListRaw = arrayListOf<Course>()
    val hotCourseList: ArrayList<Course>
        get() = if (this.hotCourseListRaw.isNullOrEmpty()) arrayListOf() else this.hotCourseListRaw

    @SerializedName("liveList")
    private val liveListRaw = arrayListOf<LiveInfo>()
    val liveList: ArrayList<LiveInfo>
        get() = if (this.liveListRaw.isNullOrEmpty()) arrayListOf() else this.liveListRaw
}
