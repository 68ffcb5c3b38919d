/*
 * Gson-mapped banner whose logo and link are both kept as received and passed through
 * Constants.hostStatic.decrypt each time they are read.
 */
package app.course.model

import app.common.Constants
import com.google.gson.annotations.SerializedName

class Banner {
    @SerializedName("linkCombo")
    var linkCombo = 0

    @SerializedName("logoUrl")
    private var logoUrlRaw: String = ""
    var logoUrl: String
        get() = Constants.hostStatic.decrypt(logoUrlRaw)
        set(value) {
            logoUrlRaw = value
        }

    @SerializedName("httpUrl")
    private var httpUrlRaw: String = ""
    /**
     * Unlike AdInfo.httpUrl, this link is decrypted on read, and the setter keeps its argument
     * unchanged, so callers set the stored form.
     */
    var httpUrl: String
        get() = Constants.hostStatic.decrypt(httpUrlRaw)
        set(value) {
            httpUrlRaw = value
        }
}
