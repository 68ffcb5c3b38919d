/*
 * Gson-mapped course category with its parent id and two video counts; name is a val, so only
 * Gson's reflection fills it.
 */
package learn.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class CourseType : Serializable {

    @SerializedName("id")
    var id: Int = 0

    @SerializedName("name")
    val name: String = ""

    @SerializedName("parentId")
    var parentId: Int = 0

    @SerializedName("videoNumber")
    var videoNumber: Int = 0

    @SerializedName("myVideoNumber")
    var myVideoNumber: Int = 0
}
