/*
 * Shows a vertical list of downloadable items with an optional multi-select mode, and passes
 * download or open requests back to the host through callbacks. The host fills the list with
 * setData and pushes progress with updateDownloadInfo, which matches items by url and rebinds only
 * those rows. switchSelect toggles select mode and starts it with every row selected. selectIndex
 * stores adapter positions rather than items, and getSelectList maps them back into data. Each
 * row's binder reads isSelect and selectIndex on every bind, so any change to mode or selection
 * has to be followed by a notify call before the icons update.
 */
package com.solrarel.ui.learn.download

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
import app.recyclerview.SimpleAdapter
import app.recyclerview.simpleAdapter
import app.android.dimens.DensityUtils
import com.solrarel.R
import app.download.db.DownloadInfo

class DownloadListView : RecyclerView {
    /**
     * Receives the items a row asks to download; a single tap sends a one-element list. While it
     * is null, taps on unfinished rows do nothing.
     */
    var onDownload: ((List<DownloadItem>) -> Unit)? = null
    /**
     * Called when a row whose download is finished is tapped outside select mode.
     */
    var onOpenItem: (DownloadItem) -> Unit = {}
    private var isSelect: Boolean = false
    /**
     * Positions of the rows that are currently ticked. switchSelect fills or clears it as a whole,
     * and each row's tick icon toggles its own entry.
     */
    private val selectIndex = ArrayList<Int>()
    private val data = ArrayList<DownloadItem>()
    private var adapter: SimpleAdapter<DownloadItem>? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {

        addItemDecoration(DividerDecoration(context))
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // Runs for each bound row and reads the row's position from the holder, so the sequence
        // number and the tick state follow list order.
        adapter = simpleAdapter(R.layout.learn_download_list_item, { holder: RecyclerView.ViewHolder, item: DownloadItem ->
            val index = holder.adapterPosition

            val selectIv = holder.itemView.findViewById<ImageView>(R.id.btn_select)
            val videoIv = holder.itemView.findViewById<ImageView>(R.id.iv_icon)
            val noTv = holder.itemView.findViewById<TextView>(R.id.tv_seq)
            val nameTv = holder.itemView.findViewById<TextView>(R.id.tv_name)
            val sizeTv = holder.itemView.findViewById<TextView>(R.id.tv_size)
            val downloadIcon = holder.itemView.findViewById<ImageView>(R.id.btn_download)

            videoIv.visibility = View.GONE
            selectIv.visibility = if (isSelect) View.VISIBLE else View.GONE
            selectIv.setImageResource(
                if (selectIndex.contains(index))
                    R.drawable.learn_download_list_item_select_1
                else
                    R.drawable.learn_download_list_item_select_0
            )
            // Adds or removes this row's position, then rebinds only this row so its tick icon
            // flips.
            selectIv.setOnClickListener {
                if (selectIndex.contains(index)) {
                    selectIndex.remove(index)
                } else {
                    selectIndex.add(index)
                }
                adapter?.notifyItemChanged(index)
            }

            noTv.text = (index + 1).toString()
            nameTv.text = item.name
            // Cleared first so that a recycled view never keeps the size text of another row.
            sizeTv.text = ""

            val downloadInfo = item.downloadInfo
            // A missing DownloadInfo means nothing has been downloaded yet, so the download button
            // shows instead of a size.
            if (downloadInfo == null) {
                downloadIcon.visibility = View.VISIBLE
                sizeTv.visibility = View.GONE
            } else {
                downloadIcon.visibility = View.GONE
                sizeTv.visibility = View.VISIBLE
                sizeTv.text =
                    if (downloadInfo.dlSize == downloadInfo.size) {
                        Formatter.formatFileSize(context, downloadInfo.size)
                    } else {
                        Formatter.formatFileSize(context, downloadInfo.dlSize) +
                                "/" + Formatter.formatFileSize(context, downloadInfo.size)
                    }
            }

            // 点击事件
            downloadIcon.setOnClickListener { _ ->
                if (isSelect) {
                    // In select mode the download button toggles the tick instead of starting a
                    // download.
                    selectIv.callOnClick()
                } else {
                    val downloadInfo2 = item.downloadInfo
                    // Finished items are ignored here. Items not yet started or partly downloaded
                    // go to onDownload.
                    if (downloadInfo2 == null || !downloadInfo2.isFinish) {
                        onDownload?.invoke(listOf(item))
                    }
                }
            }
            // A row tap toggles the tick in select mode. Outside it, the tap opens a finished item
            // and otherwise acts like the download button.
            holder.itemView.setOnClickListener { _ ->
                if (isSelect) {
                    selectIv.callOnClick()
                } else {
                    val downloadInfo2 = item.downloadInfo
                    if (downloadInfo2 != null && downloadInfo2.isFinish) {
                        onOpenItem(item)
                    } else {
                        downloadIcon.callOnClick()
                    }
                }
            }
        })
    }

