/*
 * Shows a course schedule as a vertical list of VideoBean rows, each with a 1-based sequence
 * number, a title, a trial label and a type line. setData hands the rows to the SimpleAdapter, and
 * the setListItem block binds each row. ScheduleItemDecoration reserves a thin gap above each row
 * after the first and paints an inset grey line into it. Tapping a row opens VideoPlayerActivity
 * only when the item is both trial-viewable and on-demand.
 */
package com.solrarel.ui.meal.detail.schedule

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrarel.R
import learn.bean.VideoBean
import app.android.dimens.dp2px
import app.recyclerview.SimpleAdapter
import com.solrarel.player.video.VideoPlayerActivity
import video.player.VideoInfo

class ScheduleListView(
    context: Context,
    attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {

    private val adapter = SimpleAdapter<VideoBean>()
        .setListItem(R.layout.course_schedule_list_item) { itemView, item, viewHolder ->
            itemView.findViewById<TextView>(R.id.tv_seq).text = (viewHolder.adapterPosition + 1).toString()
            itemView.findViewById<TextView>(R.id.tv_title).text = item.name
            val trySee = item.trySee
            // The label is set to an empty string rather than left alone, so a recycled row does
            // not keep the label of an earlier item.
            itemView.findViewById<TextView>(R.id.tv_state).text = if (trySee) "可试看" else ""
            // Items that are neither on-demand nor live keep an empty description.
            var desc = ""
            if (item.isVod) {
                desc = "视频"
            } else if (item.isLive) {
                // Live rows show the raw start time after the fixed prefix, with no formatting.
                val startTime = item.startTimeRaw
                desc = "直播 | $startTime"
            }

            itemView.findViewById<TextView>(R.id.tv_desc).text = desc
            itemView.setOnClickListener {
                // Live rows and non-trial rows still take the click but do nothing.
                if (item.trySee && item.isVod) {
                    VideoPlayerActivity.start(context, VideoInfo(item.fileUrl))
                }
            }
        }

    init {
        // Nested scrolling is turned off, so an enclosing scroll container drives the scrolling
        // instead of this list.
        isNestedScrollingEnabled = false
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        addItemDecoration(ScheduleItemDecoration(context))
        setAdapter(adapter)
    }

    fun setData(list: List<VideoBean>) {
        adapter.submitList(list)
    }

    // Draws a 1px divider above every item except the first one
    internal class ScheduleItemDecoration(private val context: Context) : RecyclerView.ItemDecoration() {
        private val rect = RectF()
        private val paint = Paint()
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: State) {
            super.getItemOffsets(outRect, view, parent, state)
            // Every row gets a 1px gap on top, which onDraw fills with the divider. The other
            // sides get no gap.
            outRect.top = 1
            outRect.left = 0
            outRect.bottom = 0
            outRect.right = 0
            // getChildAdapterPosition returns RecyclerView.NO_POSITION (-1) for a view without a
            // valid position. The <= 0 test therefore clears the gap both for the first row and
            // for such views.
            if (parent.getChildAdapterPosition(view) <= 0) {
                outRect.top = 0
            }
        }

        override fun onDraw(c: Canvas, parent: RecyclerView, state: State) {
            super.onDraw(c, parent, state)
            val childCount = parent.childCount
            for (i in 0 until childCount) {
                val child = parent.getChildAt(i)
                val adapterPosition = parent.getChildAdapterPosition(child)
                // This uses the same rule as getItemOffsets, so a line is drawn only where a gap
                // was reserved.
                if (adapterPosition > 0) {
                    rect.left = dp2px(context, 16).toFloat()
                    // The rectangle covers the single pixel row from child.top - 1 to child.top,
                    // inset 16dp from both the left and right edges.
                    rect.top = child.top - 1f
                    rect.right = parent.width - dp2px(context, 16).toFloat()
                    rect.bottom = child.top.toFloat()
                    paint.color = 0xFFDDDDDD.toInt()
                    c.drawRect(rect, paint)
                }
            }
        }
    }
}
