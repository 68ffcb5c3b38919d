/*
 * Converts between dp, sp and pixels using the context's display metrics density factors, rounding
 * each result to a whole number; the top-level dp2px just forwards to the object.
 */
package app.android.dimens

import android.content.Context

object DensityUtils {

    fun dp2px(context: Context, dpValue: Int): Int {
        val scale = context.resources.displayMetrics.density
        // Adding 0.5 before truncating rounds half up for non-negative values: at density 2.75, 10
        // dp gives 27.5 + 0.5 = 28.0, so 28 px.
        return (dpValue * scale + 0.5f).toInt()
    }

    fun px2dp(context: Context, pxValue: Int): Int {
        val scale = context.resources.displayMetrics.density
        return (pxValue / scale + 0.5f).toInt()
    }

    fun px2sp(context: Context, pxValue: Int): Int {
        // scaledDensity includes the user's font size setting, so sp results change with it while
        // dp results do not.
        val fontScale = context.resources.displayMetrics.scaledDensity
        return (pxValue / fontScale + 0.5f).toInt()
    }

    fun sp2px(context: Context, spValue: Int): Int {
        val fontScale = context.resources.displayMetrics.scaledDensity
        return (spValue * fontScale + 0.5f).toInt()
    }

}

fun dp2px(context: Context, dpValue: Int) = DensityUtils.dp2px(context, dpValue)
