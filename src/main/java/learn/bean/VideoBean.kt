/*
 * Gson-mapped video entry whose vtype and fileUrl decide between live and on-demand playback.
 */
package learn.bean

import com.google.gson.annotations.SerializedName

class VideoBean {
    @SerializedName("id")
    var id: Int = 0

    @SerializedName("vtype")
    var vtype: Int = 0

    @SerializedName("trySee")
    var trySee: Boolean = false

    @SerializedName("endPoint")
    var endPoint: Int = 0

    @SerializedName("totalTime")
    var totalTime: Int = 0

    @SerializedName("name")
    var name: String = ""

    @SerializedName("startTime")
    var startTime: String = ""

    /**
     * This is a separate JSON key from startTime, and each is filled only if the response carries
     * it.
     */
    @SerializedName("start_time")
    var startTimeRaw: String = ""

    @SerializedName("fileUrl")
    var fileUrl: String = ""

    @SerializedName("timeLength")
    var timeLength: String = ""

    @SerializedName("bannerPic")
    var bannerPic: String = ""

    companion object {
        var TYPE_VOD = 1
        var TYPE_LIVE = 2
        var TYPE_PLAYBACK = 3
    }

    val isLive: Boolean get() {
        return vtype == TYPE_LIVE && fileUrl.isEmpty()
    }

    val isVod: Boolean get() {
        // Never true together with isLive: vtype 2 with a URL is VOD, and vtype 0 with no URL is
        // neither.
        return vtype == TYPE_VOD || vtype == TYPE_PLAYBACK || fileUrl.isNotEmpty()
    }
}
