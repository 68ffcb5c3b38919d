package app.order.model

import com.google.gson.annotations.SerializedName

/**
 * What the app needs to start a payment: false [success] means nothing is left to pay (a free
 * course), else payType names the channel and the fields below feed its SDK.
 */
class PayInfoBean {
    @SerializedName("success")
    var success = false
    val isNeedPay get() = success
    val isPayRequired get() = success

    // "wechatpay" or "alipay"
    @SerializedName("payType")
    var payType = ""

    @SerializedName("appId")
    var appId = ""
    @SerializedName("partnerId")
    var partnerId = ""
    @SerializedName("prepayId")
    var prepayId = ""
    @SerializedName("packageValue")
    var packageValue = ""
    @SerializedName("nonceStr")
    var nonceStr = ""
    @SerializedName("timeStamp")
    var timeStamp = ""
    @SerializedName("sign")
    var sign = ""

    // The Alipay order string
    @SerializedName("payInfo")
    var payInfo = ""
    val orderInfo get() = payInfo
    val alipayInfo get() = payInfo
}
