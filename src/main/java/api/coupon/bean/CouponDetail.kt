/*
 * Gson model of a coupon's detail, with its banner image and the meal groups it applies to, each
 * flagged as required or not.
 */
package api.coupon.bean

import app.common.Constants
import com.google.gson.annotations.SerializedName

class CouponDetail {

    @SerializedName("chooesNum")
    var chooseNum: Int = 0
    /**
     * Gson writes the field directly, so the raw value is stored and then passed through
     * Constants.hostStatic.decrypt on each read.
     */
    @SerializedName("bannerPic")
    var bannerPicUrl: String = ""
        get() = Constants.hostStatic.decrypt(field)
    @SerializedName("name")
    var name: String = ""
    @SerializedName("remark")
    var remark: String = ""

    @SerializedName("mealGroupList")
    var mealGroupList: ArrayList<MealGroup> = arrayListOf()

    class MealGroup {

        @SerializedName("ismust")
        var isMust: Boolean = false
        @SerializedName("name")
        var name: String = ""
        @SerializedName("id")
        var id: Int = 0

    }

}
