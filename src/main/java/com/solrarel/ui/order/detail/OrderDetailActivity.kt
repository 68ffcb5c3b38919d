/*
 * Shows one order fetched by its order number and lets the user pay, cancel, copy the order or
 * logistics number, open the meal detail or main screen, and view or sign the protocol. loadData
 * stores the fetched OrderBean in orderBean and then fills every section and sets visibility from
 * the order state. The click handlers read the views or orderBean that loadData filled. For a
 * finished order with no signed protocol, loadData fills protocolDialog and shows it, and agreeing
 * reloads the page. The discount shown is totalFee minus payedFee cut down to two decimals, so
 * 199.999 and 150 give 49.99.
 */
package com.solrarel.ui.order.detail

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.makeramen.roundedimageview.RoundedImageView
import com.solrarel.R
import app.api.data
import app.api.dataOrNull
import app.order.OrderRepository
import app.order.model.PayType
import app.order.model.OrderBean
import app.order.model.PayInfoBean
import app.imageutil.loadUrlWithDefault
import app.state.OrderEvents
import com.solrarel.ui.BaseActivity
import com.solrarel.ui.main.MainActivity
import com.solrarel.ui.meal.detail.MealDetailActivity
import app.pay.PayUtil
import app.pay.protocol.ProtocolDialog
import com.solrarel.ui.order.protocol.ProtocolIdentityActivity
import app.toast.showToast
import com.solrarel.view.NetworkStateView
import java.math.BigDecimal
import java.math.RoundingMode

class OrderDetailActivity : BaseActivity() {
    /**
     * Falls back to an empty order number when the extra is missing; fetching, paying and
     * cancelling all use this value.
     */
    private val orderNum by lazy { intent.getStringExtra(ORDER_NUM_KEY) ?: "" }
    /**
     * Defaults to 0 when no meal id was passed; it is forwarded to MealDetailActivity and to the
     * protocol bean.
     */
    private val mealId by lazy { intent.getIntExtra(MEAL_ID_KEY, 0) }
    /**
     * Lazy, so the dialog is built on first use; its callback gets the filled bean plus the name
     * and id the user entered.
     */
    private val protocolDialog by lazy {
        ProtocolDialog(this) { bean, name, id ->
            agreeProtocol(this, bean, name, id)
        }
    }

    /**
     * Works under the loading dialog. The result of signAgreement is not read; afterwards the
     * dialog is dismissed, the order is reloaded so isSignProtocol is current, and OrderEvents is
     * told which order changed.
     */
    private fun agreeProtocol(dialog: Dialog, bean: ProtocolDialog.Bean, name: String, id: String) {
        loadingDialog.launch(this) {
            OrderRepository.signAgreement(bean.orderNo, name, id).dataOrNull()
            dialog.dismiss()
            refresh()
            OrderEvents.postOrder(bean.orderNo)
        }
    }

    init {
        // Registered at construction with this activity as owner; any result delivered by PayUtil
        // goes to payResult.
        PayUtil.callback.observe(this) { payResult(it) }
    }

    /**
     * Null until the first fetch in loadData completes.
     */
    private var orderBean: OrderBean? = null

    companion object {
        const val ORDER_NUM_KEY = "intent_orderNum"
        const val MEAL_ID_KEY = "intent_mealId"

        fun start(context: Context, orderNum: String, mealId: Int) {
            val intent = Intent(context, OrderDetailActivity::class.java)
            intent.putExtra(ORDER_NUM_KEY, orderNum)
            intent.putExtra(MEAL_ID_KEY, mealId)
            context.startActivity(intent)
        }
    }

    /**
     * completePayment decides whether a third-party payment is needed. payType "wechatpay" maps to
     * PayType.wx and "alipay" to PayType.zfb; any other string starts nothing. When no payment is
     * needed, the screen goes straight to payResult.
     */
    private fun pay(orderNo: String) {
        loadingDialog.launch(this) {
            val paymentResult = OrderRepository.completePayment(orderNo).data()
            if (paymentResult.isNeedPay) {
                when (paymentResult.payType) {
                    "wechatpay" -> pay(PayType.wx, paymentResult)
                    "alipay" -> pay(PayType.zfb, paymentResult)
                    else -> {
                    }
                }
            } else {
                // 不需要支付
                payResult(true)
            }
        }
    }

    /**
     * The flag is not read, so every result closes the screen.
     */
    private fun payResult(isSuccess: Boolean) {
        finish()
    }

