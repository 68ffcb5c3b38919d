/*
 * Gson-mapped course brand whose logo getter runs the stored value through hostStatic.decrypt on
 * every read.
 */
package app.course.model

import app.common.Constants
import com.google.gson.annotations.SerializedName

/**
 * 课程品牌
 */
class Brand {

    @SerializedName("id")
    var id = 0

    @SerializedName("logo")
    var logo = ""
        get() = Constants.hostStatic.decrypt(field)

    @SerializedName("name")
    var name = ""
}
