/*
 * Extension shortcuts that forward Context and Fragment receivers to DensityUtils, plus a lookup
 * of the status bar height.
 */
package app.android.dimens

import android.content.Context
import androidx.fragment.app.Fragment

fun Context.dp2px(dpValue: Int) = DensityUtils.dp2px(this, dpValue)

fun Context.px2dp(pxValue: Int) = DensityUtils.px2dp(this, pxValue)

fun Context.px2sp(pxValue: Int) = DensityUtils.px2sp(this, pxValue)

fun Context.sp2px(spValue: Int) = DensityUtils.sp2px(this, spValue)

/**
 * A fragment with no attached context has a null context, so the conversion yields 0 instead of
 * throwing.
 */
fun Fragment.dp2px(dpValue: Int) = context?.dp2px(dpValue) ?: 0

fun Fragment.px2dp(pxValue: Int) = context?.px2dp(pxValue) ?: 0

fun Fragment.px2sp(pxValue: Int) = context?.px2sp(pxValue) ?: 0

fun Fragment.sp2px(spValue: Int) = context?.sp2px(spValue) ?: 0

/**
 * Resolves the platform's status_bar_height dimension by name and returns its size in pixels.
 */
fun Context.getStatusBarHeight(): Int =
    resources.getDimensionPixelSize(
        resources.getIdentifier("status_bar_height", "dimen", "android")
    )
