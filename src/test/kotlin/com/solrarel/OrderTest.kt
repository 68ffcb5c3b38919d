/*
 * Robolectric tests of the checkout, address, order list, order detail, agreement and WeChat
 * payment flows, run against a per-test stub server with the session kept. Setup calls go through
 * the app's own Retrofit services and repositories via call(). Server-side state is read back
 * through kept(), which reads the seed user's records. Screens started by a click are popped by
 * next(), which checks their class and builds them from the intent they were started with. Screens
 * started for a result run through forResult, which delivers the result back to the screen that
 * started them. Assertions compare both what the screens show and what the server stored.
 */
package com.solrarel

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.api.BaseData
import app.api2.ApiServiceImpl
import app.network.user.UserApi
import app.order.OrderRepository
import app.pay.protocol.ProtocolDialog
import app.pay.protocol.ProtocolIdentityDialog
import app.pay.protocol.ProtocolMealDialog
import com.github.barteksc.pdfviewer.PDFView
import com.solrarel.ui.address.AddressActivity
import com.solrarel.ui.address.edit.EditActivity
import com.solrarel.ui.learn.LearnActivity
import com.solrarel.ui.learn.PdfFileActivity
import com.solrarel.ui.main.MainActivity
import com.solrarel.ui.order.comment.CommentActivity
import com.solrarel.ui.order.detail.OrderDetailActivity
import com.solrarel.ui.order.list.OrderListActivity
import com.solrarel.ui.order.pay.OrderPayActivity
import com.solrarel.ui.order.pay.SelectDiscountActivity
import com.solrarel.ui.order.protocol.ProtocolIdentityActivity
import com.solrarel.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import retrofit2.Call
import stubserver.User
import stubserver.s
import stubserver.objs
import java.io.File
import java.time.Duration
import com.tencent.mm.opensdk.channel.a.a as WxChecksum

/**
 * Each test builds its screens directly from intents instead of walking from the launcher.
 */
@RunWith(RobolectricTestRunner::class)
class OrderTest {
    /**
     * Created per test instance and stopped after each test, so orders, addresses and coupons
     * never carry over between tests.
     */
    private val server = startStubServer()

    @After
    fun stop() = server.stop()

    /**
     * Runs the Retrofit call synchronously on the test thread; body() must be present, but the
     * data inside may be null.
     */
    private fun <T> call(c: Call<BaseData<T>>): T? = c.execute().body()!!.data
    /** Reads what the stub server keeps for the seed user. */
    private fun <T> kept(read: User.() -> T): T = server.read { userByPhone("13800000000")!!.read() }
    /**
     * The place parts come in the order province, city, area, street; the street, place[3], is
     * sent right after the phone.
     */
    private fun address(name: String, phone: String, default: Boolean, vararg place: String) =
        call(UserApi.instance.addDelivery(name, phone, place[3], default, place[0], place[1], place[2]))
    /** Places an order through the app's repository and returns its number. */
    private fun order(groupId: Int, price: String, payType: String = "wechatpay", addressId: Int = 0, coupon: Int? = null): String {
        // The repository's response is not used; the order number is read back from the server
        // instead.
        call(OrderRepository.payOrderWithChannel(groupId, addressId, price, payType, coupon))
        // The new order is taken to be the user's last, as the server appends each order to its
        // list.
        return kept { orders.last().no }
    }

