/*
 * Lets the user pick meal groups for a coupon and then redeem it. The screen is opened through
 * start() with a CouponItem extra, and onCreate builds a three-column grid. It then loads the
 * coupon detail under NetworkStateView, which fills the header and hands the groups to the
 * adapter. Tapping an item toggles its id in selectId, capped at data.chooseNum; groups marked
 * isMust always look selected and never toggle. The convert button sends the chosen ids, stores
 * the coupon id in IntHolder.second and closes the screen.
 */
package com.solrarel.ui.coupon

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.android.dimens.dp2px
import app.api.data
import app.api.dataOrNull
import app.imageutil.loadUrl
import app.recyclerview.GridSpacingDecoration
import app.recyclerview.SimpleAdapter
import app.state.IntHolder
import app.toast.showToast
import api.coupon.CouponApiService
import api.coupon.bean.CouponItem
import api.coupon.bean.CouponDetail
import api.coupon.bean.CouponDetail.MealGroup
import com.solrarel.R
import com.solrarel.ui.BaseActivity
import com.solrarel.view.NetworkStateView

class SelectCourseActivity : BaseActivity() {
    /**
     * Cast on first use, so the activity must be launched with a CouponItem under
     * INTENT_COUPON_BEAN, as start() does.
     */
    private val couponBean by lazy { intent.getSerializableExtra(INTENT_COUPON_BEAN) as CouponItem }

    private lateinit var data: CouponDetail
    /**
     * Holds only optional group ids, so mandatory groups neither count toward chooseNum nor appear
     * in the ids sent on redeem.
     */
    private val selectId = HashSet<Int>()

    private val adapter = SimpleAdapter<MealGroup>()
        .addClassListItem<MealGroup>(
            MealGroup::class.java,
            R.layout.coupon_select_course_activity_list_item
        ) { item, _ ->
            // Mandatory groups are always shown as selected
            val isSelected = selectId.contains(item.id) || item.isMust
            findViewById<TextView>(R.id.tv_text).setBackgroundResource(
                if (isSelected) R.drawable.coupon_select_course_activity_list_item_1 else R.drawable.coupon_select_course_activity_list_item_0
            )
            findViewById<TextView>(R.id.tv_text).setTextColor((if (isSelected) 0xffffffff else 0xff333333).toInt())
            findViewById<TextView>(R.id.tv_text).text = item.name
            setOnClickListener {
                if (!item.isMust) {
                    if (selectId.contains(item.id)) {
                        selectId.remove(item.id)
                    } else {
                        // With chooseNum 2 and {3,5} already selected, tapping 7 changes nothing,
                        // while tapping 5 removes it and frees a slot.
                        if (selectId.size < this@SelectCourseActivity.data.chooseNum) {
                            selectId.add(item.id)
                        }
                    }
                }
                // Rebinds every item, since each row reads its look from selectId rather than from
                // its own state.
                this@SelectCourseActivity.findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
            }
        }

    companion object {
        const val INTENT_COUPON_BEAN = "intent_couponBean"
        fun start(context: Context, couponBean: CouponItem) {
            val intent = Intent(context, SelectCourseActivity::class.java)
            intent.putExtra(INTENT_COUPON_BEAN, couponBean)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.coupon_select_course_activity)
        findViewById<TextView>(R.id.btn_cancel).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.btn_convert).setOnClickListener {
            convertApi()
        }
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            setNestedScrollingEnabled(false)
            layoutManager = GridLayoutManager(this@SelectCourseActivity, 3, GridLayoutManager.VERTICAL, false)
            // Gaps of 16dp fall only between cells, not at the outer edges.
            addItemDecoration(GridSpacingDecoration().setSpacing(dp2px(16)).setSpanCount(3).setIncludeEdge(false))
            adapter = this@SelectCourseActivity.adapter
        }
        loadData()
    }

    private fun loadData() = findViewById<NetworkStateView>(R.id.networkStateView).launch(this) {
        // data is assigned before submitList, so items that exist can always read chooseNum in
        // their click handler.
        data = CouponApiService.getMealInfo(couponBean.couponDetailId).data()
        findViewById<ImageView>(R.id.iv_image).loadUrl(this@SelectCourseActivity, data.bannerPicUrl)
        findViewById<TextView>(R.id.tv_title).text = data.name
        findViewById<TextView>(R.id.tv_desc).text = data.remark
        findViewById<TextView>(R.id.tv_selectHint).text = "以下科目任选${data.chooseNum}"
        adapter.submitList(data.mealGroupList)
    }

    private fun convertApi() = loadingDialog.launch(this) {
        // The ids are joined as, for example, "3,5", in the set's iteration order rather than tap
        // order.
        CouponApiService.useCoupon(couponBean.couponDetailId, selectId.joinToString(",")).dataOrNull()
        showToast("")
        // This runs only after the redeem call has returned.
        IntHolder.second.value = couponBean.id
        finish()
    }
}
