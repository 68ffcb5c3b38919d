/*
 * Draws a full grey track, then a blue bar from the left edge that is width times progress wide.
 * setProgress stores the value and redraws.
 */
package com.solrarel.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Horizontal progress line: the done fraction (0..1) in blue over a grey track.
 */
class LineProgress(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var progress = 0f

    fun setProgress(progress: Float) {
        this.progress = progress
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint.color = 0xFFEEEEEE.toInt()
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        paint.color = 0xFF2358FC.toInt()
        // With a width of 200 and progress 0.25, the bar is 50 px wide; the value is not clamped,
        // so a bar drawn for a value above 1 is cut off at the view's edge.
        canvas.drawRect(0f, 0f, width * progress, height.toFloat(), paint)
    }
}
