/*
 * Shows subjects as a horizontal tab strip with one selected position. setData fills both items
 * and the adapter, selects index 0 and reports that subject through onSelectItem. A tap stores its
 * row's position, rebinds all rows so only that row shows the indicator and dark text, then
 * reports the tapped subject.
 */
package com.solrarel.ui.main.exercise

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrarel.R
import exercise.bean.Subject
import app.recyclerview.SimpleAdapter
import kotlinx.android.synthetic.main.exercise_fragment_tab_item_view.view.*

class TabView(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {

    // Kept alongside the adapter's copy so getSelect can read by index.
    private val items = ArrayList<Subject>()

    // 当前选中
    private var selectedIndex = 0

    private val adapter = SimpleAdapter<Subject>().setListItem(R.layout.exercise_fragment_tab_item_view) { item, holder ->
        // 子科目名
        tv_name.text = item.subjectName
        if (holder.adapterPosition == selectedIndex) {
            v_indicator.visibility = View.VISIBLE
            tv_name.setTextColor(0xFF333333.toInt())
        } else {
            v_indicator.visibility = View.GONE
            tv_name.setTextColor(0xFF999999.toInt())
        }

        setOnClickListener {
            selectedIndex = holder.adapterPosition
            // Every row is rebound because both the old and the new selected rows change their
            // styling.
            getAdapter()?.notifyDataSetChanged()
            onSelectItem(item)
        }
    }

    // 选中哪个item
    var onSelectItem: (Subject) -> Unit = {}

    init {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        setAdapter(adapter)
    }

    // 获取当前选择的Item
    fun getSelect(): Subject {
        // With no data, index 0 is out of range, so this throws.
        return items[selectedIndex]
    }

    fun setData(list: List<Subject>) {
        items.clear()
        items.addAll(list)
        adapter.setData(list)
        selectedIndex = 0
        list.firstOrNull()?.let { onSelectItem(it) }
    }
}
