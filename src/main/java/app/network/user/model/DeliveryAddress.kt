/*
 * Gson model of one delivery address. Each field keeps its 0, false or empty default when the JSON
 * omits it. isDefault is read as a Boolean, while the add and modify requests send it as 1 or 0.
 */
package app.network.user.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class DeliveryAddress: Serializable {
    @SerializedName("id")
    var id: Int = 0
    @SerializedName("isDefault")
    var isDefault: Boolean = false
    @SerializedName("nickname")
    var nickname: String = ""
    @SerializedName("phone")
    var phone: String = ""
    @SerializedName("address")
    var address: String = ""

    @SerializedName("province")
    var province: String = ""
    @SerializedName("city")
    var city: String = ""
    @SerializedName("area")
    var area: String = ""
}
