/*
 * Shows the user's coupons in three pager tabs: all coupons, type 2 and type 1. loadData fetches
 * the list once, sorts unexpired before expired with ValidityComparator, splits it by type, then
 * updates the tab labels and the three fragments. It runs in onCreate, after a redeem attempt, and
 * whenever either IntHolder value emits.
 */
package com.solrarel.ui.coupon

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentPagerAdapter
import com.solrarel.R
import api.coupon.CouponApiService
import app.coupon.ui.CouponListFragment
import app.api.data
import app.api.dataOrNull
import app.state.IntHolder
import com.solrarel.ui.BaseActivity
import com.solrarel.ui.coupon.invalid.CouponInvalidActivity
import com.solrarel.ui.scan.ScanActivity
import app.toast.showToast
import kotlinx.android.synthetic.main.coupon_list_activity.*

class CouponListActivity : BaseActivity() {

    // Registered during construction, so an emission from either holder triggers a full reload.
    init {
        IntHolder.first.observe(this) {
            loadData()
        }
        IntHolder.second.observe(this) {
            loadData()
        }
    }

    // The adapter returns these same instances by position, so indexes 0, 1 and 2 must stay in the
    // tab label order.
    private val allFragment = CouponListFragment.newInstance(0)
    private val convertFragment = CouponListFragment.newInstance(1)
    private val discountFragment = CouponListFragment.newInstance(2)

    private val fragmentList = arrayListOf(allFragment, convertFragment, discountFragment)

    private fun getCouponApi(cdKey: String) = loadingDialog.launch(this) {
        // A code that is empty after trimming returns before any network call.
        if (cdKey.isEmpty()) return@launch
        // The returned value is unused; the lists are refreshed by loadData below.
        CouponApiService.receiveCoupon(cdKey).dataOrNull()
        showToast(
            this@CouponListActivity, ""
        )
        loadData()
    }

    private fun loadData() = networkStateView.launch(this) {
        // Sorting before filtering keeps unexpired-first order inside each filtered list, since
        // filter preserves order.
        val allList = CouponApiService.listMyCoupons(null, null).data().sortedWith(ValidityComparator())
        val convertList = allList.filter {
            it.type == 2
        }
        val discountList = allList.filter {
            it.type == 1
        }
        tabView.setData(
            getTabData(allList.size, convertList.size, discountList.size)
        )
        // Each fragment receives its own ArrayList copy.
        allFragment.setData(ArrayList(allList))
        convertFragment.setData(ArrayList(convertList))
        discountFragment.setData(ArrayList(discountList))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.coupon_list_activity)

        btn_scan.setOnClickListener {
            ScanActivity.start(this)
        }
        btn_invalidCoupon.setOnClickListener {
            startActivity(
                Intent(
                    this,
                    CouponInvalidActivity::class.java
                )
            )
        }
        btn_getCoupon.setOnClickListener {
            val cdKey = et_cdKey.text.toString()
            getCouponApi(cdKey.trim())
        }

        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount(): Int {
                return fragmentList.size
            }

            override fun getItem(position: Int): CouponListFragment {
                return fragmentList[position]
            }
        }

        tabView.bind(viewPager)
        loadData()
    }

    // Labels follow fragmentList order; counts 5, 2 and 3 give "5)", "2)" and "3)".
    private fun getTabData(allNum: Int, convertNum: Int, discountNum: Int) : ArrayList<String> {
        return arrayListOf(
            "${allNum})",
            "${convertNum})",
            "${discountNum})"
        )
    }
}
