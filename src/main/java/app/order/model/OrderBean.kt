/*
 * Models one order as parsed by Gson and passed around through Java serialization. Its integer
 * state drives the unpaid, finished and cancelled flags. Protocol signing also needs both identity
 * fields filled. Two string fields keep their received text and are decrypted through
 * Constants.TextDecryptor on every read.
 */
package app.order.model

import app.common.Constants
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class OrderBean : Serializable {
    companion object {
        /**
         * 未付款
         */
        const val STATE_NOT_PAY = 0

        /**
         * 已完成
         */
        const val STATE_FINISHED = 1

        /**
         * 已取消
         */
        const val STATE_CANCELLED = 2
    }

    @SerializedName("orderNo")
    var orderNo = ""
    @SerializedName("mealId")
    var mealId = 0
    @SerializedName("mealGroupId")
    var mealGroupId = 0
    /**
     * A val, so only Gson's reflective field setting gives it a value. A number other than 0, 1 or
     * 2 leaves all three state flags false.
     */
    @SerializedName("state")
    val state = 0
    @SerializedName("commentState")
    var isCommentState = false

    //<editor-fold desc="读取的字段">

    @SerializedName("mealName")
    val mealName: String = ""

    @SerializedName("mealGroupName")
    val mealGroupName: String = ""

    @SerializedName("totalFee")
    val totalFee: String = ""

    @SerializedName("payedFee")
    val payedFee: String = ""

    @SerializedName("address")
    val address: String = ""

    @SerializedName("nickname")
    val nickname: String = ""

    @SerializedName("phone")
    val phone: String = ""

    @SerializedName("logisticsNo")
    val logisticsNo: String = ""

    @SerializedName("create_time")
    val createTime: String = ""

    @SerializedName("pay_time")
    val payTime: String = ""

    @SerializedName("sendBookName")
    val sendBookName: String = ""

    /**
     * The backing field keeps the raw JSON text, and the getter decrypts it anew on each access.
     */
    @SerializedName("bannerRootPic")
    var bannerRootPic: String = ""
        get() = Constants.TextDecryptor.decrypt(field)

    @SerializedName("courseTypeName")
    val courseTypeName: String = ""

    @SerializedName("protocolFile")
    var protocolFile: String = ""
        get() = Constants.TextDecryptor.decrypt(field)

    @SerializedName("idnumber")
    var idNumber: String = ""

    @SerializedName("idusername")
    var idUsername: String = ""

    //</editor-fold>

    val isNotPay: Boolean get() = state == STATE_NOT_PAY

    val isFinish: Boolean get() = state == STATE_FINISHED

    val isCancel: Boolean get() = state == STATE_CANCELLED

    /**
     * State 1 with both identity strings non-empty gives true. State 1 with an empty idnumber
     * gives false.
     */
    val isSignProtocol: Boolean get() = isFinish //是否签署过协议
            && idNumber.isNotEmpty()
            && idUsername.isNotEmpty()

}
