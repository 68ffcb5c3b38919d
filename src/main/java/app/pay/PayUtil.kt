/*
 * Starts WeChat Pay or Alipay payments and reports the outcome through one shared LiveEvent. The
 * WeChat path checks that the client is supported and then sends a PayReq; its outcome reaches
 * callback only when other code calls success() or fail(). The Alipay path runs payV2 on a new
 * thread and posts the result back to the main looper, where a resultStatus of 9000 counts as
 * success.
 */
package app.pay

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import app.toast.showToast
import com.alipay.sdk.app.PayTask
import app.common.LiveEvent
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

object PayUtil {
    /**
     * Both payment paths report here: true on success, false otherwise.
     */
    val callback = LiveEvent<Boolean>()

    fun fail() {
        callback.value = false
    }

    fun success() {
        callback.value = true
    }

    private fun isWXApiSupported(context: Context, api: IWXAPI): Boolean {
        // Minimum WeChat client API level required
        val supported = api.wxAppSupportAPI >= 570425345
        if (!supported) {
            context.showToast("没有安装微信客户端或者微信版本过低")
        }
        return supported
    }

    fun createWXApi(context: Context): IWXAPI {
        return WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", false)
    }

    fun checkWX(context: Context): Boolean {
        return isWXApiSupported(context, createWXApi(context))
    }

    fun wx(
        activity: Activity,
        appId: String,
        partnerId: String,
        prepayId: String,
        packageValue: String,
        nonceStr: String,
        timeStamp: String,
        sign: String
    ) {
        val api = createWXApi(activity)
        // If the client is unsupported, isWXApiSupported has already shown a toast and no request
        // is sent, so callback receives no value.
        if (isWXApiSupported(activity, api)) {
            val payReq = PayReq()
            payReq.appId = appId
            payReq.partnerId = partnerId
            payReq.prepayId = prepayId
            payReq.packageValue = packageValue
            payReq.nonceStr = nonceStr
            payReq.timeStamp = timeStamp
            payReq.sign = sign
            payReq.extData = ""
            api.sendReq(payReq)
        }
    }

    fun zfb(activity: Activity, orderInfo: String) {
        val alipay = AliPayTask(activity, orderInfo)
        // payV2 blocks until the Alipay flow finishes, so it runs off the main thread.
        Thread(alipay).start()
    }

    class AliPayTask(private val activity: Activity, private val orderInfo: String) : Runnable {

        override fun run() {
            val alipay = PayTask(activity)
            val result = alipay.payV2(orderInfo, true)
            // Posting to the main looper makes success() and fail() assign callback.value on the
            // UI thread.
            Handler(Looper.getMainLooper()).post(PayResultNotifier(result))
        }

        class PayResultNotifier(private val map: Map<String, String>) : Runnable {
            override fun run() {
                // Any other status, including a missing key, is reported as failure.
                if (map["resultStatus"] == "9000") {
                    success()
                } else {
                    fail()
                }
            }
        }
    }
}
