/*
 * Gson model of one listed coupon, Serializable for Java serialization, whose state code drives a
 * label and an expiry flag.
 */
package api.coupon.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class CouponItem : Serializable {

    @SerializedName("canUse")
    var canUse: Boolean = false

    @SerializedName("ctype")
    var type = 0
    @SerializedName("dueTime")
    var dueTime: Long = 0
    @SerializedName("couponDetailId")
    var couponDetailId = 0
    @SerializedName("state")
    var state = 0
    @SerializedName("name")
    var name: String = ""
    @SerializedName("valid")
    var valid: String = ""
    @SerializedName("reduce")
    var reduce: String = ""
    @SerializedName("id")
    var id = 0

    /**
     * 3已使用，4已失效，其余去使用
     */
    val stateText: String get() {
        return when (state) {
            3 -> { "已使用" }
            4 -> { "已失效" }
            else -> { "去使用" }
        }
    }

    /**
     * This is computed on each read and has no backing field, so Gson never serializes it. It is
     * true for state 3 or 4, which are exactly the states whose stateText is not "去使用".
     */
    val isExpired: Boolean get() {
        return (state == 3 || state == 4)
    }

}
