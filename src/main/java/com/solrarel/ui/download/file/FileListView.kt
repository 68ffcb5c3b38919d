/*
 * A vertical list of download entries, each row showing a name, a size, a type icon and a state
 * button, with an optional multi-select mode. setData replaces the rows and the icon type, and
 * update swaps in fresh DownloadInfo for rows whose url matches. switchEdit and all change the
 * selection, and getSelect reads it. The row binder reads selecting and selectedIndices on each
 * bind, so every selection change is followed by an adapter notify to redraw the rows.
 */
package com.solrarel.ui.download.file

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.text.format.Formatter
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrarel.R
import app.recyclerview.SimpleAdapter
import app.android.dimens.DensityUtils.dp2px
import app.download.db.DownloadInfo

class FileListView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    private val adapter: SimpleAdapter<Item>
    private var items = ArrayList<Item>()
    private var selecting = false
    /**
     * Holds adapter positions into items, not the entries themselves; a row click adds or removes
     * its position, so a position appears at most once.
     */
    private val selectedIndices = ArrayList<Int>()

    /**
     * A value of 1 gives every row the video icon; any other value gives the file icon.
     */
    private var type = 0

    /**
     * Results follow list order, not the order of selection: selectedIndices [2, 0] yields items 0
     * then 2.
     */
    fun getSelect(): List<DownloadInfo> =
        items.filterIndexed { index, _ -> selectedIndices.contains(index) }.map { it.downloadInfo }

    // Selects every item, or clears the selection if anything was already selected.
    fun all() {
        val allSelect = selectedIndices.isEmpty()
        selectedIndices.clear()
        if (allSelect) {
            selectedIndices.addAll(items.indices)
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Each toggle also drops the current selection, so entering or leaving the mode always starts
     * empty; the return value is the new mode.
     */
    fun switchEdit(): Boolean {
        selecting = !selecting
        selectedIndices.clear()
        adapter.notifyDataSetChanged()
        return selecting
    }

    var onClickItem: (DownloadInfo) -> Unit = {}

    /**
     * Rows are matched by url, and every matching row is replaced and redrawn, not only the first
     * one.
     */
    fun update(downloadInfo: DownloadInfo) {
        items.forEachIndexed { index, item ->
            if (item.downloadInfo.url == downloadInfo.url) {
                item.downloadInfo = downloadInfo
                adapter.notifyItemChanged(index)
            }
        }
    }

    /**
     * The type applies to the whole list, because a single icon choice is used for every row.
     */
    fun setData(list: List<DownloadInfo>, type: Int) {
        items = ArrayList(list.map { Item(it) })
        this.type = type
        adapter.setData(items)
    }

    init {
        adapter = SimpleAdapter<Item>().setListItem(R.layout.download_file_list_item) { item, holder -> val itemView = this
            val downloadInfo = item.downloadInfo
            itemView.findViewById<TextView>(R.id.tv_name).apply {
                text = downloadInfo.name
            }
            itemView.findViewById<TextView>(R.id.tv_size).apply {
                // A finished download shows only the total; otherwise it shows downloaded over
                // total, for example "5.0 MB/10 MB".
                text = if (downloadInfo.dlSize == downloadInfo.size) {
                    Formatter.formatFileSize(context, downloadInfo.size)
                } else {
                    Formatter.formatFileSize(context, downloadInfo.dlSize) + "/" + Formatter.formatFileSize(context, downloadInfo.size)
                }
            }
            itemView.findViewById<ImageView>(R.id.iv_icon).apply {
                setImageResource(if (type == 1) R.drawable.download_file_list_item_icon_video else R.drawable.download_file_list_item_icon_file)
            }
            val btnState = itemView.findViewById<TextView>(R.id.btn_state).apply {
                // The first true flag wins, so an entry marked both waiting and started shows the
                // waiting label.
                text = when {
                    downloadInfo.isWait -> "等待"
                    downloadInfo.isStart -> {
                        // Float division gives the percentage: dlSize 512 of size 2048 gives 25.0,
                        // which is shown as "25%".
                        val p = downloadInfo.dlSize * 1f / downloadInfo.size * 100
                        "${p.toInt()}%"
                    }
                    downloadInfo.isPause -> "下载"
                    downloadInfo.isFinish -> "查看"
                    downloadInfo.isError -> "错误"
                    else -> ""
                }
            }
            val ivSelect = itemView.findViewById<ImageView>(R.id.iv_select).apply {
                visibility = if (selecting) VISIBLE else GONE
            }
            // The state button and the checkbox swap places, so only one of them is visible in
            // each mode.
            btnState.visibility = if (selecting) GONE else VISIBLE
            ivSelect.setImageResource(if (selecting && selectedIndices.contains(holder.absoluteAdapterPosition)) R.drawable.download_file_list_item_select_1 else R.drawable.download_file_list_item_select_0)
            btnState.setOnClickListener {
                onClickItem(item.downloadInfo)
            }
            // In selection mode a tap toggles the row; otherwise it acts like a tap on the state
            // button, firing onClickItem.
            itemView.setOnClickListener {
                val position = holder.absoluteAdapterPosition
                if (selecting) {
                    if (selectedIndices.contains(position)) {
                        // Passing an Int to remove on a list of Int removes that value, not the
                        // element at that index.
                        selectedIndices.remove(position)
                    } else {
                        selectedIndices.add(position)
                    }
                    // Only this row is rebound, which refreshes its checkbox image.
                    getAdapter()?.notifyItemChanged(position)
                } else {
                    btnState.callOnClick()
                }
            }
        }
        layoutManager = LinearLayoutManager(context, VERTICAL, false)
        addItemDecoration(object : RecyclerView.ItemDecoration() {

            private val dividerPaint = Paint().apply {
                color = 0xffdddddd.toInt()
            }
            private val dividerRect = RectF()

            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)
                val position = parent.getChildAdapterPosition(view)
                // A 1px top gap leaves room for the divider drawn in onDraw; the first row and
                // unbound views (position -1) get no gap.
                outRect.set(0, if (position <= 0) 0 else 1, 0, 0)
            }

            // Draws a 1px divider above every item except the first.
            override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                super.onDraw(c, parent, state)
                for (index in 0 until parent.childCount) {
                    val view = parent.getChildAt(index)
                    val position = parent.getChildAdapterPosition(view)
                    if (position <= 0) continue
                    // The divider is inset 16dp from each side of the row.
                    dividerRect.left = dp2px(context, 16).toFloat()
                    // The divider fills the 1px gap just above the row's top edge.
                    dividerRect.top = view.top - 1f
                    dividerRect.right = view.width - dp2px(context, 16).toFloat()
                    dividerRect.bottom = view.top.toFloat()
                    c.drawRect(dividerRect, dividerPaint)
                }
            }
        })
        setAdapter(adapter)
    }

    /**
     * The field is mutable so update can replace the entry in place without rebuilding the list.
     */
    class Item(var downloadInfo: DownloadInfo)
}
