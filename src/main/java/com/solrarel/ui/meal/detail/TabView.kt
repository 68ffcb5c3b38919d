/*
 * Builds a horizontal tab strip from a string-array resource, with one TextView per label placed
 * between equal-weight spacer views. A tab click only passes its index to onClickItem and does not
 * restyle anything, so the caller must call setSelect to move the highlight.
 */
package com.solrarel.ui.meal.detail

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.solrarel.R

class TabView(context: Context?, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    var onClickItem: (Int) -> Unit

    init {
        orientation = HORIZONTAL
        onClickItem = fun(index: Int){}
        // The leading spacer plus one after each tab gives N labels N+1 spacers, leaving equal
        // gaps at both ends.
        resources.getStringArray(R.array.pack_detail_tab_array)
            .also { addView(getSpaceView()) }
            .forEachIndexed { index, text ->
                addView(createView(index, text))
                addView(getSpaceView())
            }
        setSelect(0)
    }

    private fun createView(index: Int, text: String): TextView {
        return TextView(context).apply {
            this.text = text
            tag = index
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            gravity = Gravity.CENTER
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
            setOnClickListener { onClickItem(index) }
        }
    }

    private fun getSpaceView(): View {
        return View(context).apply {
            // Zero width with weight 1 makes each spacer take an equal share of the width the tabs
            // leave free.
            layoutParams = LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
        }
    }

    fun setSelect(position: Int) {
        for (i in 0 until childCount) {
            val view = getChildAt(i)
            if (view is TextView) {
                // Only tabs carry an Int tag; the is-check skips the spacers, which have none.
                val tag = view.tag as Int
                view.setTextColor((if (tag == position) 0xff333333 else 0xff999999).toInt())
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (tag == position) 14f else 12f)
            }
        }
    }
}
