/*
 * Builds a horizontal tab bar with one TextView per entry of the live_detail_activity_tab array,
 * placed between weight-1 spacer views so the labels spread evenly. A click passes that tab's
 * index to onClickItem, and setSelect restyles the tabs to mark the chosen one; the first tab
 * starts selected.
 */
package com.solrarel.ui.main.home.live.detail

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.solrarel.R

/**
 * 横向标签栏，标签之间以等宽空白分隔
 */
class TabView(context: Context?, attributes: AttributeSet? = null) : LinearLayout(context, attributes) {

    /**
     * Defaults to a no-op; LiveDetailActivity sets it to its section scroll.
     */
    var onClickItem: (index: Int) -> Unit = {}

    init {
        orientation = HORIZONTAL
        val tabArray = resources.getStringArray(R.array.live_detail_activity_tab)
        // Children alternate spacer, tab, spacer, so child indices do not match tab positions, and
        // each tab carries its position in its tag.
        addView(getSpaceView())
        tabArray.forEachIndexed { index, s ->
            addView(getItemView(index, s))
            addView(getSpaceView())
        }
        setSelect(0)
    }

    private fun getItemView(position: Int, txt: String): TextView {
        return TextView(context).also {
            it.text = txt
            it.tag = position
            it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            it.gravity = Gravity.CENTER
            it.layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
            it.setOnClickListener {
                onClickItem(position)
            }
        }
    }

    private fun getSpaceView(): View {
        return View(context).also {
            // Zero width with weight 1 lets every spacer take an equal share of the leftover
            // width.
            it.layoutParams = LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
        }
    }

    /**
     * Only TextView children are tabs. The tab whose tag equals i gets 14sp and the first color,
     * the rest get 12sp and the second color, and an index with no tab leaves every tab
     * unselected.
     */
    fun setSelect(i: Int) {
        for (index in 0 until childCount) {
            val v = getChildAt(index)
            if (v is TextView) {
                val position = v.tag as Int
                v.setTextColor((if (position == i) 0xff333333 else 0xff999999).toInt())
                v.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (position == i) 14f else 12f)
            }
        }
    }

}