    fun switchSelect(): Boolean {
        // Entering select mode ticks every row; leaving it leaves no row ticked.
        selectIndex.clear()
        isSelect = isSelect.not()
        if (isSelect) {
            for (i in data.indices) {
                selectIndex.add(i)
            }
        }
        // Every row is rebound because the tick visibility changes on all of them.
        adapter?.notifyDataSetChanged()
        return isSelect
    }

    fun getFinishNum(): Int {
        // Rows that have no DownloadInfo count as unfinished.
        return data.count {
            it.downloadInfo?.isFinish == true
        }
    }

    fun getSelectList(): List<DownloadItem> {
        // Items come back in the order they were ticked, which can differ from list order after
        // manual toggles.
        return selectIndex.map { data[it] }
    }

    fun setData(list: List<DownloadItem>) {
        // selectIndex is not cleared here, so any stored positions are read against the new list.
        data.clear()
        data.addAll(list)
        adapter?.submitList(data)
    }

    fun updateDownloadInfo(downloadInfo: DownloadInfo) {
        // Each item whose url matches is updated in place and only its row is rebound. If nothing
        // matches, nothing changes.
        data.forEachIndexed { index: Int, downloadItem: DownloadItem ->
            if (downloadItem.url == downloadInfo.url) {
                downloadItem.update(downloadInfo)
                adapter?.notifyItemChanged(index)
            }
        }
    }

    /**
     * Reserves space above each row and paints it. The first row gets an 8dp light band, and every
     * other row gets a 1px line inset 16dp on both sides.
     */
    private class DividerDecoration(val context: Context) : ItemDecoration() {
        private val dividerPaint = Paint()
        private val dividerRect = RectF()

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            super.getItemOffsets(outRect, view, parent, state)
            // Position 0, or -1 for a view with no adapter position, gets the 8dp gap. All other
            // rows get 1px to hold the line.
            outRect.top = if (parent.getChildAdapterPosition(view) <= 0) {
                DensityUtils.dp2px(context, 8)
            } else {
                1
            }
            outRect.right = 0
            outRect.bottom = 0
            outRect.left = 0
        }

        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            super.onDraw(c, parent, state)
            val childCount: Int = parent.childCount
            for (i in 0 until childCount) {
                val child: View = parent.getChildAt(i)
                // Uses the same position test as getItemOffsets so that the painted area exactly
                // fills the reserved gap.
                if (parent.getChildAdapterPosition(child) <= 0) {
                    dividerRect.set(
                        0f, (child.top - DensityUtils.dp2px(context, 8)).toFloat(),
                        child.width.toFloat(), child.top.toFloat()
                    )
                    dividerPaint.color = 0xFFF4F4F4.toInt()
                } else {
                    // The line sits directly above the child, 1px tall, and leaves 16dp clear at
                    // each side.
                    dividerRect.set(
                        DensityUtils.dp2px(context, 16).toFloat(), (child.top - 1).toFloat(),
                        child.width.toFloat() - DensityUtils.dp2px(context, 16), child.top.toFloat()
                    )
                    dividerPaint.color = 0xFFDDDDDD.toInt()
                }
                c.drawRect(dividerRect, dividerPaint)
            }
        }
    }
}