    /**
     * setup() takes the activity through create, start and resume before it is returned.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent()): T = Robolectric.buildActivity(cls, intent).setup().get()
    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        waitUntil { shadowOf(from).peekNextStartedActivity() != null }
        val intent = shadowOf(from).nextStartedActivity
        // The class check fails clearly on the wrong screen before building it, and the popped
        // intent's extras reach the new activity.
        assertEquals(cls.name, intent.component!!.className)
        return start(cls, intent)
    }
    /** Runs the activity [from] started for a result, lets [pick] act in it, and hands back its result. */
    private fun <T : Activity> forResult(from: Activity, cls: Class<T>, pick: (T) -> Unit) {
        // Only launches made with startActivityForResult are seen here, not plain starts.
        waitUntil { shadowOf(from).peekNextStartedActivityForResult() != null }
        val intent = shadowOf(from).nextStartedActivityForResult.intent
        val to = start(cls, intent)
        pick(to)
        // The result is set by the time the screen finishes, so the test waits for finishing
        // before reading resultCode and resultIntent.
        waitUntil { to.isFinishing }
        // The same intent is passed back so the shadow matches it to the pending request and calls
        // onActivityResult on the starting screen.
        shadowOf(from).receiveResult(intent, shadowOf(to).resultCode, shadowOf(to).resultIntent)
    }
    private fun View.find(text: String): TextView? = texts().firstOrNull { it.text.toString() == text }
    /**
     * Climbs parents until one is the RecyclerView and returns that item's view; without such an
     * ancestor, the cast of a non-View or null parent throws.
     */
    private fun View.row(): View = if (parent is RecyclerView) this else (parent as View).row()
    private fun Activity.root(): View = window.decorView
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Dialog.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun latest() = ShadowDialog.getLatestDialog()
    private fun payIntent(mealId: Int): Intent {
        val meal = call(ApiServiceImpl.getCourseInfo(mealId))!!
        // Checkout is built from the course info fetched from the server and its first group,
        // which is where the price and coupons come from.
        return Intent().putExtra(OrderPayActivity.GROUP_EXTRA, meal.groupList[0]).putExtra(OrderPayActivity.COURSE_DETAIL_EXTRA, meal)
    }
    private fun detailIntent(orderNo: String, mealId: Int) = Intent().putExtra(OrderDetailActivity.ORDER_NUM_KEY, orderNo).putExtra(OrderDetailActivity.MEAL_ID_KEY, mealId)

    @Test
    fun checkoutOffersTheDefaultAddressAndBestCouponThenPlacesTheChosenOrder() {
        server.keepSession()
        address("张三", "13800000001", true, "北京市", "北京市", "海淀区", "中关村大街1号")
        address("李四", "13800000002", false, "上海市", "上海市", "浦东新区", "世纪大道2号")
        val pay = start(OrderPayActivity::class.java, payIntent(201))
        // Before anything is chosen, the best coupon is offered as an upper bound of 20.
        waitUntil { pay.text(R.id.tv_discountPrice) == "最多抵扣¥20" }
        // The default address is filled in without asking.
        assertEquals("张三 13800000001", pay.text(R.id.tv_address1))

        pay.click(R.id.btn_selectDiscount)
        forResult(pay, SelectDiscountActivity::class.java) { s ->
            waitUntil { s.root().find("满100减20") != null }
            s.root().find("满100减20")!!.row().performClick()
        }
        // With the 20-off coupon, 259 becomes 239.00.
        waitUntil { pay.text(R.id.tv_price) == "239.00" }
        assertEquals("-¥20", pay.text(R.id.tv_discountPrice))
        pay.click(R.id.v_address)
        forResult(pay, AddressActivity::class.java) { a ->
            waitUntil { a.root().find("李四") != null }
            a.root().find("李四")!!.row().performClick()
        }
        // The returned address is shown as province, city, area and street joined without spaces.
        assertEquals("上海市上海市浦东新区世纪大道2号", pay.text(R.id.tv_address2))
        // The Alipay button sets the channel the server records as "alipay".
        pay.click(R.id.btn_zfb)
        pay.click(R.id.btn_buy)
        waitUntil { kept { orders.isNotEmpty() } }
        // Unpaid, at the price after the coupon, to the chosen address and channel; the coupon is spent.
        assertEquals(listOf("阅读写作全科", "239", "李四", "alipay", 0, 3), kept {
            // State 0 is the unpaid order, and coupon state 3 is the spent coupon, as the comment
            // above says.
            orders.single().run { listOf(group.s("name"), payable.toPlainString(), address!!["nickname"], payType, state, coupon!!.state) }
        })

        // A free group needs no payment: the order completes at once and the order list opens.
        val free = start(OrderPayActivity::class.java, payIntent(102))
        // A fresh checkout again starts from the default address.
        waitUntil { free.text(R.id.tv_address1) == "张三 13800000001" }
        free.click(R.id.btn_zfb)
        free.click(R.id.btn_buy)
        waitUntil { free.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(free).resultCode)
        assertEquals(OrderListActivity::class.java.name, shadowOf(free).nextStartedActivity.component!!.className)
        // The free order is stored at once with state 1.
        assertEquals("几何免费体验课" to 1, kept { orders.last().run { meal.s("name") to state } })
    }

