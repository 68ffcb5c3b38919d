package com.solrarel.ui.main.home.banner

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.android.dimens.dp2px
import app.android.pager.PagerScroller
import app.imageutil.loadUrlWithDefault
import com.makeramen.roundedimageview.RoundedImageView
import com.solrarel.R
import app.course.model.Banner as BannerBean
import com.solrarel.ui.meal.detail.MealDetailActivity
import com.solrarel.ui.web.WebViewActivity
import kotlinx.android.synthetic.main.main_home_banner_view.view.*

class BannerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val data = arrayListOf<BannerBean>()
    private val adapter = BannerAdapter()

    private val onPageChangeCallback = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            // Pages repeat through the list, so with 3 banners page 301 shows "2/3".
            tv_index.text = "${position % data.size + 1}/${data.size}"
        }

        override fun onPageScrollStateChanged(state: Int) {
            super.onPageScrollStateChanged(state)
            // Dragging pauses auto-advance; returning to idle restarts the full 5 s countdown, so
            // a swipe is never followed by an immediate jump.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                PagerScroller.scroll(context, viewPager, 350)
                startScroll()
            } else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                PagerScroller.scroll(context, viewPager, 150)
                stopScroll()
            }
        }
    }

    init {
        inflate(context, R.layout.main_home_banner_view, this)

        // Skipped in the layout editor preview.
        if (!isInEditMode) {
            viewPager.addOnPageChangeListener(onPageChangeCallback)
            viewPager.pageMargin = dp2px(context, 16)
            viewPager.adapter = adapter
        }
    }

    fun setData(list: List<BannerBean>) {
        data.clear()
        data.addAll(list)
        adapter.notifyDataSetChanged()
        startScroll()
        // Start far from position 0 so the endless pager can also be swiped backwards
        if (data.isNotEmpty() && viewPager.currentItem == 0) {
            // With 3 banners this lands on page 300, which maps to data[0] and leaves hundreds of
            // pages to swipe back through.
            viewPager.setCurrentItem(data.size * 100 + viewPager.currentItem % data.size, false)
        }
    }

    private val scrollRunnable = Runnable {
        val count = adapter.count
        if (count <= 0) {
            return@Runnable
        }
        val next = viewPager.currentItem + 1
        // Only reached at the Int.MAX_VALUE end; it wraps to 0 without animation.
        if (next >= count) {
            viewPager.setCurrentItem(0, false)
        } else {
            viewPager.setCurrentItem(next, true)
        }
        startScroll()
    }

    fun startScroll() {
        // Clearing first keeps at most one pending advance, however often this is called.
        stopScroll()
        if (data.isEmpty()) {
            return
        }
        postDelayed(scrollRunnable, 5 * 1000)
    }

    fun stopScroll() {
        removeCallbacks(scrollRunnable)
    }

    private val onClick = { shareInfo: BannerBean ->
        if (shareInfo.httpUrl.startsWith("http")) {
            WebViewActivity.start(context, shareInfo.httpUrl)
        } else {
            if (shareInfo.linkCombo > 0) {
                MealDetailActivity.launch(context, shareInfo.linkCombo)
            }
        }
    }

    private inner class BannerAdapter : PagerAdapter() {

        private val viewList = ArrayList<ImageView>()

        private fun createImageView() : ImageView{
            return RoundedImageView(context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                scaleType = ImageView.ScaleType.CENTER_CROP
                cornerRadius = dp2px(context, 4).toFloat()
            }
        }

        override fun isViewFromObject(view: View, t: Any): Boolean {
            return view == t
        }

        // Practically endless page count so the banner can loop
        override fun getCount(): Int {
            if (data.isEmpty()) {
                return 0
            }
            return Int.MAX_VALUE
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val shareInfo = data[position % data.size]
            // Reuses a page released by destroyItem; it is taken out of the pool so no view is
            // attached to two pages.
            val imageView = viewList.lastOrNull() ?: createImageView()
            viewList.remove(imageView)
            container.addView(imageView)
            imageView.loadUrlWithDefault(imageView, shareInfo.logoUrl)
            // Rebound on every reuse so a recycled view opens its current banner.
            imageView.setOnClickListener { onClick(shareInfo) }
            return imageView
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            val imageView = `object` as ImageView
            container.removeView(imageView)
            viewList.add(imageView)
        }
    }

}
