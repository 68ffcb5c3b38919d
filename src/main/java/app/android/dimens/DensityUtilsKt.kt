package app.android.dimens

import android.content.Context
import androidx.fragment.app.Fragment

fun Context.dp2px(dpValue: Int) = DensityUtils.dp2px(this, dpValue)

fun Context.px2dp(dpValue: Int) = DensityUtils.px2dp(this, dpValue)

fun Context.px2sp(spValue: Int) = DensityUtils.px2sp(this, spValue)

fun Context.sp2px(pxValue: Int) = DensityUtils.sp2px(this, pxValue)

/**
 * A fragment with no attached context yields 0.
 */
fun Fragment.dp2px(dpValue: Int) = context?.dp2px(dpValue) ?: 0

fun Fragment.px2dp(pxValue: Int) = context?.px2dp(pxValue) ?: 0

fun Fragment.px2sp(spValue: Int) = context?.px2sp(spValue) ?: 0

fun Fragment.sp2px(pxValue: Int) = context?.sp2px(pxValue) ?: 0

/**
 * If the dimen is not found, getIdentifier returns 0 and getDimensionPixelSize throws.
 */
fun Context.getStatusBarHeight(): Int =
    resources.getDimensionPixelSize(
        resources.getIdentifier("status_bar_height", "dimen", "android")
    )
