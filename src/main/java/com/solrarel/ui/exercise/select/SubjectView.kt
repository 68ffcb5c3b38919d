/*
 * Shows subjects as chips that wrap across rows and lets the user toggle any number of them.
 * Selection is kept as a set of positions into items. setData replaces the items and rebuilds that
 * set from a list of subject ids. select maps the positions back to Subject objects. A click
 * toggles one position and redraws every row, so each highlight matches the set.
 */
package com.solrarel.ui.exercise.select

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.solrarel.R
import exercise.bean.Subject
import app.recyclerview.SimpleAdapter

class SubjectView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
    /**
     * Holds indexes into items, not subject ids, so it must be rebuilt whenever items changes, as
     * setData does.
     */
    private val selectedPositions = hashSetOf<Int>()
    private val adapter: SimpleAdapter<Subject>
    private val items = arrayListOf<Subject>()

    /**
     * Order follows HashSet iteration, not display order.
     */
    val select: List<Subject>
        get() {
            val ret = arrayListOf<Subject>()
            selectedPositions.forEach {
                ret.add(items[it])
            }
            return ret
        }

    init {
        adapter = SimpleAdapter<Subject>()
            .setListItem(R.layout.exercise_select_subject_subject_list_item)
            { item, holder ->
                val view = this as TextView
                view.text = item.subjectName
                // The bound position is checked on every bind, so a recycled row never keeps
                // another row's highlight.
                if (selectedPositions.contains(holder.adapterPosition)) {
                    view.setBackgroundResource(R.drawable.exercise_select_subject_subject_list_item_1)
                    view.setTextColor(0xFF2358FC.toInt())
                } else {
                    view.setBackgroundResource(R.drawable.exercise_select_subject_subject_list_item_0)
                    view.setTextColor(0xFF333333.toInt())
                }
                view.setOnClickListener {
                    // Read at click time, not bind time, so the position is current even after the
                    // row is rebound.
                    val position = holder.adapterPosition
                    if (selectedPositions.contains(position)) {
                        selectedPositions.remove(position)
                    } else {
                        selectedPositions.add(position)
                    }
                    // Rebinds the whole list rather than one row, which is simpler but redraws
                    // every chip.
                    getAdapter()?.notifyDataSetChanged()
                }
            }
        isNestedScrollingEnabled = false
        // Row direction with wrapping places chips left to right and starts a new line when the
        // width runs out.
        layoutManager = FlexboxLayoutManager(context, FlexDirection.ROW, FlexWrap.WRAP)
        setAdapter(adapter)
    }

    fun setData(data: List<Subject>, subjectIdList: ArrayList<Int>) {
        //先清除以前的数据
        items.clear()
        items.addAll(data)

        //再添加当前数据
        selectedPositions.clear()
        // For data [A(id 5), B(id 7), C(id 9)] and subjectIdList [7, 9], mapIndexed gives [-1, 1,
        // 2], and the filter leaves positions {1, 2} selected.
        selectedPositions.addAll(data.mapIndexed { index, subject ->
            if (subjectIdList.contains(subject.subjectId)) {
                index
            } else {
                -1
            }
        }.filter { it != -1 })
        //开始刷新数据
        adapter.setData(data)
    }
}
