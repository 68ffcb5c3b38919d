/*
 * Shows a vertical list of fixed playback speeds from 0.5 to 2. Tapping a row passes that speed as
 * a Float to onClickItem and then hides the whole view, so the caller must make it visible again
 * to reuse it.
 */
package com.solrarel.view.player.video

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.android.dimens.DensityUtils

class SelectSpeedView(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {

    private val speedList = arrayListOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)

    /**
     * A no-op default means a tap before a listener is assigned still hides the view.
     */
    var onClickItem = fun(_: Float) {}

    init {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount(): Int {
                return speedList.size
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                return TextView(context).apply {
                    setPadding(DensityUtils.dp2px(context, 16), DensityUtils.dp2px(context, 8), DensityUtils.dp2px(context, 16), DensityUtils.dp2px(context, 8))
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                    setTextColor(0xffffffff.toInt())
                    gravity = Gravity.CENTER
                }.let { SpeedViewHolder(it, it) }
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val textView = holder.itemView as TextView
                // Uses Kotlin's Float formatting, so 1f shows as "1.0" and 0.75f as "0.75".
                textView.text = "${speedList[position]}"
                textView.setOnClickListener {
                    onClickItem(speedList[position])
                    // This runs after the callback, so the listener still sees the view as
                    // visible.
                    this@SelectSpeedView.visibility = View.GONE
                }
            }
        }
    }

    class SpeedViewHolder(val textView: TextView, itemView: View) : RecyclerView.ViewHolder(itemView)
}
