/*
 * Draws a fixed-height title bar inside a FrameLayout: a back icon at the start, a one-line
 * centred title and an optional one-pixel bottom divider. Construction reads the XML attributes
 * once, pads the top for the status bar, then adds the back icon, title and line in that order.
 * onMeasure forces the height to the bar height plus that padding. By default the back icon
 * finishes the hosting Activity until setOnBackClickListener replaces it.
 */
package com.solrarel.view

import android.app.Activity
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.StringRes

import com.solrarel.R

import app.android.dimens.getStatusBarHeight

class TitleBarView constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    /**
     * Read once, in pixels. It serves as the bar height, the back icon's square size and the
     * title's side margins.
     */
    private val titleBarHeight = resources.getDimension(R.dimen.title_bar_height)

    /**
     * Created with resource 0, so it shows no image until init calls setBackIcon. It is square at
     * the bar height.
     */
    private val btn_back = getImageButton(0, titleBarHeight.toInt(), titleBarHeight.toInt(), Gravity.START).apply {
        setOnClickListener(FinishClickListener(context))
    }
    private val bottomLine = View(context).apply {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, 1, Gravity.BOTTOM)
        setBackgroundColor(0xFFDDDDDD.toInt())
    }
    private val tv_title = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        setTextColor(0xFF333333.toInt())
        includeFontPadding = false
        gravity = Gravity.CENTER_VERTICAL
        setLines(1)
        ellipsize = TextUtils.TruncateAt.END
        layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        ).apply {
            // Margins equal to the back icon's width keep the centred title clear of the icon and
            // keep it symmetric.
            marginStart = titleBarHeight.toInt()
            marginEnd = titleBarHeight.toInt()
        }
    }

    private val statusBarHeight: Int

    init {
        val typedArray: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.TitleBarView)
        val backIcon = typedArray.getResourceId(R.styleable.TitleBarView_tbv_tb_back_icon, R.drawable.btn_back_dark)
        val title = typedArray.getString(R.styleable.TitleBarView_title) ?: ""
        val titleColor = typedArray.getColor(R.styleable.TitleBarView_tbv_tb_title_color,
            0xFF333333.toInt()
        )
        val isAdjustStatusBar = typedArray.getBoolean(R.styleable.TitleBarView_tbv_tb_is_adjust_status_bar, true)
        val isShowBottomLine = typedArray.getBoolean(R.styleable.TitleBarView_tbv_tb_show_bottom_line, true)
        typedArray.recycle()

        // The value is 0 in the layout editor or when the attribute turns adjustment off.
        // Otherwise it is the real status bar height.
        statusBarHeight = if (!isInEditMode && isAdjustStatusBar) {
            context.getStatusBarHeight()
        } else {
            0
        }
        // This top padding pushes every child below the status bar, and onMeasure adds the same
        // amount to the height.
        setPadding(0, statusBarHeight, 0, 0)

        addView(btn_back)
        setBackIcon(backIcon)
        addView(tv_title)
        setTitle(title)
        setTitleColor(titleColor)
        addView(bottomLine)
        setShowBottomLine(isShowBottomLine)
    }

    /**
     * Example: with a 48px bar and a 24px status bar the view measures exactly 72px tall, whatever
     * height the parent offers. Width still follows the parent's spec.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(titleBarHeight.toInt() + statusBarHeight, MeasureSpec.EXACTLY)
        )
    }

    fun setTitle(@StringRes resId: Int) {
        tv_title.setText(resId)
    }

    fun setTitle(title: String?) {
        tv_title.text = title ?: ""
    }

    fun setTitleColor(color: Int) {
        tv_title.setTextColor(color)
    }

    fun setBackIcon(resId: Int) {
        btn_back.setImageResource(resId)
    }

    fun setBackIcon(bitmap: Bitmap) {
        btn_back.setImageBitmap(bitmap)
    }

    /**
     * Replaces the default finish behaviour. Passing null makes clicks do nothing instead of
     * finishing the Activity.
     */
    fun setOnBackClickListener(onClickListener: (() -> Unit)?) {
        btn_back.setOnClickListener(CallbackClickListener(onClickListener))
    }

    fun setShowBottomLine(isShow: Boolean) {
        bottomLine.visibility = if (isShow) VISIBLE else INVISIBLE
    }

    /**
     * Builds an ImageView that draws its image centred and unscaled, with a minimum size of the
     * bar height in both directions. Callers must always supply gravity.
     */
    fun getImageButton(resId: Int, width:Int = LayoutParams.WRAP_CONTENT, height: Int = LayoutParams.MATCH_PARENT, gravity: Int) =
        ImageView(context).apply {
                setImageResource(resId)
                layoutParams = LayoutParams(width, height, gravity)
                scaleType = ImageView.ScaleType.CENTER
                minimumHeight = titleBarHeight.toInt()
                minimumWidth = titleBarHeight.toInt()
        }

    class CallbackClickListener(private val callback: (() -> Unit)?) : View.OnClickListener {
        override fun onClick(v: View?) {
            callback?.invoke()
        }
    }

    class FinishClickListener(private val context: Context) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Does nothing when the context is not itself an Activity, for example a
            // ContextThemeWrapper.
            if (context is Activity) context.finish()
        }
    }
}
