/*
 * Shows coupons as a vertical list of cards in one of two styles, or a single placeholder card
 * when there is nothing to show. setData keeps only type 1 and type 2 coupons, wraps each in an
 * item class, and hands the list to the adapter. The adapter picks a layout and binder by the
 * item's class. Each binder fills text from the coupon and switches backgrounds, colors and the
 * divider image on isExpired. A click on a card that has not expired reaches the caller through
 * clickItem, which is read at click time, so it can be assigned before or after setData.
 */
package com.solrarel.ui.coupon

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrarel.R
import api.coupon.bean.CouponItem
import app.recyclerview.SimpleAdapter
import app.android.dimens.DensityUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CouponListView(
    context: Context,
    attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {
    /**
     * Open so that the adapter can tell card styles apart by subclass while binders still reach
     * the coupon through one shared field.
     */
    open class BaseItem(val coupon: CouponItem)
    /**
     * The placeholder carries a blank CouponItem only to satisfy BaseItem; its binder never reads
     * it.
     */
    class Empty() : BaseItem(CouponItem())
    class ConvertItem(coupon: CouponItem) : BaseItem(coupon)
    class DiscountItem(coupon: CouponItem) : BaseItem(coupon)

    /**
     * Each addClassListItem call pairs an item class with a layout resource and a binder lambda.
     * The three calls cover every subclass that setData can produce.
     */
    private val adapter: SimpleAdapter<BaseItem> = SimpleAdapter<BaseItem>()
        .addClassListItem(
            ConvertItem::class.java,
            R.layout.coupon_list_activity_list_item_convert,
            { item: ConvertItem ->
                val coupon = item.coupon
                /**
                 * Read once so that all the style switches below agree for this bind.
                 */
                val expired = coupon.isExpired
                findViewById<TextView>(R.id.tv_title).text = coupon.name
                findViewById<TextView>(R.id.tv_validity1).text =
                    "有效期至：${formatDate(coupon.dueTime)}"
                findViewById<TextView>(R.id.tv_label1).setBackgroundResource(
                    if (expired) R.drawable.coupon_list_activity_list_item_invalid_background
                    else R.drawable.coupon_list_activity_list_item_convert_background
                )
                /**
                 * Color literals above Int.MAX_VALUE are Long in Kotlin. toInt keeps the 32 ARGB
                 * bits that setTextColor expects.
                 */
                findViewById<TextView>(R.id.tv_label1).setTextColor(
                    if (expired) 0xFF666666.toInt() else 0xFF2365FC.toInt()
                )
                findViewById<ImageView>(R.id.iv_line1).setImageResource(
                    if (expired) R.drawable.coupon_list_activity_list_item_line_gray
                    else R.drawable.coupon_list_activity_list_item_line_blue
                )
                findViewById<LinearLayout>(R.id.v_content1).setBackgroundResource(
                    if (expired) R.drawable.coupon_list_activity_list_item_invalid_background
                    else R.drawable.coupon_list_activity_list_item_convert_background
                )
                findViewById<TextView>(R.id.btn_use1).setBackgroundResource(
                    if (expired) R.drawable.coupon_list_activity_list_item_invalid_btn_user_background
                    else R.drawable.coupon_list_activity_list_item_convert_btn_user_background
                )
                findViewById<TextView>(R.id.btn_use1).text = coupon.stateText

                /**
                 * The check reads isExpired when the click happens, not the value captured at bind
                 * time. Expired cards stay clickable in the view but never call clickItem.
                 */
                setOnClickListener {
                    if (!coupon.isExpired) {
                        clickItem(coupon)
                    }
                }
            }
        )
        .addClassListItem(
            DiscountItem::class.java,
            R.layout.coupon_list_activity_list_item_discount,
            { item: DiscountItem ->
                val coupon = item.coupon
                val expired = coupon.isExpired
                findViewById<TextView>(R.id.tv_price).text = coupon.reduce
                // Builds the description from the threshold (valid) followed by the amount off
                // (reduce).
                findViewById<TextView>(R.id.tv_desc).text = "满${coupon.valid}减${coupon.reduce}"
                findViewById<TextView>(R.id.tv_validity2).text =
                    "有效期至：${formatDate(coupon.dueTime)}"
                findViewById<TextView>(R.id.tv_label2).setBackgroundResource(
                    if (expired) R.drawable.coupon_list_activity_list_item_invalid_background
                    else R.drawable.coupon_list_activity_list_item_discount_background
                )
                findViewById<TextView>(R.id.tv_priceLabel).setTextColor(
                    if (expired) 0xFF666666.toInt() else 0xFFFF6333.toInt()
                )
                findViewById<TextView>(R.id.tv_price).setTextColor(
                    if (expired) 0xFF666666.toInt() else 0xFFFF6333.toInt()
                )
                findViewById<TextView>(R.id.tv_desc).setTextColor(
                    if (expired) 0xFF666666.toInt() else 0xFFFF6333.toInt()
                )
                findViewById<TextView>(R.id.tv_label2).setTextColor(
                    if (expired) 0xFF666666.toInt() else 0xFFFF6333.toInt()
                )
                findViewById<ImageView>(R.id.iv_line2).setImageResource(
                    if (expired) R.drawable.coupon_list_activity_list_item_line_gray
                    else R.drawable.coupon_list_activity_list_item_line_orange
                )
                findViewById<LinearLayout>(R.id.v_content2).setBackgroundResource(
                    if (expired) R.drawable.coupon_list_activity_list_item_invalid_background
                    else R.drawable.coupon_list_activity_list_item_discount_background
                )
                findViewById<TextView>(R.id.btn_use2).setBackgroundResource(
                    if (expired) R.drawable.coupon_list_activity_list_item_invalid_btn_user_background
                    else R.drawable.coupon_list_activity_list_item_discount_btn_user_background
                )
                findViewById<TextView>(R.id.btn_use2).text = coupon.stateText

                setOnClickListener {
                    if (!coupon.isExpired) {
                        clickItem(coupon)
                    }
                }
            }
        )
        .addClassListItem(
            Empty::class.java,
            R.layout.coupon_list_activity_list_item_empty,
            { item: Empty -> }
        )

    /**
     * Uses the device's default locale and time zone. The binders only use it through formatDate,
     * after construction has finished.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    private val itemDecoration = object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            super.getItemOffsets(outRect, view, parent, state)
            outRect.left = DensityUtils.dp2px(context, 16) /*左*/
            outRect.top =
                if (parent.getChildAdapterPosition(view) > 0) 0 else DensityUtils.dp2px(context, 12)/*上*/
            outRect.right = DensityUtils.dp2px(context, 16) /*右*/
            outRect.bottom = DensityUtils.dp2px(context, 12)   /*下*/
        }
    }

    /**
     * The default does nothing, so clicks before assignment are ignored.
     */
    var clickItem: (CouponItem) -> Unit = {}

    /**
     * Runs after adapter and itemDecoration are initialised because Kotlin runs initializers in
     * declaration order. If this block were moved above them, it would see null values.
     */
    init {
        layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        addItemDecoration(itemDecoration)
        setAdapter(adapter)
    }

    /**
     * For example, types [1, 3, 2] give [DiscountItem, ConvertItem], while [3] or an empty list
     * gives [Empty]. The else branch only ever sees type 2 because of the filter.
     */
    fun setData(list: ArrayList<CouponItem>) {
        adapter.setData(
            list.filter { it.type == 1 || it.type == 2 }.map {
                when (it.type) {
                    1 -> DiscountItem(it)
                    else -> ConvertItem(it)
                }
            }.ifEmpty { listOf(Empty()) }
        )
    }

    /**
     * The time is taken as epoch milliseconds, since that is what Date(Long) expects. For example,
     * 0 prints as 1970-01-01 in a UTC zone, but it may print as the previous day in zones west of
     * UTC.
     */
    private fun formatDate(time: Long): String {
        return dateFormat.format(Date(time))
    }
}
