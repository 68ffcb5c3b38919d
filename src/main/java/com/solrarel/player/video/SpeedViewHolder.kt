package com.solrarel.player.video

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Holds the plain TextView row that SelectSpeedView creates and binds.
 */
class SpeedViewHolder(val view: TextView) : RecyclerView.ViewHolder(view) {
}
