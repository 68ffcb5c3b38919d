/*
 * Shows Category groups as an expandable tree. Each level lists the groups whose parentId matches
 * the last entry of its parent path. An expanded row nests either another level of this view or a
 * schedule list. Every level shares one flat category list and hands its child a path one entry
 * longer. A click toggles a per-level set of expanded positions and rebinds that row.
 */
package com.solrarel.ui.meal.detail.schedule

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrarel.R
import app.course.model.Category
import app.recyclerview.SimpleAdapter
import kotlinx.android.synthetic.main.meal_detail_schedule_group_list_view_item_group.view.*

class ScheduleGroupListView constructor(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {
    private val adapter: SimpleAdapter<Category>
    // Expanded rows, keyed by the same holder.adapterPosition value used on bind and click, so a row keeps its
    // open state when it is rebound.
    private val expandSet: HashSet<Int> = hashSetOf()
    private lateinit var list: ArrayList<Category>
    private lateinit var parentList: ArrayList<Category>

    init {
        adapter = SimpleAdapter<Category>().setListItem(R.layout.meal_detail_schedule_group_list_view_item_group) { item, holder ->
            val children = list.filter { item.id == it.parentId }
            val list = ArrayList(parentList)
            list += item
            // Hands this level's scroll callback down on every bind, so an expand click at any
            // depth reaches the callback set on the outermost view.
            this.scheduleGroupListView.scrollTop = scrollTop
            this.iv_arrow.rotation = if (expandSet.contains(holder.adapterPosition)) 90f else 0f
            // A group with no children and no schedules gets the other icon, and its click is
            // ignored.
            this.iv_arrow.setImageResource(if (children.isEmpty() && item.resourceList.isEmpty()) R.drawable.meal_detail_schedule_group_list_view_item_group_icon_0 else R.drawable.meal_detail_schedule_group_list_view_item_group_icon)
            this.tv_name.text = item.name
            // Root groups, which have an empty path, get 14sp text; every nested level gets 12sp.
            this.tv_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (parentList.isEmpty()) 14f else 12f)
            if (expandSet.contains(holder.adapterPosition)) {
                // Leaf groups show their schedules, other groups nest a child group list
                if (children.isEmpty()) {
                    this.scheduleGroupListView.visibility = View.GONE
                    this.scheduleListView.visibility = View.VISIBLE
                    this.scheduleListView.setData(item.resourceList)
                } else {
                    this.scheduleGroupListView.visibility = View.VISIBLE
                    this.scheduleListView.visibility = View.GONE
                    this.scheduleGroupListView.setData(this@ScheduleGroupListView.list, list)
                }
            } else {
                this.scheduleGroupListView.visibility = View.GONE
                this.scheduleListView.visibility = View.GONE
            }
            this.btn_group.setOnClickListener {
                // Nothing to expand, so the click does nothing.
                if (children.isEmpty() && item.resourceList.isEmpty()) return@setOnClickListener
                val position = holder.adapterPosition

                if (expandSet.contains(position)) {
                    expandSet.remove(position)
                } else {
                    expandSet.add(position)
                    // Only expanding scrolls; collapsing leaves the scroll position alone.
                    scrollTop(it)
                }
                // Rebinding the row reapplies the arrow rotation and the nested list visibility
                // from expandSet.
                getAdapter()?.notifyItemChanged(position)
            }
        }

        isNestedScrollingEnabled = false
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        setAdapter(adapter)
        list = arrayListOf()
        parentList = arrayListOf()
    }

    var scrollTop: ((View) -> Unit) = {}

    /** Shows the groups of [list] whose parent is the last entry of [parentList] (or the root groups). */
    fun setData(list: ArrayList<Category>, parentList: List<Category>) {
        // Another group's children (the view rebound to another row) start with every row closed.
        if (this.parentList.lastOrNull() !== parentList.lastOrNull()) expandSet.clear()
        this.list.clear()
        this.list += list

        this.parentList.clear()
        this.parentList += parentList

        // The root level uses parentId 0. An empty path shows groups with parentId 0, and a path
        // ending in a group with id 5 shows groups with parentId 5.
        adapter.submitList(list.filter { (parentList.lastOrNull()?.id ?: 0) == it.parentId })
    }
}
