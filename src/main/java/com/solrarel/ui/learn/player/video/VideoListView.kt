/*
 * Shows a vertical list of VideoBean rows with a thin inset divider above every row except the
 * first. It switches between a play mode, where a tap is passed to clickItem, and a select mode,
 * where taps toggle row positions in selectIndexList and report the count through updateSelectNum.
 * Selection is kept as adapter positions, and getSelectList turns them back into items by matching
 * indexes in the adapter's current list. The player calls setPlayState with progress updates: the
 * matching bean gets its endPoint and totalTime rewritten in seconds, and on a play state that row
 * becomes currentPlayIndex, which recolors its name and shows "正在播放" in its description.
 */
package com.solrarel.ui.learn.player.video

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrarel.R
import learn.bean.VideoBean
import app.android.dimens.dp2px
import app.recyclerview.SimpleAdapter
import video.player.PlaybackHelper
import video.player.PlayerState
import video.player.VideoInfo

class VideoListView constructor(
    context: Context, attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {

    /**
     * Holds adapter positions, not items, so a row is identified by where it sits in the current
     * list.
     */
    private val selectIndexList = HashSet<Int>()

    // 是否问开启选择模式
    private var selectMode = false

    // 当前播放词条目的索引
    private var currentPlayIndex = -1

    // 列表条目适配器
    private val adapter = SimpleAdapter<VideoBean>()
        .setListItem(R.layout.learn_schedule_list_view_item) { item, holder ->
            val itemIndex = holder.adapterPosition
            // 选择按钮
            findViewById<ImageView>(R.id.iv_option).visibility =
                if (isSelectView()) View.VISIBLE else View.GONE
            findViewById<ImageView>(R.id.iv_option).setImageResource(
                if (selectIndexList.contains(itemIndex))
                    R.drawable.learn_video_activity_list_item_option_1
                else R.drawable.learn_video_activity_list_item_option_0
            )
            // 条目名字
            findViewById<TextView>(R.id.tv_name).text = item.name
            // 条目描述：点播显示进度，直播显示开始时间
            findViewById<TextView>(R.id.tv_desc).text = when {
                // endPoint and totalTime are kept in seconds and are multiplied by 1000 here so
                // getProgressString works in milliseconds, e.g. 30 and 120 become 30000 and
                // 120000.
                item.isVod -> {
                    "高清-${item.timeLength}" +
                            "   |   ${
                                getProgressString(
                                    itemIndex == currentPlayIndex,
                                    item.endPoint * 1000L,
                                    item.totalTime * 1000L
                                )
                            }"
                }
                item.isLive -> {
                    "直播 | ${item.startTimeRaw}"
                }
                else -> ""
            }
            findViewById<TextView>(R.id.tv_name).setTextColor(
                if (itemIndex == currentPlayIndex)
                    0xFF2358FC.toInt()
                else 0xFF333333.toInt()
            )
            // In select mode a tap toggles the row's position, refreshes only that row to swap its
            // option icon, and reports the new selection size; otherwise the item goes to
            // clickItem.
            setOnClickListener {
                when {
                    selectMode -> {
                        if (selectIndexList.contains(holder.adapterPosition)) {
                            selectIndexList.remove(holder.adapterPosition)
                        } else {
                            selectIndexList.add(holder.adapterPosition)
                        }
                        getAdapter()?.notifyItemChanged(holder.adapterPosition)
                        updateSelectNum(selectIndexList.size)
                    }
                    !selectMode -> {
                        clickItem(item)
                    }
                }
            }
        }

    private val itemDecoration = object : RecyclerView.ItemDecoration() {
        private val dividerPaint = Paint()

        init {
            dividerPaint.color = 0xFFF4F4F4.toInt()
        }

        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            super.onDraw(c, parent, state)
            val childCount: Int = parent.childCount
            for (i in 0 until childCount) {
                val child: View = parent.getChildAt(i)
                val position = parent.getChildAdapterPosition(child)
                // 头部绘制分隔线
                if (position > 0) {
                    // Draws a line inset 16dp from each side, running from the row's top edge down
                    // half of 1dp; position 0, and rows whose adapter position is -1, are skipped
                    // by the check above.
                    c.drawRect(
                        context.dp2px(16).toFloat(),
                        child.top.toFloat(),
                        child.width.toFloat() - context.dp2px(16),
                        child.top + context.dp2px(1) * 0.5f,
                        dividerPaint
                    )
                }
            }
        }
    }

    init {
        layoutManager = LinearLayoutManager(
            context,
            RecyclerView.VERTICAL, false
        )
        addItemDecoration(itemDecoration)
        setAdapter(adapter)
    }

    var updateSelectNum: (num: Int) -> Unit = {}
    var clickItem: (item: VideoBean) -> Unit = {}

    /**
     * Toggles rather than adds: if even one row is selected, all are cleared, e.g. 2 of 5 selected
     * leaves 0, and only an empty selection selects every index; updateSelectNum is not called
     * here.
     */
    fun selectAll() {
        if (selectIndexList.isNotEmpty()) {
            selectIndexList.clear()
        } else {
            adapter.currentList.forEachIndexed { index, _ ->
                selectIndexList.add(index)
            }
        }
        adapter.notifyDataSetChanged()
    }

    fun showSelectView() {
        selectMode = true
        adapter.notifyDataSetChanged()
    }

    /**
     * Clears the stored positions before leaving select mode, whereas showSelectView keeps
     * whatever positions were stored.
     */
    fun hideSelectView() {
        selectIndexList.clear()
        selectMode = false
        adapter.notifyDataSetChanged()
    }

    fun isSelectView() = selectMode

    /**
     * Walks the current list in order, so the result follows list order, not the order in which
     * rows were tapped.
     */
    fun getSelectList(): List<VideoBean> {
        val selectList = ArrayList<VideoBean>()
        adapter.currentList.forEachIndexed { index, video ->
            if (selectIndexList.contains(index)) {
                selectList.add(video)
            }
        }
        return selectList
    }

    fun setData(data: List<VideoBean>) {
        adapter.setData(data)
    }

    private fun stringForTime(timeMs: Long): String {
        val totalSeconds = timeMs / 1000
        val seconds = totalSeconds % 60
        val minutes = totalSeconds / 60 % 60
        val hours = totalSeconds / 3600
        return if (hours > 0) {
            String.format("%d小时%02d分钟%02d秒", hours, minutes, seconds)
        } else {
            String.format("%02d分钟%02d秒", minutes, seconds)
        }
    }

    /**
     * Cases are checked in order: the playing row always wins; 0 and 0 means unwatched; equal
     * nonzero values mean finished; otherwise the percentage is truncated, e.g. 30000 of 120000
     * gives "已学25%". A zero endPoint with a positive totalTime falls through to an empty string.
     */
    private fun getProgressString(isPlaying: Boolean, endPoint: Long, totalTime: Long) =
        when {
            isPlaying -> "正在播放"
            endPoint == 0L && totalTime == 0L -> "未观看"
            endPoint > 0 && endPoint == totalTime -> "已观看"
            endPoint > 0 && totalTime > 0 -> "已学" + ((endPoint * 1.0f / totalTime) * 100).toInt() + "%"
            else -> ""
        }


    /**
     * A bean matches only when both videoId equals fileUrl and the ids are equal; its progress is
     * converted from milliseconds to whole seconds, dropping the remainder.
     */
    fun setPlayState(videoInfo: VideoInfo, state: PlayerState) {
        val currentItem = adapter.currentList.firstOrNull {
            videoInfo.videoId == it.fileUrl && videoInfo.id == it.id
        }?.also {
            it.endPoint = (PlaybackHelper.endPointMs(videoInfo) / 1000).toInt()
        }?.apply {
            totalTime = (PlaybackHelper.totalMs(videoInfo) / 1000).toInt()
        }
        val index = adapter.currentList.indexOf(currentItem)
        // 播放状态则刷新当前index
        if (state == PlayerState.play && index != -1 && index != currentPlayIndex) {
            // Refreshes the previously highlighted row and the new one so both recolor; other
            // states only update the stored progress in this method, without refreshing a row.
            adapter.notifyItemChanged(currentPlayIndex)// 更新以前的颜色
            adapter.notifyItemChanged(index)// 更新当前新的颜色
            currentPlayIndex = index
            smoothScrollToPosition(index)
        }
    }
}
