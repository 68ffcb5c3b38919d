/*
 * Offsets grid items so columns share an even gap. The column is the adapter position modulo
 * spanCount, and includeEdge decides whether the outer edges and the first row also get spacing.
 */
package app.recyclerview

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class GridSpacingDecoration : RecyclerView.ItemDecoration() {
    private var spanCount = 0
    private var spacing = 0
    private var includeEdge = false

    fun setSpanCount(spanCount: Int) = apply { this.spanCount = spanCount }

    fun setSpacing(spacing: Int) = apply { this.spacing = spacing }

    fun setIncludeEdge(includeEdge: Boolean) = apply { this.includeEdge = includeEdge }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        val position = parent.getChildAdapterPosition(view)
        val column = position % spanCount
        if (includeEdge) {
            // With spanCount 3 and spacing 30, columns 0, 1 and 2 get left/right of 30/10, 20/20
            // and 10/30, so each gap between cells is 30; without includeEdge they get 0/20, 10/10
            // and 20/0.
            outRect.left = spacing - column * spacing / spanCount
            outRect.right = (column + 1) * spacing / spanCount
            outRect.top = if (position < spanCount) spacing else 0
            outRect.bottom = spacing
        } else {
            outRect.left = column * spacing / spanCount
            outRect.right = spacing - (column + 1) * spacing / spanCount
            outRect.top = if (position < spanCount) 0 else spacing
            outRect.bottom = 0
        }
    }
}
