/*
 * Shows a vertical list of playback speeds, reports the tapped one and then hides itself. setData
 * replaces the held list and refreshes the adapter. The inline adapter builds one padded, centred,
 * white TextView per row and binds each row's speed value as its text. A tap passes that Speed to
 * onClickItem before setting the whole view to GONE, so a caller must make it visible again to
 * reuse it.
 */
package com.solrarel.player.video

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.android.dimens.dp2px
import video.player.Speed

class SelectSpeedView(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs) {
    /**
     * The adapter reads this list directly, so it should only change through setData, which
     * notifies the adapter afterwards.
     */
    private val speedList = arrayListOf<Speed>()

    /**
     * Runs before the view hides itself; the default does nothing.
     */
    var onClickItem: (speed: Speed) -> Unit = {}

    fun setData(speedList: List<Speed>) {
        // Contents are copied into this list, so later changes to the passed list are not shown
        // until setData is called again.
        this.speedList.clear()
        this.speedList.addAll(speedList)
        adapter?.notifyDataSetChanged()
    }

    init {
        layoutManager = LinearLayoutManager(context, VERTICAL, false)
        adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int
            ): RecyclerView.ViewHolder {
                val view = TextView(context).apply {
                    setPadding(
                        dp2px(context, 16),
                        dp2px(context, 8),
                        dp2px(context, 16),
                        dp2px(context, 8)
                    )
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 14F)
                    setTextColor(0xFFFFFFFF.toInt())
                    gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                }
                return SpeedViewHolder(view)
            }

            override fun getItemCount(): Int {
                return speedList.size
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                (holder.itemView as TextView).apply {
                    text = speedList[position].speed.toString()
                    // The listener is replaced on every bind, so a recycled row reports the item
                    // it currently shows.
                    setOnClickListener {
                        onClickItem(speedList[position])
                        this@SelectSpeedView.visibility = View.GONE
                    }
                }
            }
        }
    }
}
