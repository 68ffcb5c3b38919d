/*
 * Gson fills subjectId and subjectName from their own keys or from "id" and "name", so one class
 * reads both response shapes.
 */
package exercise.bean

import com.google.gson.annotations.SerializedName

class Subject {

    @SerializedName(value = "subjectId", alternate = ["id"])
    var subjectId: Int = 0
    @SerializedName("courseId")
    var courseId: Int = 0
    @SerializedName(value = "subjectName", alternate = ["name"])
    var subjectName: String = ""
    @SerializedName("courseName")
    var courseName: String = ""
}
