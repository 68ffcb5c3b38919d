/*
 * Shows teacher cards in a horizontal RecyclerView that does not take part in nested scrolling.
 * setData passes the list to a SimpleAdapter, and its item binder sizes each card to 80% of the
 * screen width and fills in the name, mark and avatar. SpacingDecoration sets the horizontal gaps
 * around the cards.
 */
package com.solrarel.ui.main.course.teacher

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedImageView
import app.course.model.TeacherAndAdvantage.Teacher
import app.recyclerview.SimpleAdapter
import app.android.dimens.dp2px
import app.imageutil.loadUrl
import com.solrarel.R

/**
 * 老师列表
 */
class TeacherListView(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {
    /**
     * Read once when the view is built, so every card uses this width.
     */
    private val screenWidth: Int = context.resources.displayMetrics.widthPixels

    private val adapter = SimpleAdapter<Teacher>()
        .setListItem(R.layout.main_course_fragment_teacher_list_item) { itemData ->
            val params = layoutParams
            // For example, a 1080 px wide screen gives 864 px cards.
            params.width = (screenWidth * 0.8F).toInt()//设置每个item宽度为手机屏幕的0.8倍
            layoutParams = params
            findViewById<TextView>(R.id.tv_teacherName).text = itemData.username
            findViewById<TextView>(R.id.tv_teacherDesc).text = itemData.mark
            findViewById<RoundedImageView>(R.id.iv_avatar).loadUrl(
                this,
                itemData.imageUrl,
                R.drawable.ic_default_avatar
            )
        }

    init {
        // Stops this list from handing its scrolling to an enclosing nested-scrolling parent.
        isNestedScrollingEnabled = false
        layoutManager = LinearLayoutManager(context, HORIZONTAL, false)
        addItemDecoration(SpacingDecoration(context))
        setAdapter(adapter)
    }

    fun setData(teacherList: ArrayList<Teacher>) {
        adapter.setData(teacherList)
    }

    class SpacingDecoration(private val context: Context) : ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: State
        ) {
            super.getItemOffsets(outRect, view, parent, state)
            // The first card gets 16 dp on its left and every card gets 16 dp on its right, so the
            // row reads 16 dp, card 0, 16 dp, card 1, 16 dp. Each gap between cards is therefore
            // 16 dp, not 32. A view with no adapter position (-1) takes the else branch.
            if (parent.getChildAdapterPosition(view) > 0) {
                outRect.left = 0 //item的左边距
            } else {
                outRect.left = dp2px(context, 16)
            }

            outRect.top = 0
            outRect.right = dp2px(context, 16) //item的右边距
            outRect.bottom = 0
        }
    }

}
