/*
 * A wrapping, row-flowing list of group names where one position is marked as selected.
 * currentIndex holds that position. The binder styles each row by comparing its adapter position
 * with currentIndex. A tap moves currentIndex, rebinds every row and passes the group to the
 * callback. setData replaces both lists and also reports the current group, so setOnClickItem must
 * come first for that report to be received.
 */
package com.solrarel.ui.meal.detail

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.course.model.MealDetail.Group
import app.recyclerview.SimpleAdapter
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.solrarel.R
import kotlinx.android.synthetic.main.pack_detail_buy_dialog_course_select_item.view.*

class SelectMealView constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {

    // Local copy that selectItem indexes into, kept in step with the adapter by setData.
    private val groupItems = arrayListOf<Group>()
    private var groupAdapter = SimpleAdapter<Group>().setListItem(
        R.layout.pack_detail_buy_dialog_course_select_item, SelectItemBinder()
    )

    private inner class SelectItemBinder : (View, Group, ViewHolder) -> Unit {
        override fun invoke(itemView: View, item: Group, holder: ViewHolder) {
            itemView.textView.text = item.name
            SelectItemStyler(itemView, holder).applySelectionStyle()
            itemView.textView.setOnClickListener {
                // If the holder has no position, this is -1, so selectItem is null and the
                // callback is skipped.
                currentIndex = holder.adapterPosition
                // Rebinds every row so the previously selected row also loses its highlight.
                adapter?.notifyDataSetChanged()
                selectItem?.let { onItemClick.invoke(it) }
            }
        }

        private inner class SelectItemStyler(
            private val itemView: View,
            private val holder: ViewHolder
        ) {
            fun applySelectionStyle() {
                val isSelected = currentIndex == holder.adapterPosition
                itemView.textView.setBackgroundResource(
                    if (isSelected) R.drawable.pack_detail_buy_dialog_course_select_item_1
                    else R.drawable.pack_detail_buy_dialog_course_select_item_0
                )
                // The ARGB literals are Long, and toInt turns them into the signed Int color
                // values.
                itemView.textView.setTextColor(
                    (if (isSelected) 0xffff5d2c else 0xff999999).toInt()
                )
            }
        }

    }

    // Starts at 0, so the first group is selected by default.
    private var currentIndex = 0
    private var onItemClick: ((Group) -> Unit) = { }

    // Null when the list is empty or the index is out of range.
    val selectItem: Group?
        get() = groupItems.getOrNull(currentIndex)

    val selectIndex: Int
        get() = currentIndex

    init {
        isNestedScrollingEnabled = false
        layoutManager = FlexboxLayoutManager(context, FlexDirection.ROW, FlexWrap.WRAP)
        adapter = groupAdapter
    }

    fun setData(groupList: ArrayList<Group>) {
        groupItems.clear()
        groupItems.addAll(groupList)
        groupAdapter.setData(groupList)
        // Example: with index 3 and 2 new groups, 3 > 1 resets it to 0. With an empty list, 0 > -1
        // also resets it, selectItem is null and no callback fires.
        if (currentIndex > groupItems.size - 1) {
            currentIndex = 0
        }
        selectItem?.let { onItemClick(it) }
    }

    // Replaces any earlier callback. The default does nothing.
    fun setOnClickItem(onClickItem: ((Group) -> Unit)) {
        onItemClick = onClickItem
    }
}
