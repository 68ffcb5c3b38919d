/*
 * A non-scrolling vertical list meant to sit inside another scroller, its rows replaced as a whole
 * by setData.
 */
package com.solrarel.ui.learn.question

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.recyclerview.SimpleAdapter
import com.solrarel.R
import learn.bean.Question

/**
 * Replies under a question, one "name：text" line each.
 */
class ReplyListView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    /**
     * The row root is cast to TextView and the separator is a full-width colon, e.g. user A
     * replying hi shows as A：hi.
     */
    private val adapter = SimpleAdapter<Question>().setListItem(R.layout.learn_video_question_reply_item) { item ->
        (this as TextView).text = "${item.userName}：${item.content}"
    }

    init {
        isNestedScrollingEnabled = false
        layoutManager = LinearLayoutManager(context, VERTICAL, false)
        setAdapter(adapter)
    }

    fun setData(list: List<Question>) = adapter.submitList(list)
}
