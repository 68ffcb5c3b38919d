/*
 * Shows CourseAudition tabs in a horizontal row and highlights the tab whose id equals selectedId
 * with blue text and a visible indicator. A tap stores the tapped id, rebinds every row so the old
 * tab loses its highlight and the new one gains it, then calls clickTabItem. setData selects the
 * first tab and fires clickTabItem for it before it submits the list.
 */
package com.solrarel.ui.main.course

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.course.model.CourseAudition
import app.recyclerview.SimpleAdapter
import com.solrarel.R

class CourseTabView(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs) {
    /**
     * 0 is used when the list is empty, so any item whose id is 0 would then appear selected.
     */
    private var selectedId: Int = 0;

    private val adapter: SimpleAdapter<CourseAudition> =
        SimpleAdapter<CourseAudition>()
            .setListItemWithHolder(R.layout.main_course_fragment_tab_view_item) { itemView, item, _ ->
                itemView.findViewById<TextView>(R.id.tv_text).text = item.name;

                itemView.findViewById<TextView>(R.id.tv_text)
                    .setTextColor(if (selectedId == item.id) 0xFF2358FC.toInt() else 0xFF333333.toInt())

                itemView.findViewById<View>(R.id.v_indicator).apply {
                    visibility = if (selectedId == item.id) View.VISIBLE else View.GONE
                }

                itemView.setOnClickListener {
                    selectedId = item.id
                    getAdapter()?.notifyDataSetChanged()
                    clickTabItem.invoke(item)
                }
            }


    var clickTabItem: (item: CourseAudition) -> Unit = {}

    init {
        layoutManager =
            LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)

        addItemDecoration(TabSpacingDecoration(context))
        setAdapter(adapter)
    }


    fun setData(data: ArrayList<CourseAudition>) {
        val firstItem = data.firstOrNull()

        // An empty list sets this to 0 and fires no callback. If the first id is 7, tab 7 is
        // highlighted and clickTabItem receives it once, even if 7 was already selected.
        selectedId = firstItem?.id ?: 0

        // This runs before submitList is called, so a listener that reads the adapter here still
        // sees the previous list.
        firstItem?.let { clickTabItem.invoke(it) }

        adapter.submitList(data)
    }


}
