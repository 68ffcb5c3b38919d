/*
 * A vertical list of image URLs, each shown in an ImageView item. The item's URL and
 * R.drawable.default_image are passed to loadUrl. The init block wires a SimpleAdapter to this
 * view, and setData passes new URL lists to that adapter.
 */
package com.solrarel.ui.meal.detail

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.imageutil.loadUrl
import app.recyclerview.SimpleAdapter
import com.solrarel.R

class ScheduleListView constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {

    private val itemAdapter = SimpleAdapter<String>().setListItem(
        R.layout.course_detail_schedule_list_view_item, ScheduleItemImageBinder(context)
    )

    /**
     * Casts the item layout's root view to ImageView, so that layout's root must be an ImageView
     * or binding throws ClassCastException.
     */
    private class ScheduleItemImageBinder(private val context: Context) : (View, String) -> Unit {

        override fun invoke(view: View, item: String) {
            (view as ImageView).loadUrl(context, item, R.drawable.default_image)
        }
    }

    init {
        // Nested scrolling is off, so the list does not take part in a scrolling parent's nested
        // scroll.
        isNestedScrollingEnabled = false
        layoutManager = LinearLayoutManager(context, VERTICAL, false)
        adapter = itemAdapter
    }

    fun setData(list: List<String>) {
        itemAdapter.setData(list)
    }

}
