package app.order.model

/**
 * The payment channel, sent to the server as [value].
 */
enum class PayType(val value: String) {
    wx("wechatpay"),
    zfb("alipay")
}
