/*
 * Gson-mapped ad record whose logo address is run through Constants.hostStatic.decrypt on every
 * read; httpUrl is returned exactly as received.
 */
package app.course.model

import app.common.Constants
import com.google.gson.annotations.SerializedName

class AdInfo {
    @SerializedName("linkCombo")
    var linkCombo = 0

    @SerializedName("second")
    var second = 0

    @SerializedName("logoUrl")
    private var logoUrlRaw: String = ""
    /**
     * The setter stores its argument unchanged, so a value set here is also passed through decrypt
     * when read back.
     */
    var logoUrl: String
        get() = Constants.hostStatic.decrypt(logoUrlRaw)
        set(value) {
            logoUrlRaw = value
        }

    @SerializedName("httpUrl")
    var httpUrl = ""
}
