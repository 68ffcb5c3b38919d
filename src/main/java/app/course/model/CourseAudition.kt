/*
 * Gson-mapped audition course holding its videos in a nested Video type. The video list getter
 * falls back to a fresh empty list when Gson leaves it null or empty.
 */
package app.course.model

import com.google.gson.annotations.SerializedName

class CourseAudition {
    @SerializedName("id")
    var id = 0

    @SerializedName("name")
    var name = ""

    @SerializedName("courseResourceList")
    private var courseResourceListRaw = arrayListOf<Video>()
    /**
     * A fresh list is returned in the empty case, so adding to it does not change this object.
     */
    var courseResourceList: ArrayList<Video>
        get() = if (this.courseResourceListRaw.isNullOrEmpty()) arrayListOf() else this.courseResourceListRaw
        set(value) {
            this.courseResourceListRaw = value
        }

    /**
     * Video fields, including bannerPic and fileUrl, are used exactly as received, with no decrypt
     * step.
     */
    class Video {
        @SerializedName("id")
        var id = 0

        @SerializedName("name")
        var name = ""

        @SerializedName("fileUrl")
        var fileUrl = ""

        @SerializedName("timeLength")
        var timeLength = ""

        @SerializedName("bannerPic")
        var bannerPic = ""
    }
}
