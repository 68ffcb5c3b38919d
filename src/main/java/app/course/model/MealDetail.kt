/*
 * Gson-mapped package detail, split into course info, price groups and services, plus a collect
 * flag. Every class here implements Serializable, and so does TeacherProfile, so the whole object
 * graph can be Java-serialized. List getters replace a null or empty list with a new empty one.
 * Picture and file getters pass the stored value through hostStatic.decrypt on each read, so Gson
 * and the setters keep the raw form.
 */
package app.course.model

import app.common.Constants
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 套餐详情
 */
class MealDetail : Serializable {

    @SerializedName("isCollect")
    var isCollect = false // 是否已收藏

    @SerializedName("courseInfo")
    val info = Info()

    /**
     * The fallback list is not stored, so items added to it are dropped.
     */
    @SerializedName("groupList")
    val groupList = ArrayList<Group>()
        get() = if (field.isNullOrEmpty()) ArrayList<Group>() else field

    @SerializedName("serviceList")
    var serviceList = ArrayList<Service>()
        get() = if (field.isNullOrEmpty()) ArrayList<Service>() else field


    class Info : Serializable {

        @SerializedName("id")
        var id = 0

        @SerializedName("name")
        var name = ""

        @SerializedName("bannerPic")
        var bannerPic = ""
            get() = Constants.hostStatic.decrypt(field)

        @SerializedName("bannerRootPic")
        var bannerRootPic = ""
            get() = Constants.hostStatic.decrypt(field)

        /**
         * Each read builds a new list of decrypted entries, so edits to the result never reach the
         * stored list.
         */
        @SerializedName("descPicList")
        var descPicList = ArrayList<String>()
            get() = if (field.isNullOrEmpty()) ArrayList() else ArrayList(field.map { Constants.hostStatic.decrypt(it) })

        @SerializedName("sendBookName")
        var sendBookName = ""

        @SerializedName("courseTypeName")
        var courseTypeName = ""

        @SerializedName("customerPhone")
        var customerPhone = ""

        @SerializedName("teacherList")
        var teacherList = ArrayList<TeacherProfile>()
            get() = if (field.isNullOrEmpty()) ArrayList() else field

        @SerializedName("protocolFile")
        var protocolFile = ""
            get() = Constants.hostStatic.decrypt(field)

        @SerializedName("coursePicList")
        var coursePicList = ArrayList<String>()
            get() = if (field.isNullOrEmpty()) ArrayList() else ArrayList(field.map { Constants.hostStatic.decrypt(it) })

        @SerializedName("end_time")
        var endTime = ""

        @SerializedName("remark")
        var remark = ""

        @SerializedName("times")
        var times = ""
    }


    /**
     * One service entry of the package, holding only a name and a description.
     */
    class Service : Serializable {

        @SerializedName("id")
        var id = 0

        @SerializedName("name")
        val name = ""

        @SerializedName("desc")
        val desc = ""
    }


    class Group : Serializable {

        @SerializedName("id")
        var id = 0

        @SerializedName("name")
        var name = ""

        @SerializedName("currentFee")
        var currentFee = ""

        /**
         * The JSON key totleFee maps here, and fees stay as strings.
         */
        @SerializedName("totleFee")
        var totalFee = ""
    }
}
