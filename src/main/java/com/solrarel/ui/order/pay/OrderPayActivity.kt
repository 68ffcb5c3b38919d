/*
 * Runs the checkout screen for one course package: it shows the package, delivery address, coupon
 * and payment channel, then creates the order and hands the payment to a payment SDK. onCreate
 * fills static info from the intent extras and starts loadData, which loads the default address
 * and the coupons before updatePayPrice runs. Tapping buy runs submit, which creates the order and
 * calls pay. The SDK result comes back through PayUtil.callback, observed in init, which ends in
 * payResult. addressBean, payType and selectExchange are the shared state that the click handlers
 * change and submit reads.
 */
package com.solrarel.ui.order.pay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import com.solrarel.R
import app.network.user.UserApi
import app.network.user.model.DeliveryAddress
import api.coupon.bean.CouponItem
import app.api.data
import app.api.dataOrNull
import app.course.model.MealDetail
import app.order.OrderRepository
import app.order.model.PayType
import app.order.model.PayInfoBean
import app.spans.StyledText
import app.toast.showToast
import app.imageutil.loadUrlWithDefault
import com.solrarel.ui.BaseActivity
import com.solrarel.ui.address.AddressActivity
import com.solrarel.ui.order.list.OrderListActivity
import app.viewer.OpenFile
import app.pay.PayUtil
import kotlinx.android.synthetic.main.order_pay_activity.*
import kotlinx.android.synthetic.main.order_pay_activity.view.*
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import java.math.BigDecimal

class OrderPayActivity : BaseActivity() {

    // bundle 起课程套餐信息
    private val group by lazy {
        // start must put this extra; the cast is to a non-null type, so a missing extra throws on
        // first access.
        intent.getSerializableExtra(GROUP_EXTRA) as MealDetail.Group
    }

    private val courseDetailBean by lazy {
        intent.getSerializableExtra(COURSE_DETAIL_EXTRA) as MealDetail
    }

    /**
     * Null until loadData or the address picker supplies one; submit refuses to proceed while it
     * is null.
     */
    private var addressBean: DeliveryAddress? = null

    private var payType = PayType.wx

    /**
     * Usable coupon with the largest reduce; it only drives the hint text and whether the coupon
     * picker can open.
     */
    private var maxExchange: CouponItem? = null
    /**
     * Coupon chosen in SelectDiscountActivity; its couponDetailId is sent with the order and its
     * reduce is taken off the shown price.
     */
    private var selectExchange: CouponItem? = null

    /**
     * The SDK result is observed for this activity's lifecycle; after a one-second wait under the
     * loading dialog, the screen closes through payResult.
     */
    init {
        // 支付结果回调
        PayUtil.callback.observe(this) { success ->
            loadingDialog.launch(this) {
                delay(1000)
                payResult(success)
            }
        }
    }

    private fun openProtocol(
        url:String
    ):Job{
        return loadingDialog.launch(this) {
            OpenFile.downloadFile(this@OrderPayActivity,url)
        }
    }

    /**
     * Stores the address for submit and shows either the two empty prompts or the name, phone and
     * joined address.
     */
    private fun setAddress(address: DeliveryAddress?) {
        addressBean = address
        if (address == null) {
            v_address.tv_address1.setText(R.string.order_pay_activity_address_empty_1)
            v_address.tv_address2.setText(R.string.order_pay_activity_address_empty_2)
        } else {
            v_address.tv_address1.text = "${address.nickname} ${address.phone}"
            v_address.tv_address2.text = "${address.province}${address.city}${address.area}${address.address}"
        }
    }

    private fun loadData() = networkStateView.launch(this) {
        // A missing default address becomes null and shows the empty prompts; coupons go through
        // data instead of dataOrNull.
        val address = dataOrNull(UserApi.instance.getDefaultDelivery())
        val coupons = data(OrderRepository.fetchCouponsForOrder(group.id))
        setAddress(address)
        // reduce is compared as BigDecimal, so "10" ranks above "9.5", where string order would
        // put "9.5" first.
        maxExchange = coupons.filter { it.canUse }.maxByOrNull { BigDecimal(it.reduce) }
        updatePayPrice()
    }

    /**
     * Shows the selected channel with option_1 and the other with option_0.
     */
    private fun setPayTypeStyle() {
        when (payType) {
            PayType.wx -> {
                v_selectPay.iv_wx.setImageResource(R.drawable.order_pay_activity_option_1)
                v_selectPay.iv_zfb.setImageResource(R.drawable.order_pay_activity_option_0)
            }
            PayType.zfb -> {
                v_selectPay.iv_wx.setImageResource(R.drawable.order_pay_activity_option_0)
                v_selectPay.iv_zfb.setImageResource(R.drawable.order_pay_activity_option_1)
            }
        }
    }

