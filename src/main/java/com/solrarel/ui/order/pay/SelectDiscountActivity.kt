/*
 * Lets the user pick a coupon for an order group and hands it back to the caller. open starts this
 * screen for a result, passing the group id. The screen loads that group's coupons into a list.
 * Tapping a usable coupon sets it as the result and finishes, and open's callback then receives
 * it.
 */
package com.solrarel.ui.order.pay

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.solrarel.R
import api.coupon.bean.CouponItem
import app.api.data
import app.order.OrderRepository
import com.solrarel.ui.BaseActivity
import app.intent.startForResult
import kotlinx.android.synthetic.main.order_pay_select_discount_activity.*
import kotlinx.coroutines.Job

class SelectDiscountActivity : BaseActivity() {

    companion object {

        private const val intent_groupId = "intent_groupId"

        private const val intent_couponBean = "intent_couponBean"

        fun open(fragmentActivity: FragmentActivity, groupId: Int, callback: (coupon: CouponItem) -> Unit) {
            val intent = Intent(fragmentActivity, SelectDiscountActivity::class.java)
                .putExtra(intent_groupId, groupId)
            fragmentActivity.startForResult(intent) {
                if (it.resultCode == Activity.RESULT_OK) {
                    // Backing out gives a result other than RESULT_OK, so the callback never runs.
                    // The coupon is read as a Serializable extra under the key that onCreate
                    // writes.
                    callback.invoke(it.data?.getSerializableExtra(intent_couponBean) as CouponItem)
                }
            }
        }

    }

    private val groupId by lazy {
        // If no group id was passed, this falls back to 0.
        intent.getIntExtra(intent_groupId, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.order_pay_select_discount_activity)

        couponListView.clickItem = {
            if (it.canUse) {
                val intent = Intent().putExtra(intent_couponBean, it)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
        loadData()
    }

    private fun loadData(): Job =
        networkStateView.launch(this) {
            val bean = OrderRepository.fetchCouponsForOrder(groupId).data()
            // Every fetched coupon gets type 1 before the list is filled.
            bean.forEach { it.type = 1 }
            couponListView.setData(bean)
        }

}
