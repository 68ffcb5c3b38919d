/*
 * Spaces the tab row: every item gets 30dp on its right, and the first item also gets 25dp on its
 * left.
 */
package com.solrarel.ui.main.course

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.android.dimens.dp2px

class TabSpacingDecoration(private val context: Context) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)

        // Position 0 gets the inset, and so does -1, which is returned for a view with no adapter
        // position, such as one being removed.
        outRect.left = parent.getChildAdapterPosition(view).let {
            if (it <= 0) dp2px(context, 25) else 0
        }

        outRect.top = 0

        outRect.right = dp2px(context, 30)

        outRect.bottom = 0

    }
}
