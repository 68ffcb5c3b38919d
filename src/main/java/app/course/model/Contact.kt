/*
 * Gson-mapped contact phone number and time, both kept as plain strings.
 */
package app.course.model

import com.google.gson.annotations.SerializedName

class Contact {
    @SerializedName("phone")
    var phone = ""

    @SerializedName("time")
    var time = ""
}