    /**
     * The zfb path needs only orderInfo, while the wx path passes the seven signing fields from
     * the same PayInfoBean in order.
     */
    private fun pay(payType: PayType, payInfoBean: PayInfoBean) {
        when (payType) {
            PayType.zfb -> PayUtil.zfb(this, payInfoBean.orderInfo)
            PayType.wx -> PayUtil.wx(
                this,
                payInfoBean.appId,
                payInfoBean.partnerId,
                payInfoBean.prepayId,
                payInfoBean.packageValue,
                payInfoBean.nonceStr,
                payInfoBean.timeStamp,
                payInfoBean.sign
            )
            else -> {
            }
        }
    }

    /**
     * The cancel result is not read; OrderEvents.resetFirst runs and then the screen closes.
     */
    private fun cancelOrder(orderNo: String) {
        loadingDialog.launch(this) {
            OrderRepository.cancelOrder(orderNo).dataOrNull()
            OrderEvents.resetFirst()
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.order_detail_activity)

        // Each copy button reads its TextView's text at click time, so it copies whatever loadData
        // last wrote there.
        findViewById<View>(R.id.v_num).apply {
            findViewById<TextView>(R.id.btn_copyOrderNum).setOnClickListener { copyString(findViewById(R.id.tv_orderNum)) }
            findViewById<TextView>(R.id.btn_copyLogisticsNum).setOnClickListener { copyString(findViewById(R.id.tv_logisticsNum)) }
        }

        findViewById<View>(R.id.v_address).apply {
            // 查看协议
            findViewById<LinearLayout>(R.id.v_protocol).setOnClickListener {
                // Does nothing until orderBean is loaded. Inside apply, this is the bean, which is
                // handed to ProtocolIdentityActivity when already signed; otherwise the dialog is
                // shown.
                orderBean?.apply {
                    // 已签署协议
                    if (isSignProtocol) ProtocolIdentityActivity.start(this@OrderDetailActivity, this)
                    // 未签署协议
                    else protocolDialog.show()
                }
            }
        }

        // 待支付 - 现在支付
        findViewById<TextView>(R.id.btn_pay).setOnClickListener { pay(orderNum) }
        // 待支付 - 取消订单
        findViewById<TextView>(R.id.btn_cancel).setOnClickListener { cancelOrder(orderNum) }
        // 课程详情页
        findViewById<View>(R.id.v_info).setOnClickListener { MealDetailActivity.launch(this, mealId) }
        // 去学习按钮
        findViewById<TextView>(R.id.btn_learn).setOnClickListener { MainActivity.start(this) }
        // Starts the first fetch; refresh calls the same method later.
        loadData()
    }