    private fun submit() = loadingDialog.launch(this) {
        if (addressBean == null) {
            showToast("请填写邮寄地址~")
            return@launch
        }

        // The null check above ensures addressBean is set here.
        val addressId = addressBean!!.id
        val groupId = group.id
        val price = group.currentFee
        // Copies the channel so a tap on the other pay button during the network call cannot
        // change the channel passed to pay.
        val payType = payType

        // WeChat availability is checked before any order is created.
        if (payType == PayType.wx && !PayUtil.checkWX(this@OrderPayActivity)) {
            return@launch
        }

        // Null when no coupon was picked.
        val couponDetailId = selectExchange?.couponDetailId
        val bean = data(OrderRepository.payOrderWithChannel(
            groupId,
            addressId,
            price,
            payType,
            couponDetailId
        ))

        if (bean.success) {
            pay(payType, bean)
        } else {
            payResult(true)
        }
    }

    // 更新购买价钱
    private fun updatePayPrice() {
        // With a coupon, currentFee 99.9 and reduce 10 give 89.90, cut to two decimals by rounding
        // down; with no coupon, the raw currentFee text is shown.
        v_info.tv_price.text = selectExchange?.let {
            BigDecimal(group.currentFee)
                    .subtract(BigDecimal(it.reduce))
                    .setScale(2, BigDecimal.ROUND_DOWN)
                    .toString()
        } ?: group.currentFee

        // A picked coupon shows its reduction; otherwise the best usable coupon is offered as a
        // hint; with neither, none is available.
        v_discount.tv_discountPrice.text = selectExchange?.let {
            "-¥${it.reduce}"
        } ?: maxExchange?.let {
            "最多抵扣¥${it.reduce}"
        } ?: "无可用"

        // The colour depends only on whether a coupon is picked; the Long ARGB literal becomes the
        // Int that setTextColor takes.
        v_discount.tv_discountPrice.setTextColor((selectExchange?.let {
            0xfffd694c
        } ?: 0xffcccccc).toInt())
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.order_pay_activity)

        v_info.tv_name.text = group.name
        v_info.tv_price.text = "¥${group.currentFee}"
        v_info.tv_type.text = courseDetailBean.info.courseTypeName
        // An empty course type hides the tag instead of showing a blank.
        v_info.tv_type.visibility =
            if (courseDetailBean.info.courseTypeName.isEmpty()) View.GONE else View.VISIBLE
        // bannerRootPic is used when set, otherwise bannerPic, with a flat placeholder while
        // loading.
        v_info.iv_image.loadUrlWithDefault(
            this,
            if (courseDetailBean.info.bannerRootPic.isEmpty()) courseDetailBean.info.bannerPic else courseDetailBean.info.bannerRootPic,
            ColorDrawable(0xFFF4F4F4.toInt())
        )
        v_info.tv_give.text = courseDetailBean.info.sendBookName.let {
            if (it.isEmpty()) "无" else it
        }

        v_selectPay.btn_wx.setOnClickListener {
            payType = PayType.wx
            setPayTypeStyle()
        }

        v_selectPay.btn_zfb.setOnClickListener {
            payType = PayType.zfb
            setPayTypeStyle()
        }
        // Applies the default channel's icons before any tap.
        setPayTypeStyle()

        v_address.setOnClickListener {
            AddressActivity.start(this, true) {
                setAddress(it)
            }
        }

        // Does nothing until loadData has found at least one usable coupon.
        v_discount.btn_selectDiscount.setOnClickListener {
            maxExchange?.let {
                SelectDiscountActivity.open(this@OrderPayActivity, group.id) {
                    selectExchange = it
                    updatePayPrice()
                }
            }
        }
        btn_buy.setOnClickListener { submit() }

        btn_protocol.setOnClickListener {
            openProtocol(courseDetailBean.info.protocolFile)
        }
        // 高亮书名号内的协议名称
        btn_protocol.text = StyledText("购买此课程表示您已同意《示例学堂购买协议》").apply {
            // 《 sits at index 11 and the text is 21 characters long, so the colour covers the
            // whole 《…》 title.
            val startPosition = "购买此课程表示您已同意《示例学堂购买协议》".indexOf("《")
            setForegroundColor(startPosition,21,0xff517cff.toInt())
        }

        loadData()
    }

    /**
     * The order list opens whether payment succeeded or not; the result code tells the caller
     * which.
     */
    private fun payResult(success: Boolean) {
        setResult(if (success) Activity.RESULT_OK else Activity.RESULT_CANCELED)
        finish()
        startActivity(Intent(this, OrderListActivity::class.java))
    }

    /**
     * Only starts the SDK; the outcome arrives later through PayUtil.callback.
     */
    private fun pay(payType: PayType, bean: PayInfoBean) {
        when (payType) {
            PayType.wx -> PayUtil.wx(
                this, bean.appId, bean.partnerId, bean.prepayId,
                bean.packageValue, bean.nonceStr, bean.timeStamp, bean.sign
            )
            PayType.zfb -> PayUtil.zfb(this, bean.payInfo)
        }
    }

    companion object {
        const val GROUP_EXTRA = "intent_group"
        const val COURSE_DETAIL_EXTRA = "intent_courseDetailBean"

        fun start(
            context: Context,
            group: MealDetail.Group,
            mealDetailBean: MealDetail
        ) {
            val intent = Intent(context, OrderPayActivity::class.java)
            intent.putExtra(GROUP_EXTRA, group)
            intent.putExtra(COURSE_DETAIL_EXTRA, mealDetailBean)
            context.startActivity(intent)
        }
    }
}
