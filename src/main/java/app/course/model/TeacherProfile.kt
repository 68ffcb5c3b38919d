/*
 * Serializable teacher avatar, name and introduction used within package info.
 */
package app.course.model

import app.common.Constants
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 套餐的老师头像、姓名和介绍
 */
class TeacherProfile : Serializable {

    /**
     * Gson fills this from teacherIcon or imageUrl, and each read decrypts the stored value.
     */
    @SerializedName(value = "teacherIcon", alternate = ["imageUrl"])
    var teacherIcon = ""
        get() = Constants.hostStatic.decrypt(field)

    @SerializedName(value = "teacherName", alternate = ["nickname"])
    var teacherName = ""

    /** 教师介绍 */
    @SerializedName(value = "teacherMark", alternate = ["teacherDesc"])
    var teacherMark = ""
}
