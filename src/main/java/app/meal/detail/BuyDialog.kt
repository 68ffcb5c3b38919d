/*
 * Shows a bottom sheet where the user picks one group of a meal and buys it. setCourseDetail
 * stores the meal and fills the picker. Each pick updates the title, price and struck-through
 * original price, then reports the group through onSelect. The buy button calls onBuy only for a
 * logged-in user once a meal is stored and a group is picked; a logged-out user is sent to the
 * login screen instead.
 */
package app.meal.detail

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.solrarel.UserSession
import app.course.model.MealDetail
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.solrarel.R
import com.solrarel.ui.account.login.LoginActivity
import com.solrarel.ui.meal.detail.SelectMealView

class BuyDialog(
    context: Context,
    onSelect: (item: MealDetail.Group) -> Unit,
    onBuy: (item: MealDetail.Group, mealDetail: MealDetail) -> Unit
) : BottomSheetDialog(context, R.style.BottomSheetDialog) {

    private val titleView: TextView
    private val timeView: TextView
    private val priceView: TextView
    private val totalFeeView: TextView
    private val courseSelectView: SelectMealView
    private val buyButton: View

    /**
     * Stays null until setCourseDetail runs, so buy clicks before that do nothing.
     */
    private var mealDetail: MealDetail? = null

    val selectItem: MealDetail.Group? get() = courseSelectView.selectItem
    val selectIndex: Int get() = courseSelectView.selectIndex

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.pack_detail_buy_dialog, null)
        setContentView(view)

        titleView = view.findViewById(R.id.tv_title)
        timeView = view.findViewById(R.id.tv_time)
        priceView = view.findViewById(R.id.tv_price)
        totalFeeView = view.findViewById(R.id.tv_totleFee)
        courseSelectView = view.findViewById(R.id.courseSelectView)
        buyButton = view.findViewById(R.id.btn_buy)
        // Strikes through the original price so it reads as the price before the discount.
        totalFeeView.paint.flags = totalFeeView.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
        buyButton.setOnClickListener {
            // onBuy runs only when all three hold: the user is logged in, a meal is stored and a
            // group is selected. A logged-in user missing either of the last two gets no response.
            if (UserSession.isLogin()) {
                val mealDetail = this.mealDetail
                if (mealDetail != null) {
                    val item = courseSelectView.selectItem
                    if (item != null) {
                        onBuy(item, mealDetail)
                    }
                }
            } else {
                LoginActivity.start(context)
            }
        }
        courseSelectView.setOnClickItem {
            titleView.text = it.name
            priceView.text = toPriceString(it.currentFee)
            // The float values are compared, not the strings, so "30" and "30.0" count as equal
            // and hide the original price. A fee that does not parse gives null, so two
            // unparseable fees also hide it. For example, current "19.9" and total "29.9" show
            // "¥19.9" with "¥29.9" struck through.
            totalFeeView.text =
                if (it.currentFee.toFloatOrNull() == it.totalFee.toFloatOrNull()) "" else toPriceString(
                    it.totalFee
                )
            onSelect(it)
        }
    }

    /**
     * Must be called before a buy can go through, because the click handler reads the stored meal.
     */
    fun setCourseDetail(mealDetailBean: MealDetail) {
        mealDetail = mealDetailBean
        courseSelectView.setData(mealDetailBean.groupList)
    }

    /**
     * An empty price, or one that parses to zero, shows a fixed label instead of an amount. Any
     * other text gets a "¥" prefix unchanged, even if it does not parse as a number.
     */
    private fun toPriceString(price: String) =
        if (price.isEmpty() || price.toFloatOrNull() == 0f) "免费" else ("¥$price")

}
