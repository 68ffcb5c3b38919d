/*
 * Draws a horizontal row of five tabs and rebuilds every child view from tabTitles, commentNum and
 * selectIndex whenever one of them changes. Each setter skips the rebuild when the value is
 * unchanged. A tap only reports the tab's index through onClickItem and does not move the
 * selection, so the caller must call setSelect.
 */
package com.solrarel.ui.meal.detail

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.core.view.isInvisible
import com.solrarel.R
import kotlinx.android.synthetic.main.meal_detail_activity_tab_item.view.*

class MealDetailTabView constructor(context: Context, attrs: AttributeSet? = null): LinearLayout(context, attrs){

    private val tabTitles = arrayListOf("\u8be6\u60c5", "\u8bb2\u5e08", "\u8bfe\u7a0b\u8868", "\u8bc4\u4ef7", "\u8bd5\u542c\u5355\u5143")

    private var commentNum: Int = 0

    private var selectIndex: Int = 0

    var onClickItem: (Int) -> Unit = {}

    init {
        updateView()
    }

    fun setCommentNum(num: Int) {
        if (commentNum == num) return
        commentNum = num
        updateView()
    }

    fun setSelect(index: Int) {
        if (selectIndex == index) return
        selectIndex = index
        updateView()
    }

    private fun createTabView(title: String, index: Int): View {
        // 评价数超过 99 时显示 99+
        val newTitle = title + if (index == 3) "(${if (commentNum > 99) "99+" else commentNum})" else ""

        val view = LayoutInflater.from(context).inflate(R.layout.meal_detail_activity_tab_item, this, false)
        view.tv_text.text = newTitle
        val select = this.selectIndex == index
        // 设置字体大小
        view.tv_text.textSize = 15f
        view.tv_text.setTextColor(if (select) 0xFF333333L.toInt() else 0xFF999999L.toInt())
        view.v_indicator.isInvisible = !select
        view.setOnClickListener {
            onClickItem(index)
        }
        return view
    }

    private fun updateView() {
        this.removeAllViews()
        // Zero-width spacer views with weight 1 go before, between and after the tabs, so the tabs
        // are spread evenly.
        this.addView(getSpaceView())
        tabTitles.forEachIndexed { index, title ->
            this.addView(createTabView(title, index))
            this.addView(getSpaceView())
        }
    }
    private fun getSpaceView() = View(context).apply {
        layoutParams = LayoutParams(0, 1, 1.0f)
    }
}