    @Test
    fun addressesAreAddedEditedAndDeletedAfterConfirming() {
        server.keepSession()
        val list = start(AddressActivity::class.java)
        list.click(R.id.btn_add)
        val add = next(list, EditActivity::class.java)
        // An empty field stops the form before anything is sent.
        add.click(R.id.btn_submit)
        waitUntil { ShadowToast.shownToastCount() > 0 }
        // The toast's text is asserted to be empty; what matters is that the form stays open and
        // nothing reaches the server.
        assertEquals("", ShadowToast.getTextOfLatestToast())
        assertFalse(add.isFinishing)
        assertTrue(kept { addresses.isEmpty() })

        add.type(R.id.et_name, "张三")
        add.type(R.id.et_phone, "13800000001")
        for ((id, item) in listOf(R.id.et_province to "广东省", R.id.et_city to "广州市", R.id.et_area to "天河区")) {
            add.click(id)
            val picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
            // Each field opens an AlertDialog of items and the matching item is clicked; a missing
            // item gives index -1.
            picker.clickOnItem(picker.items.indexOfFirst { it.toString() == item })
        }
        add.type(R.id.et_address, "天河路1号")
        add.click(R.id.btn_submit)
        // Saving closes the form, and the list then shows the joined address.
        waitUntil { add.isFinishing && list.root().find("广东省广州市天河区天河路1号") != null }

        list.click(R.id.btn_edit)
        val edit = next(list, EditActivity::class.java)
        // The edit form opens prefilled from the stored address.
        assertEquals("张三", edit.text(R.id.et_name))
        edit.type(R.id.et_name, "李四")
        edit.click(R.id.btn_submit)
        waitUntil { list.root().find("李四") != null }
        // The server changed the name in place and the address stays the default.
        assertEquals(listOf("李四", true), kept { addresses.single().run { listOf(get("nickname"), get("isDefault")) } })

        list.click(R.id.btn_delete)
        (latest() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { list.root().find("李四") == null }
        assertTrue(kept { addresses.isEmpty() })
    }

    @Test
    fun orderListPaysCancelsCommentsOpensTheAgreementAndTheDetail() {
        server.keepSession()
        // Placed first, so later orders.first() is this unpaid order.
        val unpaid = order(3011, "169")
        order(1021, "0", "alipay")
        val list = start(OrderListActivity::class.java)
        val page = (list.findViewById<ViewPager>(R.id.viewPager).adapter as FragmentPagerAdapter).getItem(0)
        // Looked up again on each use, since the list rebinds its rows after each change and an
        // earlier row view may be reused.
        fun row(name: String) = page.view?.find(name)?.row()
        waitUntil { row("几何免费体验课 - 体验课") != null && row("物理力学精讲 - 力学单科") != null }
        assertEquals("待付款", row("物理力学精讲 - 力学单科")!!.findViewById<TextView>(R.id.tv_state).text.toString())

        // Paying again reaches WeChat, which the code finds missing here.
        row("物理力学精讲 - 力学单科")!!.findViewById<View>(R.id.btn_pay).performClick()
        // Robolectric has no WeChat app, so paying again ends in this toast.
        waitUntil { ShadowToast.getTextOfLatestToast() == "没有安装微信客户端或者微信版本过低" }
        row("物理力学精讲 - 力学单科")!!.findViewById<View>(R.id.btn_protocol).performClick()
        waitUntil { shadowOf(list).peekNextStartedActivity() != null }
        // The agreement button opens a PDF screen.
        assertEquals(PdfFileActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)

        row("几何免费体验课 - 体验课")!!.findViewById<View>(R.id.btn_comment).performClick()
        val comment = next(list, CommentActivity::class.java)
        comment.type(R.id.et_content, "入门讲得很清楚")
        comment.click(R.id.btn_submit)
        waitUntil { comment.isFinishing }
        assertEquals("入门讲得很清楚", server.read { meal(102).objs("comments").last().s("content") })
        // Once commented, the row hides its bottom bar with GONE.
        waitUntil { row("几何免费体验课 - 体验课")?.findViewById<View>(R.id.v_bottom)?.visibility == View.GONE }

        row("物理力学精讲 - 力学单科")!!.findViewById<View>(R.id.btn_cancel).performClick()
        waitUntil { row("物理力学精讲 - 力学单科")?.findViewById<TextView>(R.id.tv_state)?.text.toString() == "已关闭" }
        // Cancelling closes the order with state 2, and the row shows it as closed.
        assertEquals(2, kept { orders.first().state })
        row("物理力学精讲 - 力学单科")!!.performClick()
        // Clicking the row opens the detail with this order's number.
        assertEquals(unpaid, shadowOf(list).nextStartedActivity.getStringExtra(OrderDetailActivity.ORDER_NUM_KEY))
    }

    @Test
    fun orderDetailShowsTheOrderThenPaysCancelsCopiesSignsAndGoesToLearn() {
        server.keepSession()
        address("张三", "13800000001", true, "北京市", "北京市", "海淀区", "中关村大街1号")
        // Group 2011 offers exactly one coupon, and single() fails if there are more or none.
        val coupon = call(OrderRepository.fetchCouponsForOrder(2011))!!.single().couponDetailId
        val unpaid = order(2011, "259", addressId = kept { addresses[0]["id"] as Int }, coupon = coupon)
        val detail = start(OrderDetailActivity::class.java, detailIntent(unpaid, 201))
        waitUntil { detail.text(R.id.tv_orderNum) == unpaid }
        // The detail shows the original price 259, the 20.00 discount and the 239 to pay.
        assertEquals(listOf("张三 13800000001", "北京市北京市海淀区中关村大街1号", "英语阅读提高班 - 阅读写作全科", "259", "20.00", "239"),
            listOf(R.id.tv_address1, R.id.tv_address2, R.id.tv_name, R.id.tv_originalPrice, R.id.tv_discountPrice, R.id.tv_countPrice).map { detail.text(it) })
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.ll_bottom).visibility)
        detail.click(R.id.btn_copyOrderNum)
        val clipboard = detail.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copy button puts the order number on the clipboard as its first item.
        assertEquals(unpaid, clipboard.primaryClip!!.getItemAt(0).text.toString())
        detail.click(R.id.btn_pay)
        waitUntil { ShadowToast.getTextOfLatestToast() == "没有安装微信客户端或者微信版本过低" }
        detail.click(R.id.btn_cancel)
        waitUntil { detail.isFinishing }
        // Cancelled, and its coupon can be used again.
        assertEquals(2 to 1, kept { orders.single().let { it.state to it.coupon!!.state } })

