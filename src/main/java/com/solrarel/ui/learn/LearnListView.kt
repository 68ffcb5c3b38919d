/*
 * A vertical RecyclerView that keeps the whole flat type list and the current parent path, but
 * shows only one level of it. bindItem reads the stored list and path, so setData must run before
 * rows bind. A row with children opens LearnListActivity one level deeper, passing the full list.
 * A leaf row opens VideoActivity. The look and download buttons open DownloadListActivity with the
 * row's path.
 */
package com.solrarel.ui.learn

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.recyclerview.SimpleAdapter
import app.recyclerview.simpleAdapter
import app.android.dimens.DensityUtils
import com.solrarel.R
import learn.bean.CourseType
import learn.bean.MealBean
import com.solrarel.ui.learn.download.DownloadListActivity

class LearnListView(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {
    /**
     * The bind lambda captures the view's list, parentList and mealBean fields, so each bind sees
     * the latest setData values.
     */
    private val listAdapter: SimpleAdapter<CourseType> = simpleAdapter<CourseType>(R.layout.learn_class_list_item, { holder, item -> bindItem(holder, item, context) })
    private val list = ArrayList<CourseType>()
    private val parentList = ArrayList<CourseType>()
    private var mealBean = MealBean()

    init {
        layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        addItemDecoration(ItemSpacingDecoration(context))
    }

    fun setData(list: List<CourseType>, parentList: List<CourseType>, mealBean: MealBean) {
        this.mealBean = mealBean
        this.list.clear()
        this.list.addAll(list)
        this.parentList.clear()
        this.parentList.addAll(parentList)
        // Only the direct children of the innermost parent are shown
        val parentId = parentList.lastOrNull()?.id ?: 0
        listAdapter.submitList(list.filter { parentId == it.parentId })
    }

    private fun bindItem(holder: RecyclerView.ViewHolder, item: CourseType, context: Context) {
        // Children are searched in the whole stored list on every bind, not only in the visible
        // level.
        val children = list.filter { item.id == it.parentId }
        // The path is copied so that appending this row does not change the shared parentList used
        // by the other rows.
        val parents = ArrayList(parentList).also { it.add(item) }
        holder.itemView.findViewById<TextView>(R.id.tv_title).text = item.name
        // The button area is shown only on leaf rows.
        holder.itemView.findViewById<View>(R.id.v_button).visibility = if (children.isNotEmpty()) View.GONE else View.VISIBLE
        holder.itemView.setOnClickListener {
            if (children.isEmpty()) VideoActivity.start(context, parents, mealBean)
            else LearnListActivity.start(context, list, parents, mealBean)
        }
        holder.itemView.findViewById<View>(R.id.btn_look).setOnClickListener {
            // The two buttons differ only in the last flag, which is true here and false for
            // download.
            DownloadListActivity.start(context, parents, mealBean, true)
        }
        holder.itemView.findViewById<View>(R.id.btnDownload).setOnClickListener {
            DownloadListActivity.start(context, parents, mealBean, false)
        }
    }

    class ItemSpacingDecoration(private val context: Context) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
            // Only the first item gets a 16dp top gap; the others rely on the previous item's 16dp
            // bottom. NO_POSITION (-1) also gets the top gap.
            outRect.top = if (parent.getChildAdapterPosition(view) > 0) 0 else DensityUtils.dp2px(context, 16)
            outRect.right = DensityUtils.dp2px(context, 16)
            outRect.bottom = DensityUtils.dp2px(context, 16)
            outRect.left = DensityUtils.dp2px(context, 16)
        }
    }
}
