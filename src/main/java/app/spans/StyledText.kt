/*
 * Wraps text in a SpannableString whose setters each attach one Android span over the range from
 * start up to end, all with the same span flags. Each call adds a new span object, so calls over
 * overlapping ranges combine their styles. Only the drawable and image setters return the
 * instance, which lets those two be chained.
 */
package app.spans

import android.graphics.BlurMaskFilter
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.BackgroundColorSpan
import android.text.style.ClickableSpan
import android.text.style.DynamicDrawableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.MaskFilterSpan
import android.text.style.RelativeSizeSpan
import android.text.style.ScaleXSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.SubscriptSpan
import android.text.style.SuperscriptSpan
import android.text.style.TypefaceSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import androidx.annotation.ColorInt

/**
 * 分段标签
 */
class StyledText(source: CharSequence) : SpannableString(source) {

    /**
     * 标签作用位
     */
    private val spanFlags = Spanned.SPAN_INCLUSIVE_EXCLUSIVE

    /**
     * 背景色
     */
    fun setBackgroundColor(start: Int, end: Int, @ColorInt color: Int) {
        // Each setter passes inclusive-exclusive flags, so text later inserted at a span's start
        // takes its style and text inserted at its end does not; start and end must lie within the
        // text with start not after end, or setSpan throws IndexOutOfBoundsException.
        setSpan(BackgroundColorSpan(color), start, end, spanFlags)
    }

    /**
     * 前景色
     */
    fun setForegroundColor(start: Int, end: Int, @ColorInt color: Int) {
        setSpan(ForegroundColorSpan(color), start, end, spanFlags)
    }

    /**
     * 字体样式
     * Typeface.NORMAL
     * Typeface.BOLD
     * Typeface.BOLD_ITALIC
     * Typeface.ITALIC
     */
    fun setStyle(start: Int, end: Int, style: Int) {
        setSpan(StyleSpan(style), start, end, spanFlags)
    }

    /**
     * 下划线
     */
    fun setUnderline(start: Int, end: Int) {
        setSpan(UnderlineSpan(), start, end, spanFlags)
    }

    /**
     * 模糊效果
     */
    fun setBlur(start: Int, end: Int, radius: Float, style: BlurMaskFilter.Blur) {
        setSpan(MaskFilterSpan(BlurMaskFilter(radius, style)), start, end, spanFlags)
    }

    /**
     * 下标
     */
    fun setSubscript(start: Int, end: Int) {
        setSpan(SubscriptSpan(), start, end, spanFlags)
    }

    /**
     * 上标
     */
    fun setSuperscript(start: Int, end: Int) {
        setSpan(SuperscriptSpan(), start, end, spanFlags)
    }

    /**
     * 删除线
     */
    fun setStrikethrough(start: Int, end: Int) {
        setSpan(StrikethroughSpan(), start, end, spanFlags)
    }

    /**
     * 文本缩放（设置和X轴的缩放值）
     */
    fun setScaleX(start: Int, end: Int, proportion: Float) {
        // proportion scales only glyph width, e.g. 2f draws the range twice as wide at the same
        // height.
        setSpan(ScaleXSpan(proportion), start, end, spanFlags)
    }

    /**
     * 链接标签
     */
    fun setUrl(start: Int, end: Int, url: String) {
        // URLSpan opens url through an intent when the range is clicked.
        setSpan(URLSpan(url), start, end, spanFlags)
    }

    /**
     * 绝对字体大小
     * @param dip Boolean：是否使用DisplayMetrics.density
     */
    fun setAbsoluteSize(start: Int, end: Int, size: Int, dip: Boolean = true) {
        // With dip true, size is in density-independent pixels, e.g. 16 becomes 32 pixels at
        // density 2; with false it is raw pixels.
        setSpan(AbsoluteSizeSpan(size, dip), start, end, spanFlags)
    }

    /**
     * 相对字体大小
     */
    fun setRelativeSize(start: Int, end: Int, proportion: Float) {
        // proportion multiplies the surrounding text size, e.g. 1.5f makes the range half again as
        // large.
        setSpan(RelativeSizeSpan(proportion), start, end, spanFlags)
    }

    /**
     * 字体样式
     * monospace
     * serif
     * sans-serif
     */
    fun setTypeface(start: Int, end: Int, family: String) {
        setSpan(TypefaceSpan(family), start, end, spanFlags)
    }

    /**
     * 点击事件设置，ClickableSpan
     */
    fun setClickable(start: Int, end: Int, clickableSpan: ClickableSpan) {
        // Clicks reach the span only when the TextView has a movement method such as
        // LinkMovementMethod.
        setSpan(clickableSpan, start, end, spanFlags)
    }

    /**
     * 替换样式，DynamicDrawableSpan
     */
    fun setDynamicDrawable(
        start: Int,
        end: Int,
        dynamicDrawableSpan: DynamicDrawableSpan
    ): StyledText {
        setSpan(dynamicDrawableSpan, start, end, spanFlags)
        // Returning this lets image and drawable replacements be chained.
        return this
    }

    /**
     * 图片替换，ImageSpan
     */
    fun setImage(start: Int, end: Int, imageSpan: ImageSpan): StyledText {
        setSpan(imageSpan, start, end, spanFlags)
        return this
    }

}
