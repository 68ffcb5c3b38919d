/*
 * Lists videos vertically. Each row shows its 1-based position, the name and a description that
 * depends on the video type, and the currently playing row is highlighted. setData keeps a copy
 * for URL lookups and gives the adapter another copy. setCurrentPlay finds the row by fileUrl and
 * rebinds only the old and new rows. Progress text comes from PlaybackHelper's stored duration and
 * position for each URL.
 */
package com.solrarel.ui.learn.schedule

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.recyclerview.SimpleAdapter
import app.recyclerview.simpleAdapter
import com.solrarel.R
import learn.bean.VideoBean
import video.player.PlaybackHelper
import video.player.VideoInfo
import kotlinx.android.synthetic.main.learn_schedule_list_view_item.view.*

class ScheduleListView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    private var adapter: SimpleAdapter<VideoBean>? = null
    private val list: ArrayList<VideoBean> = ArrayList()
    var onItemClick: ((VideoBean) -> Unit) = {}
    // -1 means no row is highlighted; otherwise this is a position in list.
    private var currentPlayIndex: Int = -1

    init {
        layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        adapter = simpleAdapter(
            R.layout.learn_schedule_list_view_item
        ) { vh: RecyclerView.ViewHolder, video: VideoBean ->
            val index = vh.adapterPosition

            val tvIndex = vh.itemView.tv_seq
            val tvName = vh.itemView.tv_name
            val tvProgress = vh.itemView.tv_desc
            val tvState = vh.itemView.tv_state

            tvIndex.text = (vh.adapterPosition + 1).toString()
            tvName.text = video.name
            if (video.vtype == VideoBean.TYPE_VOD) {
                // The playing row shows a "now playing" label instead of a percentage.
                val progress = getProgressString(video.fileUrl, index == currentPlayIndex)
                tvProgress.text = "视频 | $progress"
            } else if (video.vtype == VideoBean.TYPE_LIVE) {
                tvProgress.text = "直播 | ${video.startTimeRaw}"
            } else {
                tvProgress.text = ""
            }

            vh.itemView.setOnClickListener {
                onItemClick(video)
            }

            // The Long colour literals converted to Int keep their ARGB bits. Each rebind
            // reapplies the colours for the current index.
            tvName.setTextColor(if (index == currentPlayIndex) 0xFF2358FC.toInt() else 0xFF333333.toInt())
            tvState.setTextColor(if (index == currentPlayIndex) 0xFF2358FC.toInt() else 0xFF999999.toInt())

        }

    }

    fun setCurrentPlay(url: String) {
        val newIndex = list.indexOfFirst { bean ->
            bean.fileUrl == url
        }
        // An unknown URL gives -1, which clears the highlight. The same index triggers no refresh.
        if (newIndex != currentPlayIndex) {
            if (currentPlayIndex != -1) {
                adapter?.notifyItemChanged(currentPlayIndex)
            }
            currentPlayIndex = newIndex
            if (currentPlayIndex != -1) {
                adapter?.notifyItemChanged(currentPlayIndex)
            }
        }
    }

    fun setData(list: List<VideoBean>) {
        // currentPlayIndex is not changed here, so it points to the same position in the new list.
        this.list.clear()
        this.list.addAll(list)
        // A fresh ArrayList keeps the adapter's list separate from both the caller's list and
        // this.list.
        adapter?.submitList(ArrayList(list))
    }

    private fun getProgressString(id: String, isCurrent: Boolean): String {
        // The fileUrl is the key for both stored values.
        val max = PlaybackHelper.getDuration(VideoInfo(id))
        val current = PlaybackHelper.getPosition(VideoInfo(id))
        // The playing check comes only after both lookups have run.
        if (isCurrent) {
            return "正在播放"
        } else {
            if (current == 0L && max == 0L) {
                return "未观看"
            } else if (current > 0L && max > 0L) {
                // Float division truncated to Int: a position of 30000 with a duration of 120000
                // gives 0.25 × 100 = "25%".
                return "${(current * 1.0f / max * 100).toInt()}" + "%"
            } else if (current == 0L && max > 0L) {
                return "已观看"
            }
        }
        return ""
    }

}
