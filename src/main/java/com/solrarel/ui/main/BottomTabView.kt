/*
 * A horizontal bottom bar of five equal-width tabs that is linked to a ViewPager through bind. A
 * tab click moves the pager to the page with the same index. The pager's scroll callback
 * cross-fades each tab between its normal and selected icon and label. Until bind is called,
 * viewPager is null, so clicks do nothing and no fading happens.
 */
package com.solrarel.ui.main

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.viewpager.widget.ViewPager
import com.solrarel.R
import app.android.dimens.dp2px

class BottomTabView(
	context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

	private val homeItem = TabItemView(context).setItem("首页", R.drawable.main_tab_home_0, R.drawable.main_tab_home_1)
	private val courseItem = TabItemView(context).setItem("课程", R.drawable.main_tab_course_0, R.drawable.main_tab_course_1)
	private val learnItem = TabItemView(context).setItem("学习", R.drawable.main_tab_learn_0, R.drawable.main_tab_learn_1)
	private val exerciseItem = TabItemView(context).setItem("题库", R.drawable.main_tab_exercise_0, R.drawable.main_tab_exercise_1)
	private val mineItem = TabItemView(context).setItem("我的", R.drawable.main_tab_mine_0, R.drawable.main_tab_mine_1)

	private var viewPager: ViewPager? = null
	/**
	 * On each scroll event, every tab gets a selected-layer alpha: the page being left fades out,
	 * the page being entered fades in, and all other tabs get 0.
	 */
	private val onPageChangeCallback = object : ViewPager.SimpleOnPageChangeListener() {
		// Cross-fades the two tabs the pager is currently scrolling between
		override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
			val childCount = childCount
			if (childCount == 0) {
				return
			}
			// For example, position 1 with offset 0.25 gives tab 1 a scale of 0.75, tab 2 a scale
			// of 0.25, and the rest 0. The modulo makes the right neighbour of the last tab wrap
			// to index 0.
			val leftPosition = position % childCount
			val rightPosition = (position + 1) % childCount
			for (i in 0 until childCount) {
				// The cast holds because init only adds TabItemView children, in page order.
				val tabItem = getChildAt(i) as TabItemView
				val scale: Float = when (i) {
					// If left and right are the same index, as with one child, the left branch
					// wins.
					leftPosition -> 1 - positionOffset
					rightPosition -> positionOffset
					else -> 0f
				}
				tabItem.setAlphaScale(scale)
			}
		}
	}

	init {
		orientation = HORIZONTAL
		val items = listOf(homeItem, courseItem, learnItem, exerciseItem, mineItem)
		items.forEachIndexed { index, item ->
			addView(item)
			// index is captured per tab, so a tab's position in the bar must match its page index
			// in the pager.
			item.setOnClickListener { viewPager?.setCurrentItem(index, true) }
		}
	}

	fun bind(viewPager: ViewPager) {
		this.viewPager = viewPager
		viewPager.addOnPageChangeListener(onPageChangeCallback)
	}

	class TabItemView(
		context: Context, attrs: AttributeSet? = null
	) : FrameLayout(context, attrs) {

		private val view = View.inflate(context, R.layout.main_home_bottom_tab_item, this)
		private val normalIcon = view.findViewById<ImageView>(R.id.iv_0)
		private val selectedIcon = view.findViewById<ImageView>(R.id.iv_1)
		private val normalLabel = view.findViewById<TextView>(R.id.tv_0)
		private val selectedLabel = view.findViewById<TextView>(R.id.tv_1)

		init {
			// A width of 0 with weight 1 shares the bar's width equally among the tabs, and each
			// tab is 56dp tall.
			layoutParams = LinearLayout.LayoutParams(0, dp2px(context, 56), 1f)
		}

		/**
		 * Returns this so a tab can be built and configured in one expression.
		 */
		fun setItem(string: String, @DrawableRes icon0: Int, @DrawableRes icon1: Int): TabItemView {
			normalIcon.setImageResource(icon0)
			selectedIcon.setImageResource(icon1)
			normalLabel.text = string
			selectedLabel.text = string
			return this
		}

		/**
		 * The two layers' alphas always add up to 1: a scale of 1 shows only the selected look and
		 * 0 shows only the normal look.
		 */
		fun setAlphaScale(scale: Float) {
			selectedIcon.alpha = scale
			selectedLabel.alpha = scale
			normalIcon.alpha = 1 - scale
			normalLabel.alpha = 1 - scale
		}
	}
}
