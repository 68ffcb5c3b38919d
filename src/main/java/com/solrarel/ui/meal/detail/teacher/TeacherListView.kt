/*
 * Lists a course pack's teachers vertically, each row with a circular avatar, a name and an
 * optional description. setData passes the list to the SimpleAdapter, and the setListItem block
 * binds each row. TeacherItemDecoration reserves a 1px top gap for each row after the first and
 * paints a grey line into it, the same way the schedule list does.
 */
package com.solrarel.ui.meal.detail.teacher

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrarel.R
import app.course.model.TeacherProfile
import app.android.dimens.dp2px
import app.recyclerview.SimpleAdapter
import app.imageutil.loadUrl
import de.hdodenhof.circleimageview.CircleImageView

class TeacherListView(
    context: Context,
    attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {

    private val adapter = SimpleAdapter<TeacherProfile>()
        .setListItem(R.layout.pack_detail_teacher_list_item) { item -> val itemView = this
            val iconView = itemView.findViewById<CircleImageView>(R.id.iv_head)
            // The teacher's icon URL is loaded into the circular image view, with
            // ic_default_avatar passed along as the default image.
            iconView.loadUrl(itemView, item.teacherIcon, R.drawable.ic_default_avatar)
            itemView.findViewById<TextView>(R.id.tv_name).text = item.teacherName
            // An empty mark sets the description to GONE, so it takes no layout space. The else
            // branch sets VISIBLE again because a recycled row may still be hidden from an earlier
            // item.
            if (item.teacherMark.isEmpty()) {
                itemView.findViewById<TextView>(R.id.tv_desc).visibility = GONE
            } else {
                val tv = itemView.findViewById<TextView>(R.id.tv_desc)
                tv.visibility = VISIBLE
                tv.text = item.teacherMark
            }
        }

    fun setData(list: List<TeacherProfile>) {
        adapter.submitList(list)
    }

    /**
     * The adapter property is declared above this block, so it is already built when setAdapter
     * runs.
     */
    init {
        isNestedScrollingEnabled = false
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        addItemDecoration(TeacherItemDecoration(context))
        setAdapter(adapter)
    }

    // Draws a 1px divider above every item except the first one
    internal class TeacherItemDecoration(private val context: Context) : ItemDecoration() {
        private val rect = RectF()
        private val paint = Paint()
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: State) {
            super.getItemOffsets(outRect, view, parent, state)
            // This 1px top inset is the space that onDraw fills with the divider.
            outRect.top = 1
            val position = parent.getChildAdapterPosition(view)
            outRect.left = 0
            outRect.bottom = 0
            outRect.right = 0
            // Position 0 and NO_POSITION (-1) both get no gap, so the first row sits flush at the
            // top.
            if (position <= 0) {
                outRect.top = 0
            }
        }

        override fun onDraw(c: Canvas, parent: RecyclerView, state: State) {
            super.onDraw(c, parent, state)
            val childCount = parent.childCount
            for (i in 0 until childCount) {
                val child = parent.getChildAt(i)
                val adapterPosition = parent.getChildAdapterPosition(child)
                // The test matches getItemOffsets, so each drawn line lands in a reserved gap.
                if (adapterPosition > 0) {
                    rect.left = dp2px(context, 16).toFloat()
                    // The line fills the pixel row from child.top - 1 to child.top, inset 16dp on
                    // each side, in colour 0xFFDDDDDD.
                    rect.top = child.top - 1f
                    rect.right = parent.width - dp2px(context, 16).toFloat()
                    rect.bottom = child.top.toFloat()
                    paint.color = 0xFFDDDDDD.toInt()
                    c.drawRect(rect, paint)
                }
            }
        }
    }
}
