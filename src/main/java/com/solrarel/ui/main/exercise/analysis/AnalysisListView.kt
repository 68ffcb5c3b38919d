/*
 * Lists video lessons vertically, each row showing a title, a quality-and-duration line, the watch
 * count and the teacher's name and avatar. setData hands the list to the adapter, and a tap on a
 * row passes its lesson to clickItem. The item decoration sets the row spacing.
 */
package com.solrarel.ui.main.exercise.analysis

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrarel.R
import exercise.bean.VideoLesson
import app.android.dimens.dp2px
import app.recyclerview.SimpleAdapter
import app.imageutil.loadUrl
import kotlinx.android.synthetic.main.exercise_fragment_analysis_list_item.view.*

class AnalysisListView(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {

    // 点击哪个Item
    var clickItem: (VideoLesson) -> Unit = {}

    private val adapter = SimpleAdapter<VideoLesson>().setListItem(R.layout.exercise_fragment_analysis_list_item) { item ->

        // 基础信息
        tv_title.text = item.videoName
        // For a duration of 12:30 the text reads "高清   |   12:30".
        tv_desc.text = "高清" + "   |   " + item.duration
        tv_num.text = item.watchCount.toString()
        tv_teacherName.text = item.teacherName
        iv_teacherAvatar.loadUrl(this, item.teacherPicture, R.drawable.ic_default_avatar)

        setOnClickListener { clickItem(item) }
    }

    private val itemDecoration = object : ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: State) {
            super.getItemOffsets(outRect, view, parent, state)
            outRect.apply {
                left = context.dp2px(16)
                // Every row gets 16dp side insets, and only rows after the first get a 16dp top
                // gap, so the list starts flush and rows sit 16dp apart.
                top = if (parent.getChildAdapterPosition(view) > 0) context.dp2px(16) else 0
                right = context.dp2px(16)
                bottom = 0
            }
        }
    }

    init {
        // Off, so scroll gestures are not dispatched as nested scrolls to a scrolling parent.
        isNestedScrollingEnabled = false
        layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        addItemDecoration(itemDecoration)
        setAdapter(adapter)
    }

    fun setData(list: ArrayList<VideoLesson>) {
        adapter.setData(list)
    }
}
