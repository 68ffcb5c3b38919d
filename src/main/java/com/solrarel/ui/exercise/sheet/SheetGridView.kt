/*
 * Shows an answer sheet as a five-column grid of numbered cells, one per question, coloured by
 * whether each question is unanswered, right or wrong. setData stores the result flag before
 * handing the list to the adapter, and the item binder reads that flag whenever a cell binds. Cell
 * spacing is derived once from the view width, and taps report the cell's adapter position through
 * onItemClick, which defaults to a do-nothing listener.
 */
package com.solrarel.ui.exercise.sheet

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrarel.R
import exercise.bean.QuestionBean
import app.recyclerview.SimpleAdapter
import app.android.dimens.dp2px

class SheetGridView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
    var isShowResult: Boolean = false

    private val adapter = SimpleAdapter<QuestionBean>().setListItem(
        R.layout.exercise_question_sheet_grid_item,
        GridItemBinder()
    )

    init {
        isNestedScrollingEnabled = false
        layoutManager = GridLayoutManager(context, 5, RecyclerView.VERTICAL, false)
        addItemDecoration(SpaceItemDecoration(context))
        setAdapter(this.adapter)
    }

    /**
     * The flag is assigned first because the binder reads it each time a cell binds.
     */
    fun setData(list: List<QuestionBean>, isShowResult: Boolean) {
        this.isShowResult = isShowResult
        this.adapter.setData(list)
    }


    inner class SpaceItemDecoration(private val context: Context) : ItemDecoration() {

        private val spanCount = 5

        /**
         * Computed on first use and then kept: the width left after five 40dp cells, split into
         * six equal gaps; if the width is 1080 px and dp2px gives 120, the gap is (1080 - 600) / 6
         * = 80.
         */
        private val space by lazy {
            (this@SheetGridView.width - spanCount * dp2px(context, 40)) / (spanCount + 1)
        }

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: State) {
            super.getItemOffsets(outRect, view, parent, state)
            val position = parent.getChildAdapterPosition(view)
            val column = position % spanCount

            // Shares the gaps so every column gets the same total inset: with space 80, column 0
            // gets left 80 and right 16, and column 4 gets left 16 and right 80.
            outRect.left = space - column * space / spanCount;
            outRect.right = (column + 1) * space / spanCount;
            // Only the first row gets a top gap; later rows rely on the bottom gap of the row
            // above.
            outRect.top = if (position < spanCount) space else 0;
            outRect.bottom = space;
        }
    }

    private inner class GridItemBinder :
        (View, QuestionBean, RecyclerView.ViewHolder) -> Unit {

        override fun invoke(view: View, item: QuestionBean, holder: RecyclerView.ViewHolder) {

            view as TextView

            view.text = (holder.adapterPosition + 1).toString()
            if (item.userAnswer.isEmpty()) {
                // 未完成题设置
                view.setBackgroundResource(R.drawable.exercise_question_sheet_grid_item_0)
                view.setTextColor(0xFF333333.toInt())
            } else if (isShowResult) {
                // 判断正确
                if (item.isRight) {
                    view.setBackgroundResource(R.drawable.exercise_question_sheet_grid_item_1)
                    view.setTextColor(0xFF333333.toInt())
                } else {
                    view.setBackgroundResource(R.drawable.exercise_question_sheet_grid_item_2)
                    view.setTextColor(0xFFFFFFFF.toInt())
                }
            } else {
                view.setBackgroundResource(R.drawable.exercise_question_sheet_grid_item_1)
                view.setTextColor(0xFF333333.toInt())
            }

            view.setOnClickListener {
                // The position is read at click time, not bind time, so the index reflects where
                // the item sits when tapped.
                onItemClick(holder.adapterPosition)
            }
        }
    }

    var onItemClick: (index: Int) -> Unit = EmptyIndexListener

}
