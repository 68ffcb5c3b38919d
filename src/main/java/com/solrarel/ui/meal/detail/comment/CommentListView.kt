/*
 * A vertical comment list that owns its adapter and divider decoration, so callers only pass
 * comments to setData.
 */
package com.solrarel.ui.meal.detail.comment

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrarel.R
import app.course.model.Comment
import app.recyclerview.SimpleAdapter

class CommentListView(
    context: Context, attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {
    private val adapter = SimpleAdapter<Comment>().setListItem(
        layoutId = R.layout.pack_comment_list_item_view,
        binder = CommentItemBinder::bindItem
    )

    init {
        // With nested scrolling off, this list does not dispatch nested-scroll events to a
        // scrolling parent.
        isNestedScrollingEnabled = false
        layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        addItemDecoration(CommentDividerDecoration(context))
        setAdapter(adapter)
    }

    fun setData(list: List<Comment>) {
        adapter.setData(list)
    }
}
