/*
 * RecyclerView adapter for share channels. It keeps its own copy of the list, so changes to the
 * caller's list show only after another setChannels call. Each row binds the channel's icon and
 * label resources and sends taps to the listener given at construction.
 */
package com.solrarel.ui.share

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.share.ShareTarget
import com.solrarel.R

/**
 * 分享渠道列表：每项一个图标和名称，点击交给 [ChannelClickListener]
 */
class ShareListAdapter(private val listener: ChannelClickListener) : RecyclerView.Adapter<ShareListAdapter.ViewHolder>() {

    private val channels = ArrayList<ShareTarget>()

    /**
     * Replaces every row and redraws the whole list; an empty list clears it.
     */
    fun setChannels(list: List<ShareTarget>) {
        channels.clear()
        channels.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount() = channels.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.share_list_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val channel = channels[position]
        holder.itemView.findViewById<ImageView>(R.id.iv_icon).setImageResource(channel.iconRes)
        holder.itemView.findViewById<TextView>(R.id.tv_name).setText(channel.labelRes)
        // The listener captures the channel bound here, so a recycled holder gets a new listener
        // on each bind.
        holder.itemView.setOnClickListener { listener.onChannelClick(channel) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    interface ChannelClickListener {
        fun onChannelClick(channel: ShareTarget)
    }
}
