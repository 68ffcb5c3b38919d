/*
 * Gson model holding one course type id, read from courseTypeId.
 */
package app.network.user.model

import com.google.gson.annotations.SerializedName

class CourseType {
    @SerializedName("courseTypeId")
    var courseTypeId: Int = 0
}
