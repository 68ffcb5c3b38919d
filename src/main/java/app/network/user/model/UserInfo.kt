/*
 * Gson model of a user profile. Each read of imageUrl passes the stored value through
 * Constants.getHostStatic().resolveUrl, so callers never see the raw field.
 */
package app.network.user.model

import app.common.Constants
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class UserInfo: Serializable {
    @SerializedName("id")
    var id: Int = 0

    @SerializedName("nickname")
    var nickname: String = ""

    @SerializedName("username")
    var username: String = ""

    @SerializedName("phone")
    var phone: String = ""

    @SerializedName("imageUrl")
    var imageUrl: String = ""
        get() = Constants.getHostStatic().resolveUrl(field)
}
