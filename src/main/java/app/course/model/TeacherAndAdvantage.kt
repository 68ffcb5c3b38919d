/*
 * Gson-mapped teacher team and course advantages. Both list getters swap a null or empty list for
 * a fresh, unstored empty list. The image and logo getters decrypt their stored value on each
 * read.
 */
package app.course.model

import app.common.Constants
import com.google.gson.annotations.SerializedName

/**
 * 老师团队和课程优势
 */
class TeacherAndAdvantage {

    @SerializedName("teacherList")
    var teacherList = ArrayList<Teacher>()
        get() = if (field.isNullOrEmpty()) arrayListOf() else field

    @SerializedName("advantageList")
    var advantageList = ArrayList<Advantage>()
        get() = if (field.isNullOrEmpty()) arrayListOf() else field


    /**
     * Separate from TeacherProfile, this maps the username, imageUrl and mark keys directly.
     */
    class Teacher {

        @SerializedName("username")
        var username = ""

        @SerializedName("imageUrl")
        var imageUrl = ""
            get() = Constants.hostStatic.decrypt(field)

        @SerializedName("mark")
        var mark = ""
    }


    class Advantage {

        @SerializedName("name")
        var name = ""

        @SerializedName("info")
        var info = ""

        @SerializedName("logo")
        var logo = ""
            get() = Constants.hostStatic.decrypt(field)
    }
}