        // A finished order with its agreement unsigned asks for it; signed, it shows the identity.
        val paid = order(3011, "169")
        server.markOrderPaid(paid)
        val done = start(OrderDetailActivity::class.java, detailIntent(paid, 301))
        // Opening a paid order with no signature shows the agreement dialog at once.
        waitUntil { latest() is ProtocolDialog && latest().isShowing }
        latest().click(R.id.iv_protocol)
        latest().click(R.id.btn_agree)
        val identity = latest() as ProtocolIdentityDialog
        identity.findViewById<EditText>(R.id.et_name).setText("张三")
        identity.findViewById<EditText>(R.id.et_id).setText("11010519491231002X")
        identity.click(R.id.btn_agree)
        // Waits until the server has stored the identity and the dialog has closed.
        waitUntil { kept { orders.last().idNumber } == "11010519491231002X" && !identity.isShowing }
        // Each check clicks again, so the test goes on once a click starts a screen after the
        // detail has taken in the signature.
        waitUntil { done.click(R.id.v_protocol); shadowOf(done).peekNextStartedActivity() != null }
        val signed = next(done, ProtocolIdentityActivity::class.java)
        assertEquals(listOf("张三", "11010519491231002X"), listOf(signed.text(R.id.tv_name), signed.text(R.id.tv_id)))
        done.click(R.id.btn_learn)
        // Going to learn starts the main screen.
        assertEquals(MainActivity::class.java.name, shadowOf(done).nextStartedActivity.component!!.className)
    }

    @Test
    fun agreementIsReadThenSignedWithNameAndIdBeforeTheCourseOpens() {
        server.keepSession()
        server.markOrderPaid(order(3011, "169"))
        val main = start(MainActivity::class.java)
        // Clicks the third bottom tab, the learn page.
        main.findViewById<ViewGroup>(R.id.bottomTabView).getChildAt(2).performClick()
        val learn = (main.findViewById<ViewPager>(R.id.viewPager).adapter as FragmentPagerAdapter).getItem(2)
        waitUntil { learn.view?.find("物理力学精讲") != null }
        learn.requireView().find("物理力学精讲")!!.row().performClick()
        waitUntil { latest() is ProtocolDialog && latest().isShowing }
        val protocol = latest()
        protocol.click(R.id.btn_protocol)
        val meal = latest() as ProtocolMealDialog
        val shown = meal.findViewById<FrameLayout>(R.id.fl_protocol)
        // The PDF view is added only after the file is fetched, so the frame starts empty.
        waitUntil { shown.childCount > 0 }
        assertTrue(shown.getChildAt(0) is PDFView)
        val file = File(main.externalCacheDir, "DownloadFileTemp/protocol.pdf")
        // The first four bytes of the downloaded file are the standard "%PDF" header, read as
        // ISO-8859-1 so each byte is one character.
        assertEquals("%PDF", file.readBytes().copyOf(4).toString(Charsets.ISO_8859_1))
        meal.click(R.id.btn_agree)
        // Both dialogs must agree before the identity form appears.
        protocol.click(R.id.btn_agree)

        val identity = latest() as ProtocolIdentityDialog
        identity.findViewById<EditText>(R.id.et_name).setText("张三")
        identity.findViewById<EditText>(R.id.et_id).setText("1101051949")
        identity.click(R.id.btn_agree)
        waitUntil { ShadowToast.getTextOfLatestToast() == "身份证号格式不正确" }
        // The short number is rejected with a toast, and the form stays open for another try.
        assertTrue(identity.isShowing)
        identity.findViewById<EditText>(R.id.et_id).setText("11010519491231002X")
        identity.click(R.id.btn_agree)
        waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(LearnActivity::class.java.name, opened.component!!.className)
        assertEquals(301, opened.getIntExtra("intent_mealId", 0))
        // The name and number are stored on the single order.
        assertEquals("张三" to "11010519491231002X", kept { orders.single().run { idName to idNumber } })
    }

    @Test
    fun weChatPayResultReachesTheWaitingCheckout() {
        server.keepSession()
        // The checkout waits for the payment result, which reaches it only through the entry
        // activity.
        val pay = start(OrderPayActivity::class.java, payIntent(301))
        val resp = PayResp().apply { errCode = BaseResp.ErrCode.ERR_OK }
        val content = "weixin://pay"
        val sdk = com.tencent.mm.opensdk.constants.Build.SDK_INT
        val intent = Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity::class.java)
            .putExtras(Bundle().also { resp.toBundle(it) })
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", sdk)
            .putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", WxChecksum.a(content, sdk, "com.tencent.mm"))
            .putExtra("_wxapi_command_type", ConstantsAPI.COMMAND_PAY_BY_WX)
        val entry = start(WXPayEntryActivity::class.java, intent)
        // The entry screen finishes as soon as it has passed the response on.
        assertTrue(entry.isFinishing)
        // The checkout keeps its loading state for a second, then closes as paid and opens the order list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitUntil { pay.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(pay).resultCode)
        assertEquals(OrderListActivity::class.java.name, shadowOf(pay).nextStartedActivity.component!!.className)
    }
}
