/*
 * Shows a vertical list of CourseAudition.Video rows, each bound with its name and time length,
 * and passes taps to clickItem together with the whole current list. One string tracks which item
 * is playing. setCurrentPlay stores that string and rebinds every row, so only the matching row
 * shows its play marker.
 */
package com.solrarel.ui.main.course

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.course.model.CourseAudition
import app.recyclerview.SimpleAdapter
import com.solrarel.R

class AuditionListView(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {
    private val adapter =
        SimpleAdapter<CourseAudition.Video>()
            .setListItemWithHolder(R.layout.main_course_fragment_audition_list_item) { itemView, item, _ ->
                itemView.findViewById<TextView>(R.id.tv_title).text = item.name
                itemView.findViewById<TextView>(R.id.tv_time).text = item.timeLength
                // The play marker is shown only on the item that is currently playing
                itemView.findViewById<ImageView>(R.id.iv_play).apply {
                    // The comparison uses fileUrl, so a row is marked only when setCurrentPlay
                    // receives that video's fileUrl.
                    visibility = if (item.fileUrl == currentPlayId) View.VISIBLE else View.GONE
                }
                itemView.setOnClickListener {
                    // data is read when the tap happens, so the callback gets the adapter's list
                    // at that moment rather than the list from when the row was bound.
                    clickItem.invoke(item, data)
                }
            }

    var clickItem: ((item: CourseAudition.Video, list: List<CourseAudition.Video>) -> Unit) = { _, _ -> }

    private val data: List<CourseAudition.Video>
        get() = adapter.currentList

    private var currentPlayId: String = ""

    fun setCurrentPlay(videoId: String) {
        this.currentPlayId = videoId;
        // A full rebind is needed because the marker depends on currentPlayId, not on the items,
        // so submitting the same list again would show no change.
        adapter.notifyDataSetChanged()
    }

    init {
        isNestedScrollingEnabled = false
        layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        setAdapter(adapter)
    }


    fun setData(list: List<CourseAudition.Video>) {
        adapter.submitList(list)
    }
}
