package exercise.bean

import com.google.gson.annotations.SerializedName

class TestType {
    /**
     * The JSON key "id" fills id; it stays 0 when absent.
     */
    @SerializedName("id")
    var id: Int = 0
    @SerializedName("name")
    var name: String = ""
}
