/*
 * Gson-mapped course record whose teacher list never reads as null and whose two banner images are
 * decrypted through Constants.hostStatic on each read.
 */
package app.course.model

import app.common.Constants
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Serializable so a Course can be passed through Java serialization.
 */
class Course : Serializable {
    @SerializedName("id")
    var id = 0

    @SerializedName("payTimes")
    var payTimes = 0

    @SerializedName("isAudition")
    var isAudition = false

    @SerializedName("name")
    var name = ""

    /**
     * Fees arrive and stay as strings; nothing here parses them as numbers.
     */
    @SerializedName("totalFee")
    var totalFee = ""

    @SerializedName("currentFee")
    var currentFee = ""

    @SerializedName("courseTypeName")
    var courseTypeName = ""

    /**
     * Gson can store null here despite the non-null type, so the getter below checks
     * isNullOrEmpty.
     */
    @SerializedName("teacherList")
    private var teacherListRaw = arrayListOf<TeacherProfile>()
    /**
     * When the stored list is null or empty a new empty list is returned, so items added to that
     * returned list are not kept; set a list through the setter instead.
     */
    var teacherList: ArrayList<TeacherProfile>
        get() = if (this.teacherListRaw.isNullOrEmpty()) arrayListOf() else this.teacherListRaw
        set(value) {
            this.teacherListRaw = value
        }

    @SerializedName("bannerPic")
    private var bannerPicRaw: String = ""
    var bannerPic: String
        get() = Constants.hostStatic.decrypt(bannerPicRaw)
        set(value) {
            bannerPicRaw = value
        }

    /**
     * Same decrypt-on-read rule as bannerPic: the setter keeps the stored form and the getter
     * decrypts it.
     */
    @SerializedName("bannerRootPic")
    private var bannerRootPicRaw: String = ""
    var bannerRootPic: String
        get() = Constants.hostStatic.decrypt(bannerRootPicRaw)
        set(value) {
            bannerRootPicRaw = value
        }

    @SerializedName("remark")
    var remark = ""

    @SerializedName("times")
    var times = ""

    @SerializedName("end_time")
    var endTime = ""
}
