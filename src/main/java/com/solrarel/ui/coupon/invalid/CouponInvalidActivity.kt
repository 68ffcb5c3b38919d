/*
 * Shows the user's coupons: onCreate sets the layout, then loadData fetches a list through
 * networkStateView and passes the unwrapped result to couponListView.
 */
package com.solrarel.ui.coupon.invalid

import android.os.Bundle
import api.coupon.CouponApiService
import app.api.data
import com.solrarel.R
import com.solrarel.ui.BaseActivity
import kotlinx.android.synthetic.main.coupon_invalid_activity.*

class CouponInvalidActivity : BaseActivity() {

    private fun loadData() = networkStateView.launch(this) {
        val couponList = CouponApiService.listMyCoupons(null, 3).data()
        couponListView.setData(couponList)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.coupon_invalid_activity)
        // Loading begins only after setContentView, because loadData uses views from that layout.
        loadData()
    }
}
