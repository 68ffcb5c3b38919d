/*
 * Separates comment rows with a thin gray line. getItemOffsets reserves one pixel above each row
 * whose adapter position is above 0. onDraw then paints a rectangle into that same gap for each
 * attached child.
 */
package com.solrarel.ui.meal.detail.comment

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.android.dimens.dp2px

// Draws a 1px divider above every item except the first, inset by 16dp on both sides.
class CommentDividerDecoration(private val context: Context) : RecyclerView.ItemDecoration() {
    /**
     * Reused for every divider in each draw pass instead of being allocated per child.
     */
    private val dividerBounds = RectF()
    private val dividerPaint = Paint()

    override fun getItemOffsets(
        outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        outRect.top = 1
        outRect.left = 0
        outRect.bottom = 0
        outRect.right = 0
        // Position 0 and NO_POSITION (-1, e.g. a view being removed) get no top gap, so the list
        // starts flush.
        if (parent.getChildAdapterPosition(view) <= 0) {
            outRect.top = 0
        }
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(canvas, parent, state)
        val count = parent.childCount
        for (i in 0 until count) {
            val view = parent.getChildAt(i)
            if (parent.getChildAdapterPosition(view) > 0) {
                dividerBounds.left = dp2px(context, 16).toFloat()
                // The row's top sits just below the reserved pixel, so a view at top 200 gets a
                // divider from 199 to 200.
                dividerBounds.top = view.top.toFloat() - 1
                dividerBounds.right =
                    parent.width.toFloat() - dp2px(context, 16)
                dividerBounds.bottom = dividerBounds.top + 1
                dividerPaint.color = 0xffdddddd.toInt()
                canvas.drawRect(dividerBounds, dividerPaint)
            }
        }
    }
}
