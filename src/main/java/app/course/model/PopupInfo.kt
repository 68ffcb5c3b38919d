/*
 * Gson-mapped popup settings: a show flag, a type code, a related id and an image decrypted on
 * each read.
 */
package app.course.model

import app.common.Constants
import com.google.gson.annotations.SerializedName

class PopupInfo {
    @SerializedName("isPop")
    var isPop = false

    @SerializedName("type")
    var type = 0

    @SerializedName("foreignId")
    var foreignId = 0

    @SerializedName("popImg")
    private var popImgRaw: String = ""
    /**
     * The setter stores its argument unchanged, so the value is passed through decrypt when read
     * back.
     */
    var popImg: String
        get() = Constants.hostStatic.decrypt(popImgRaw)
        set(value) {
            popImgRaw = value
        }
}
