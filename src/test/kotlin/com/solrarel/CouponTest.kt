/*
 * Drives the coupon screens under Robolectric against a stub server whose session is kept for one
 * seed phone number, checking tab counts, card order, code redemption, the invalid list, course
 * selection with a convert coupon and QR scanning. Each test builds its activities, clicks views
 * and then waits on a UI or server condition before asserting, because the screens fill in after
 * the click returns. The helpers openList, tabs and cards cover the shared steps: they open the
 * list once its tab labels have loaded, read those labels, and switch the pager to collect one
 * page's laid-out rows. couponNames and server.read read server state back, which shows that a
 * redemption or conversion was stored and not only displayed.
 */
package com.solrarel

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.camera.core.CameraX
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.solrarel.ui.coupon.CouponListActivity
import com.solrarel.ui.coupon.SelectCourseActivity
import com.solrarel.ui.coupon.invalid.CouponInvalidActivity
import com.solrarel.ui.main.MainActivity
import com.solrarel.ui.scan.ScanActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.s

/** The seed user "13800000002" holds an expired discount coupon, NEW20, the convert coupon EN1 and a used EN259. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp") // all cards of a tab in sight
class CouponTest {
    /**
     * One stub server per test instance, and JUnit creates a new instance for each test;
     * keepSession(PHONE) runs at construction, so every screen opened here acts as the seed user.
     */
    private val server = startStubServer().apply { keepSession(PHONE) }

    /**
     * Stops this test's server after each test.
     */
    @After
    fun stop() = server.stop()

    /**
     * Returns the list only after the tab labels are non-empty, so callers can read tabs or pages
     * without waiting again for the first load.
     */
    private fun openList(): CouponListActivity =
        Robolectric.buildActivity(CouponListActivity::class.java).setup().get().also { waitUntil { tabs(it).isNotEmpty() } }

    /**
     * Tab label texts in view order; the tests expect exactly one entry per tab, in the order all,
     * convert, discount, such as "3)".
     */
    private fun tabs(list: Activity) = list.findViewById<View>(R.id.tabView).texts().map { it.text.toString() }

    /**
     * Only the attached children in layout order, not every adapter item, so the count is correct
     * only while every card is laid out.
     */
    private fun RecyclerView.rows() = (0 until childCount).map { getChildAt(it) }

    /** The [count] cards of one tab (0 all, 1 convert, 2 discount). */
    private fun cards(list: CouponListActivity, tab: Int, count: Int): List<View> {
        // Makes the requested tab the current page before its rows are read.
        list.findViewById<ViewPager>(R.id.viewPager).currentItem = tab
        // Relies on getItem(tab) returning the fragment the pager shows, since that fragment's
        // view is what gets read.
        val page = (list.findViewById<ViewPager>(R.id.viewPager).adapter as FragmentPagerAdapter).getItem(tab)
        // page.view is null until the fragment's view exists, so the safe cast keeps the wait
        // going instead of throwing; it ends only when exactly count rows are laid out.
        waitUntil { (page.view as? RecyclerView)?.childCount == count }
        return (page.view as RecyclerView).rows()
    }

    /**
     * Every text under this view as plain strings, for contains checks.
     */
    private fun View.shown() = texts().map { it.text.toString() }

    /**
     * Coupon names stored for the seed user on the server, read directly so the assertion does not
     * depend on the screen.
     */
    private fun couponNames() = server.read { userByPhone(PHONE)!!.coupons.map { it.tpl.s("name") } }

    @Test
    fun listFromMineTabCountsSortsAndOpensHotCoursesFromADiscount() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // startedBy yields the CouponListActivity that the click on the main screen's coupon
        // button started.
        main.findViewById<View>(R.id.btn_coupon).performClick()
        val list = startedBy(main, CouponListActivity::class.java)
        waitUntil { tabs(list).isNotEmpty() }
        // Three coupons in all, one convert and two discounts; the used coupon is not counted in
        // any tab.
        assertEquals(listOf("3)", "1)", "2)"), tabs(list))
        // The server lists the expired coupon first; ValidityComparator puts it last.
        val all = cards(list, 0, 3).map { it.shown() }
        // The valid discount comes first, then the convert coupon.
        assertTrue(all[0].contains("满100减20") && all[1].contains("英语加一科兑换券"))
        // The expired discount is last and carries the expired marker.
        assertTrue(all[2].containsAll(listOf("满200减30", "已失效")))
        // The discount tab holds two cards, and by the same ordering index 1 is the expired one.
        val discounts = cards(list, 2, 2)
        discounts[1].performClick()
        // Clicking the expired card starts no activity.
        assertNull(shadowOf(list).nextStartedActivity)
        discounts[0].performClick()
        // Clicking the valid discount starts MainActivity on tab index 0 with the hot-course flag
        // set.
        val hot = shadowOf(list).nextStartedActivity
        assertEquals(MainActivity::class.java.name, hot.component!!.className)
        assertEquals(0, hot.getIntExtra(MainActivity.INTENT_INDEX, -1))
        assertTrue(hot.getBooleanExtra(MainActivity.INTENT_IS_HOT_COURSE, false))
    }

    @Test
    fun redeemingACodeAddsItsCouponOrGivesTheServersMessage() {
        val list = openList()
        // Types a code and taps redeem without waiting, so each call below is followed by its own
        // wait.
        fun redeem(code: String) {
            list.findViewById<EditText>(R.id.et_cdKey).setText(code)
            list.findViewById<View>(R.id.btn_getCoupon).performClick()
        }
        // Whitespace-only code: once the loading dialog is hidden, no toast has been shown.
        redeem("  ")
        waitUntil { !list.loadingDialog.isShowing }
        assertEquals(0, ShadowToast.shownToastCount())
        // An unknown code shows the server's message as the first toast.
        redeem("NOPE")
        waitUntil { ShadowToast.shownToastCount() == 1 }
        assertEquals("兑换码不存在", ShadowToast.getTextOfLatestToast())
        // The seed user already holds EN259, so redeeming it again gives the second toast, the
        // already-claimed message.
        redeem("EN259")
        waitUntil { ShadowToast.shownToastCount() == 2 }
        assertEquals("已领取过该优惠券", ShadowToast.getTextOfLatestToast())
        // Surrounding spaces and lower case are accepted: this redeems the same coupon as the scan
        // test's "PHY169", so all goes from 3 to 4 and convert from 1 to 2 while discount stays at
        // 2.
        redeem(" phy169 ")
        waitUntil { tabs(list) == listOf("4)", "2)", "2)") }
        assertTrue("物理课程兑换券" in couponNames())
    }

    @Test
    fun invalidListShowsTheUsedAndTheExpired() {
        val list = openList()
        // The invalid-coupon button starts CouponInvalidActivity.
        list.findViewById<View>(R.id.btn_invalidCoupon).performClick()
        val invalid = startedBy(list, CouponInvalidActivity::class.java)
        // Waits until the used marker is rendered, then checks all the texts at once.
        waitUntil { invalid.window.decorView.shown().contains("已使用") }
        val shown = invalid.window.decorView.shown()
        // Both invalid kinds are listed: the expired discount with its expired marker and the used
        // convert coupon with its used marker.
        assertTrue(shown.containsAll(listOf("满200减30", "已失效", "英语课程兑换券", "已使用")))
        // Neither valid coupon appears on this screen.
        assertTrue("英语加一科兑换券" !in shown && "满100减20" !in shown)
    }

    @Test
    fun spendingAConvertCouponOpensTheRequiredAndPickedCourses() {
        val list = openList()
        // The convert tab holds exactly one card, and tapping it starts SelectCourseActivity.
        cards(list, 1, 1).single().performClick()
        val select = startedBy(list, SelectCourseActivity::class.java)
        // The header states that one optional subject may be picked.
        waitUntil { select.window.decorView.shown().contains("以下科目任选1") }
        val groups = select.findViewById<RecyclerView>(R.id.recyclerView)
        // Three course groups are listed.
        waitUntil { groups.childCount == 3 }
        // Finds a group row by its exact title text.
        fun group(name: String) = groups.rows().first { it.findViewById<TextView>(R.id.tv_text).text == name }
        // A group counts as chosen when its title is drawn in white.
        fun chosen(name: String) = group(name).findViewById<TextView>(R.id.tv_text).currentTextColor == Color.WHITE
        // Before any tap, the English group is already chosen and the physics group is not.
        assertTrue(chosen("英语阅读提高班 阅读写作全科") && !chosen("物理力学精讲 力学单科"))
        // Tapping an optional group chooses it.
        group("物理力学精讲 力学单科").performClick()
        waitUntil { chosen("物理力学精讲 力学单科") }
        // With the single pick already used, tapping a second optional group leaves it unchosen.
        group("数学全程班 代数单科").performClick()
        waitUntil { true }
        assertTrue(!chosen("数学全程班 代数单科"))
        // Converting finishes the selection screen.
        select.findViewById<View>(R.id.btn_convert).performClick()
        waitUntil { select.isFinishing }
        // The convert coupon is spent, so the tabs read 2, 0, 2.
        waitUntil { tabs(list) == listOf("2)", "0)", "2)") }
        // The user now owns meal 201, the English course, plus 301 from the pick.
        assertEquals(setOf(201, 301), server.read { userByPhone(PHONE)!!.meals })
    }

    @Test
    fun scanningACodesQrRedeemsIt() {
        // Grants camera permission before the scan screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val list = openList()
        list.findViewById<View>(R.id.btn_scan).performClick()
        val scan = startedBy(list, ScanActivity::class.java)
        // Encodes PHY169 as a 200 by 200 QR bit matrix.
        val qr = QRCodeWriter().encode("PHY169", BarcodeFormat.QR_CODE, 200, 200)
        val picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        // Paints each matrix cell as one black or white pixel, so the picture matches the matrix
        // exactly.
        for (x in 0 until 200) for (y in 0 until 200) picture.setPixel(x, y, if (qr[x, y]) Color.BLACK else Color.WHITE)
        // Hands the picture to CameraX through see; the test then expects the scan screen to
        // finish.
        CameraX.see(picture)
        waitUntil { scan.isFinishing }
        // The scanned code redeems like a typed one, so the counts become 4, 2, 2.
        waitUntil { tabs(list) == listOf("4)", "2)", "2)") }
        assertTrue("物理课程兑换券" in couponNames())
    }

    private companion object {
        /**
         * Phone of the seed user, used both for the session and for reading server state.
         */
        const val PHONE = "13800000002"
    }
}
