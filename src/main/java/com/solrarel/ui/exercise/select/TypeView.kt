/*
 * Shows a list of TestType entries as a three-column grid and keeps exactly one cell highlighted
 * as the current choice. setData copies the list into items, selects the first entry whose id
 * matches courseId (or index 0), hands the list to the adapter and reports the choice through
 * onSelectItem. Clicking a cell moves selectedIndex, reports the clicked item and redraws the
 * grid. select reads items at selectedIndex, so it needs a prior setData with a non-empty list.
 */
package com.solrarel.ui.exercise.select

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrarel.R
import exercise.bean.TestType
import app.recyclerview.GridSpacingDecoration
import app.recyclerview.SimpleAdapter
import app.android.dimens.dp2px

/**
 * 题型选择
 */
class TypeView(context: Context, attrs: AttributeSet?) :
    RecyclerView(context, attrs) {


    private val items = ArrayList<TestType>()

    private var selectedIndex = 0

    var onSelectItem: (item: TestType?) -> Unit = {}

    private val adapter = SimpleAdapter<TestType>().setListItem(R.layout.exercise_select_subject_type_list_item) { item, holder ->
        this as TextView
        text = item.name
        // Compares the stored index with the holder's current position, so only that cell gets the
        // selected background and white text while the others stay dark grey.
        if (selectedIndex == holder.adapterPosition) {
            setBackgroundResource(R.drawable.exercise_select_subject_type_list_item_1)
            setTextColor(0xffffffffu.toInt())
        } else {
            setBackgroundResource(R.drawable.exercise_select_subject_type_list_item_0)
            setTextColor(0xff333333u.toInt())
        }
        setOnClickListener {
            selectedIndex = holder.adapterPosition
            onSelectItem(item)
            // The whole data set is rebound so the previously highlighted cell also returns to the
            // unselected style.
            getAdapter()?.notifyDataSetChanged()
        }
    }

    init {
        isNestedScrollingEnabled = false
        layoutManager = GridLayoutManager(context, 3, RecyclerView.VERTICAL, false)
        addItemDecoration(
            GridSpacingDecoration()
                .setSpanCount(3)
                .setSpacing(dp2px(context, 16))
        )
        setAdapter(adapter)
    }

    val select get() = items[selectedIndex]

    fun setData(list: List<TestType>, courseId: Int) {
        items.clear()
        items.addAll(list)
        // Example: ids [5, 7, 7] with courseId 7 give index 1, since later matches are ignored.
        var index: Int? = null
        // 取第一个匹配的题型
        list.forEachIndexed { i, e ->
            if (index == null && e.id == courseId) index = i
        }
        selectedIndex = index ?: 0
        adapter.setData(list)
        // getOrNull passes null to the callback for an empty list instead of throwing.
        onSelectItem(list.getOrNull(selectedIndex))
    }
}