    private fun loadData() {
        // NetworkStateView runs the block. orderBean is assigned first, which is what lets the
        // later orderBean!! reads succeed.
        findViewById<NetworkStateView>(R.id.networkStateView).launch(this) {
            this@OrderDetailActivity.orderBean = OrderRepository.fetchOrderInfo(orderNum).data()

            findViewById<View>(R.id.v_address).apply {
                // 是否显示查看协议按钮
                findViewById<LinearLayout>(R.id.v_protocol)
                    .setVisibility(if (orderBean!!.isFinish) View.VISIBLE else View.GONE)
                // 与查看协议按钮互斥
                findViewById<ImageView>(R.id.iv_addressLine)
                    .setVisibility(if (!orderBean!!.isFinish) View.VISIBLE else View.GONE)
            }
            // 是否显示 去学习按钮
            findViewById<TextView>(R.id.btn_learn)
                .setVisibility(if (orderBean!!.isFinish) View.VISIBLE else View.GONE)
            // 设置状态文字
            findViewById<View>(R.id.v_state).apply {
                // Picks the status text by checking isNotPay, then isCancel, then isFinish, in
                // that order.
                findViewById<TextView>(R.id.tv_state).text = when {
                    // 待付款
                    orderBean!!.isNotPay -> ""
                    // 关闭
                    orderBean!!.isCancel -> ""
                    orderBean!!.isFinish -> ""
                    else -> ""
                }
            }
            // Fills the receiver line as nickname and phone separated by a space, and hides the
            // address arrow on this screen.
            findViewById<View>(R.id.v_address).apply {
                // 地址信息
                findViewById<TextView>(R.id.tv_address1).text = "${orderBean!!.nickname} ${orderBean!!.phone}"
                findViewById<TextView>(R.id.tv_address2).text = orderBean!!.address
                // 隐藏地址箭头
                findViewById<ImageView>(R.id.iv_arrow).visibility = View.GONE
            }
            // The title joins mealName and mealGroupName with " - "; the image shows a light grey
            // placeholder until bannerRootPic loads.
            findViewById<View>(R.id.v_info).apply {
                // 课程名
                findViewById<TextView>(R.id.tv_name).text = "${orderBean!!.mealName} - ${orderBean!!.mealGroupName}"
                // 课程图片
                findViewById<RoundedImageView>(R.id.iv_image).loadUrlWithDefault(this@OrderDetailActivity, orderBean!!.bannerRootPic, ColorDrawable(0xfff4f4f4.toInt()))
                // 类型
                findViewById<TextView>(R.id.tv_type).text = orderBean!!.courseTypeName
                // 实际付款
                findViewById<TextView>(R.id.tv_price).text = "${orderBean!!.payedFee}"
            }
            // The logistics row appears only for finished orders. The pay time row appears only
            // when payTime is non-empty, and the copy button for logistics hides when logisticsNo
            // is empty.
            findViewById<View>(R.id.v_num).apply {
                // 订单编号
                findViewById<TextView>(R.id.tv_orderNum).text = orderBean!!.orderNo
                // 快递编号
                findViewById<TextView>(R.id.tv_logisticsNum).text = if (orderBean!!.logisticsNo.isEmpty()) "" else orderBean!!.logisticsNo
                // 下单时间
                findViewById<TextView>(R.id.tv_buyTime).text = orderBean!!.createTime
                // 支付时间
                findViewById<TextView>(R.id.tv_payTime).text = orderBean!!.payTime
                // 显示快递单号
                findViewById<LinearLayout>(R.id.v_logisticsNum).visibility = if (orderBean!!.isFinish) View.VISIBLE else View.GONE
                // 显示支付时间
                findViewById<LinearLayout>(R.id.v_payTime).visibility = if (orderBean!!.payTime.isNotEmpty()) View.VISIBLE else View.GONE
                // 隐藏复制快递单号按钮
                findViewById<TextView>(R.id.btn_copyLogisticsNum).visibility = if (orderBean!!.logisticsNo.isEmpty()) View.GONE else View.VISIBLE
            }
            // Shows sendBookName when present.
            findViewById<View>(R.id.v_info).apply {
                // 是否包含赠品
                findViewById<TextView>(R.id.tv_give).text = if (orderBean!!.sendBookName.isNotEmpty()) orderBean!!.sendBookName else ""
            }
            // 显示底部金额与立即支付
            findViewById<LinearLayout>(R.id.ll_bottom).visibility = if (orderBean!!.isNotPay) View.VISIBLE else View.GONE
            // 金额
            findViewById<View>(R.id.v_price).apply {
                // 课程原价：
                findViewById<TextView>(R.id.tv_originalPrice).text = "${orderBean!!.totalFee}"
                // 优惠金额：
                findViewById<TextView>(R.id.tv_discountPrice).text = "${orderBean!!.totalFee.toBigDecimal().subtract(orderBean!!.payedFee.toBigDecimal()).setScale(2, RoundingMode.DOWN)}"
                // 总金额
                findViewById<TextView>(R.id.tv_countPrice).text = "${orderBean!!.payedFee}"
            }

            // Only skips the auto-prompt, since every view is already filled. The prompt goes on
            // only when the protocol is unsigned and state equals STATE_FINISHED.
            if (orderBean!!.isSignProtocol || orderBean!!.state != OrderBean.STATE_FINISHED) return@launch
            // Loads the last agreement to prefill identity fields; when it is null, both fields
            // start empty.
            val info = OrderRepository.fetchLastAgreement().dataOrNull()
            protocolDialog.setData(
                ProtocolDialog.Bean(
                    name = "${orderBean!!.mealName} - ${orderBean!!.mealGroupName}",
                    orderNo = orderBean!!.orderNo,
                    protocolUrl = orderBean!!.protocolFile,
                    idNumber = info?.idNumber ?: "",
                    username = info?.username ?: "",
                    mealId = mealId
                )
            )
            // Shown on every load that passes the check above. Once a signed reload sets
            // isSignProtocol, the return stops it.
            protocolDialog.show()
        }
    }

    /**
     * Re-runs the full fetch and view fill; it is used after signing.
     */
    private fun refresh() {
        loadData()
    }

    /**
     * Trims the text and returns with nothing copied when it is empty; the trimmed text is used as
     * both the clip label and its content.
     */
    private fun copyString(view: TextView) {
        val copyTxt = view.text.toString().trim()
        if (copyTxt.isEmpty()) return
        val clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboardManager.setPrimaryClip(ClipData.newPlainText(copyTxt, copyTxt))
        showToast("")
    }
}
