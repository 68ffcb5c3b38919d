package app.android.pager

import android.content.Context
import android.view.animation.DecelerateInterpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager

/**
 * Gives a ViewPager's page changes a fixed scroll duration in ms, by replacing its private
 * scroller (ViewPager has no setter for it).
 */
object PagerScroller {
    fun scroll(context: Context, viewPager: ViewPager, duration: Int) {
        val field = ViewPager::class.java.getDeclaredField("mScroller")
        field.isAccessible = true
        field.set(viewPager, FixedScroller(context, duration))
    }

    private class FixedScroller(context: Context, private val fixedDuration: Int) : Scroller(context, DecelerateInterpolator()) {
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) =
            super.startScroll(startX, startY, dx, dy, fixedDuration)
    }
}
