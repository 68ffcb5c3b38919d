/*
 * Shows teacher profiles as a horizontal row of name and avatar items, with nested scrolling off
 * and the data passed through setData to a SimpleAdapter built at construction. Instead of item
 * clicks, onTouchEvent records where and when a touch starts and, on release, reports a short,
 * nearly still tap to the listener stored by setOnClickListener. RecyclerView still gets every
 * event, so dragging scrolls the row.
 */
package com.solrarel.ui.main.home.hot.meal

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrarel.R
import app.course.model.TeacherProfile
import app.android.dimens.dp2px
import app.recyclerview.SimpleAdapter
import app.imageutil.loadUrl
import de.hdodenhof.circleimageview.CircleImageView
import kotlin.math.hypot

class TeacherListView(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {

    private var onClickListener: OnClickListener? = null

    private val adapter: SimpleAdapter<TeacherProfile> =
        SimpleAdapter<TeacherProfile>().setListItem(R.layout.main_home_hot_pack_view_item_teacher_list_item) { data ->
            findViewById<TextView>(R.id.tv_name).also { textView ->
                textView.text = data.teacherName
            }
            findViewById<CircleImageView>(R.id.iv_head).also { imageView ->
                imageView.loadUrl(context, data.teacherIcon, R.drawable.ic_default_avatar)
            }
        }

    init {
        isNestedScrollingEnabled = false
        layoutManager = LinearLayoutManager(context, HORIZONTAL, false)
        addItemDecoration(SpacingDecoration(context))
        setAdapter(adapter)
    }

    fun setData(list: List<TeacherProfile>) {
        adapter.setData(list)
    }

    // A short touch that barely moves is reported to the click listener of the whole list.
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.x
                downY = e.y
                downTime = System.currentTimeMillis()
            }
            // Both checks must pass. For example, a release 60 ms later and 5 px away (the hypot
            // of 3 and 4) counts as a tap if tapTimeout is above 60 and scaledTouchSlop is above
            // 5. A long press or a drag does not count.
            MotionEvent.ACTION_UP -> {
                if (System.currentTimeMillis() - downTime < tapTimeout && hypot(
                        (e.x - downX).toDouble(),
                        (e.y - downY).toDouble()
                    ) < scaledTouchSlop
                ) {
                    onClickListener?.onClick(this)
                }
            }
        }
        return super.onTouchEvent(e)
    }

    /**
     * The listener is kept here and not given to View, so clicks are reported only by the tap
     * check in onTouchEvent.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        onClickListener = l
    }

    private var downX = 0f
    private var downY = 0f
    /**
     * These are milliseconds and pixels, matching the currentTimeMillis difference and the
     * MotionEvent coordinates they are compared with.
     */
    private val tapTimeout = ViewConfiguration.getTapTimeout()
    private var scaledTouchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downTime = System.currentTimeMillis()

    private class SpacingDecoration(private val context: Context) : ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: State) {
            super.getItemOffsets(outRect, view, parent, state)
            with(outRect) {
                left = 8.dp
                top = 0
                right = 0
                bottom = 0
                // Position 0, or -1 when the adapter position is unknown, gets no left gap. Items
                // 0, 1 and 2 therefore get 0, 8 and 8 dp, so gaps appear only between items.
                if (parent.getChildAdapterPosition(view) <= 0) {
                    left = 0
                }
            }
        }

        private val Int.dp: Int
            get() = dp2px(context, this)
    }

}
