/*
 * Shows a horizontally scrolling strip of text tabs that follows a ViewPager. A FrameLayout holds
 * the row of ItemView tabs with an IndicatorView bar layered at the bottom. After bind registers
 * pageChangeCallback, each page scroll blends tab text colors, resizes and slides the indicator
 * between the two tabs involved, and scrolls the strip so the active tab stays centered. setData
 * rebuilds the tabs and, on a posted runnable, replays the callback at offset 0 for the pager's
 * current item, or item 0 when no pager is bound.
 */
package com.solrarel.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.android.dimens.dp2px
import com.solrarel.R

class TabView(context: Context, attrs: AttributeSet?) : HorizontalScrollView(context, attrs) {

    private var viewPager: ViewPager? = null
    private val indicatorView by lazy { IndicatorView(context) }
    private val tabView by lazy {
        LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            orientation = LinearLayout.HORIZONTAL
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }
    private val frameLayout by lazy {
        FrameLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
            addView(tabView)
            // Added after tabView, so the indicator draws over the tab row.
            addView(indicatorView)
        }
    }
    /**
     * Text colors that ItemView.updateColor blends between: fraction 0 gives normalColor and
     * fraction 1 gives selectColor.
     */
    private var normalColor = 0xff999999.toInt()
    private var selectColor = 0xff333333.toInt()
    private val indicatorScale = 0.8f

    inner class IndicatorView(context: Context, attrs: AttributeSet? = null) :
        View(context, attrs) {
        init {
            setBackgroundResource(R.drawable.tab_view_indicator)
            layoutParams = FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, context.dp2px(3), Gravity.BOTTOM)
        }
    }

    @SuppressLint("AppCompatCustomView")
    inner class ItemView(context: Context, padding: Int) : TextView(context, null) {
        init {
            layoutParams = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
            this.setPadding(padding, 0, padding, 0)
            this.gravity = Gravity.CENTER
            this.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            // Fraction 1 gives selectColor, so every new tab starts in the selected color until
            // the first page-scroll callback recolors it.
            updateColor(1f)
        }

        fun updateColor(value: Float) {
            this.setTextColor(blendColor(value, normalColor, selectColor))
        }

        // Interpolates each ARGB channel from min towards max by the given fraction
        private fun blendColor(fraction: Float, min: Int, max: Int): Int {
            // Example: blending normalColor 0xff999999 toward selectColor 0xff333333 at fraction
            // 0.5 gives red 153 + (51 - 153) * 0.5 = 102, i.e. 0x66, while alpha stays 0xFF.
            val alpha = min shr 24 and 0xFF
            val red = min shr 16 and 0xFF
            val green = min shr 8 and 0xFF
            val blue = min and 0xFF

            val selectAlpha =
                alpha + (((max shr 24 and 0xFF) - alpha) * fraction).toInt()

            val selectRed =
                red + (((max shr 16 and 0xFF) - red) * fraction).toInt()

            val selectGreen =
                green + (((max shr 8 and 0xFF) - green) * fraction).toInt()

            val selectBlue =
                blue + (((max and 0xFF) - blue) * fraction).toInt()

            return ((selectAlpha shl 24)) or
                    ((selectRed shl 16)) or
                    ((selectGreen shl 8)) or
                    (selectBlue)
        }
    }

    init {
        setHorizontalScrollBarEnabled(false)
        addView(frameLayout)
        context.obtainStyledAttributes(attrs, R.styleable.TabView).apply {
            // A missing entries attribute yields an empty list, so the strip starts with no tabs.
            var dataTemp = getTextArray(R.styleable.TabView_android_entries) ?: arrayOf()
            var padding = getDimensionPixelSize(R.styleable.TabView_tab_view_item_padding, context.dp2px(16))
            // The attributes are read into locals before recycle, so setData does not touch the
            // recycled TypedArray.
            recycle()
            setData(dataTemp.map { it.toString() }, padding)
        }
    }

    fun setData(
        stringList: List<String>,
        itemPadding: Int = context.dp2px(16)
    ) {
        // Only the tab row is cleared; the indicator lives in frameLayout and survives a rebuild.
        tabView.removeAllViews()
        for (index in stringList.indices) {
            val item = ItemView(context, itemPadding).also {
                it.text = stringList[index]
                // Before bind, viewPager is null and a tap does nothing.
                it.setOnClickListener { viewPager?.setCurrentItem(index, true) }
            }
            tabView.addView(item)
        }
        // Posted so it runs after this call returns; tabs that still have zero width are retried
        // by onPageScrolled itself.
        post { setSelect(viewPager?.currentItem ?: 0) }
    }

    fun bind(viewPager: ViewPager?) {
        this.viewPager = viewPager
        this.viewPager?.addOnPageChangeListener(pageChangeCallback)
    }

    private val pageChangeCallback = object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(fromPage: Int, positionOffset: Float, positionOffsetPixels: Int) {
            val count = tabView.childCount
            if (count == 0) return
            // Modulo maps pages onto tabs and wraps the last tab to the first: with 3 tabs,
            // fromPage 2 gives toIndex 0.
            val fromIndex = fromPage % count
            val toIndex = (fromPage + 1) % count
            for (index in 0 until count) {
                val item = tabView.getChildAt(index) as ItemView
                // At offset 0.25 the from tab gets 0.75, the next tab 0.25 and all others
                // normalColor; with one tab both indices are 0 and the first branch wins.
                item.updateColor(
                    if (index == fromIndex) {
                        1 - positionOffset
                    } else if (index == toIndex) {
                        positionOffset
                    } else {
                        0f
                    }
                )
            }
            val fromView = tabView.getChildAt(fromIndex)
            val toView = tabView.getChildAt(toIndex)

            // Until both tabs are laid out, the same call is retried every 100 ms.
            if (fromView.width == 0 || toView.width == 0) {
                postDelayed({ onPageScrolled(fromPage, positionOffset, positionOffsetPixels) }, 100)
                return
            }
            //indicator
            val layoutParams = (indicatorView.layoutParams as FrameLayout.LayoutParams)
            //start
            val startWidth =
                fromView.width * indicatorScale - fromView.paddingLeft - fromView.paddingRight
            val startLeft = fromView.left + (fromView.width - startWidth) / 2
            //end
            val endWidth =
                toView.width * indicatorScale - toView.paddingLeft - toView.paddingRight
            val endLeft = toView.left + (toView.width - endWidth) / 2
            //update
            layoutParams.width = (startWidth + (endWidth - startWidth) * positionOffset).toInt()
            layoutParams.leftMargin = (startLeft + (endLeft - startLeft) * positionOffset).toInt()
            indicatorView.layoutParams = layoutParams
            //scroll so the tab is centered
            smoothScrollTo(
                ((fromView.left - (width - fromView.width) / 2f)
                        + ((toView.left - (width - toView.width) / 2f) - (fromView.left - (width - fromView.width) / 2f)) * positionOffset).toInt(),
                0
            )
        }

        // Selection is derived only from onPageScrolled, so these callbacks do nothing.
        override fun onPageSelected(position: Int) = Unit

        override fun onPageScrollStateChanged(scrollState: Int) = Unit
    }

    private fun setSelect(index: Int) {
        // Offset 0 paints this tab fully selected, all others normal, and snaps the indicator and
        // scroll to it.
        pageChangeCallback.onPageScrolled(index, 0f, 0)
    }

}
