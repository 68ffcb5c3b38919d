/*
 * Gson-mapped id and name pair.
 */
package app.course.model

import com.google.gson.annotations.SerializedName

class NamedItem {
    @SerializedName("id")
    var id = 0

    @SerializedName("name")
    var name = ""
}
