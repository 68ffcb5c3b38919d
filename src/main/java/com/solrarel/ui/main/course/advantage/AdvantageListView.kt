/*
 * A vertical list that lays out fully inside a parent scroller, filling each row's logo, name and
 * text from one advantage.
 */
package com.solrarel.ui.main.course.advantage

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.course.model.TeacherAndAdvantage.Advantage
import app.imageutil.loadUrl
import app.recyclerview.SimpleAdapter
import com.solrarel.R

/**
 * 课程优势：图标、名称和说明，一行一项
 */
class AdvantageListView(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {

    private val adapter = SimpleAdapter<Advantage>().setListItem(R.layout.main_course_fragment_advantage_list_item) { item: Advantage ->
        findViewById<ImageView>(R.id.iv_logo).loadUrl(this, item.logo, R.drawable.default_image)
        findViewById<TextView>(R.id.tv_name).text = item.name
        findViewById<TextView>(R.id.tv_info).text = item.info
    }

    init {
        // Nested scrolling is off so the outer scroll view handles the scrolling.
        isNestedScrollingEnabled = false
        layoutManager = LinearLayoutManager(context, VERTICAL, false)
        setAdapter(adapter)
    }

    /**
     * Takes an ArrayList and hands it to the adapter's setData rather than submitList as the other
     * lists here do.
     */
    fun setData(list: ArrayList<Advantage>) {
        adapter.setData(list)
    }
}
