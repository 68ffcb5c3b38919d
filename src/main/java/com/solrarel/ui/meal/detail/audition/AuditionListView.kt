/*
 * Shows a vertical list of videos with title and duration, and marks the one now playing with a
 * play icon. setData submits the list to the adapter, and setCurrentPlay finds the row whose
 * fileUrl matches and redraws all rows so only that row shows the icon. Item clicks and height
 * changes go out through the two callback properties.
 */
package com.solrarel.ui.meal.detail.audition

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrarel.R
import learn.bean.VideoBean
import app.android.dimens.dp2px
import app.recyclerview.SimpleAdapter

class AuditionListView(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {

    /**
     * Called from onSizeChanged with the new height in pixels.
     */
    var updatePadding: (h: Int) -> Unit = {}

    var clickItem: (item: VideoBean) -> Unit = {}

    /**
     * -1 means no row shows the play icon, since adapterPosition is never negative for a bound
     * row.
     */
    private var playIndex: Int = -1

    private val adapter = SimpleAdapter<VideoBean>().setListItem(R.layout.meal_detail_activity_audition_list_item) { item, holder ->
        findViewById<TextView>(R.id.tv_title).text = item.name
        findViewById<ImageView>(R.id.iv_play).visibility =
            if (playIndex == holder.adapterPosition) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tv_time).text = item.timeLength
        setOnClickListener {
            clickItem(item)
        }
    }

    // Draws a thin divider above every item except the first
    private val itemDecoration = object : RecyclerView.ItemDecoration() {
        private val dividerPaint = Paint().apply {
            color = 0xFFe8e8e8.toInt()
        }

        override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            super.onDraw(canvas, parent, state)
            parent.children.forEach { view ->
                if ((parent.getChildAdapterPosition(view)) > 0) {
                    // The line is inset 16dp from each side and half a dp tall, drawn at the top
                    // edge of the child.
                    canvas.drawRect(
                        dp2px(context, 16).toFloat(),
                        view.top.toFloat(),
                        view.width.toFloat() - dp2px(context, 16),
                        view.top + dp2px(context, 1) / 2f,
                        dividerPaint
                    )
                }
            }
        }
    }

    fun getData(): List<VideoBean> = adapter.currentList.toList()

    init {
        isNestedScrollingEnabled = false
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        addItemDecoration(itemDecoration)
        setAdapter(adapter)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updatePadding(h)
    }

    fun setData(list: List<VideoBean>) {
        adapter.submitList(list)
    }

    fun setCurrentPlay(videoId: String) {
        // An id with no match gives -1, which hides the icon on every row.
        this.playIndex = getData().indexOfFirst { it.fileUrl == videoId }
        // Every row is rebound because both the old and the new playing row must change.
        adapter.notifyDataSetChanged()
    }
}
