/*
 * Renders a vertical list of Course rows, separated by inset divider lines. Each row shows an
 * image, a keyword-highlighted title, a description, the price, the sign-up count, up to four
 * teachers and an audition marker. setData hands the courses to the adapter, whose binding lambda
 * fills each row and reads the current keyword. Tapping a row, or its teacher strip, opens
 * MealDetailActivity for that course id. An anonymous ItemDecoration reserves a gap above every
 * row after the first and paints the divider into it.
 */
package com.solrarel.ui.main.home.hot.meal

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.course.model.Course
import app.android.dimens.dp2px
import app.recyclerview.SimpleAdapter
import app.spans.StyledText
import app.imageutil.loadUrlWithDefault
import com.makeramen.roundedimageview.RoundedImageView
import com.solrarel.R
import com.solrarel.ui.meal.detail.MealDetailActivity

class MealListView @JvmOverloads constructor(context: Context,
                                             attrs: AttributeSet? = null)
    : RecyclerView(context, attrs) {
    private val adapter = SimpleAdapter<Course>()
            .setListItemWithHolder(R.layout.main_home_hot_meal_view_item) { itemView, course, _ ->
                itemView.findViewById<RoundedImageView>(R.id.iv_image).let { imageView ->
                    val url = if (course.bannerRootPic.isEmpty()) course.bannerPic else course.bannerRootPic
                    // Light grey drawable handed to loadUrlWithDefault as the default image.
                    val default = ColorDrawable(0xFFF4F4F4.toInt())
                    imageView.loadUrlWithDefault(itemView, url, default)
                }
                itemView.findViewById<TextView>(R.id.tv_title).apply {
                    // Highlight every title character that occurs in the search keyword
                    val highlightTitle = StyledText(course.name)
                    var i = 0
                    course.name.forEach {
                        // Each title character is tested on its own against the whole keyword,
                        // ignoring case. With keyword "va", the title "Java" gets indices 1, 2 and
                        // 3 coloured but not 0. An empty keyword highlights nothing.
                        if (keyword.contains(it.toString(), ignoreCase = true)) {
                            highlightTitle.setForegroundColor(i, i + 1, 0xFFFF5D2C.toInt())
                        }
                        // i advances for every character, matched or not, so it stays the char
                        // index used for the one-character span.
                        i++
                    }
                    text = highlightTitle
                }
                itemView.findViewById<TextView>(R.id.tv_desc).let { textView ->
                    textView.text = course.remark
                }
                itemView.setOnClickListener {
                    MealDetailActivity.launch(context, course.id)
                }
                itemView.findViewById<TeacherListView>(R.id.teacherListView).setOnClickListener {
                    // Forwards the teacher strip's tap to the row, so it also opens the course
                    // detail.
                    itemView.callOnClick()
                }
                itemView.findViewById<TextView>(R.id.tv_price).let { textView ->
                    textView.text = "¥${course.currentFee}"
                }
                itemView.findViewById<TextView>(R.id.tv_peopleNum).let { textView ->
                    textView.text = "已有${course.payTimes}人报名"
                }
                itemView.findViewById<TeacherListView>(R.id.teacherListView).let { teacherListView ->
                    teacherListView.setData(course.teacherList.take(4))
                }
                itemView.findViewById<ImageView>(R.id.tv_audition).visibility = if (course.isAudition) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }

    init {
        isNestedScrollingEnabled = false
        layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        addItemDecoration(object : RecyclerView.ItemDecoration() {
            private val dividerBounds = RectF()
            private val dividerPaint = Paint()

            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)
                // Reserves a 1px gap above each row for the divider drawn in onDraw.
                outRect.set(0, 1, 0, 0)
                // Position 0 gets no gap, and <= 0 also covers NO_POSITION (-1) for views the
                // adapter no longer tracks.
                if (parent.getChildAdapterPosition(view) <= 0) {
                    outRect.top = 0
                }
            }

            override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                super.onDraw(canvas, parent, state)
                for (i in 0 until parent.childCount) {
                    val childView = parent.getChildAt(i)
                    val childPosition = parent.getChildAdapterPosition(childView)

                    // Same rule as getItemOffsets: no divider above the first row or above views
                    // without an adapter position.
                    if (childPosition > 0) {
                        dividerBounds.apply {
                            left = context.dp2px(16).toFloat()
                            // The bar spans from half of dp2px(1) above the child's top down to
                            // that top, inset dp2px(16) from both sides of the list.
                            top = (childView.top - context.dp2px(1) * 0.5f)
                            right = (parent.width - context.dp2px(16)).toFloat()
                            bottom = childView.top.toFloat()
                        }
                        dividerPaint.color = 0xFFDDDDDD.toInt()
                        canvas.drawRect(dividerBounds, dividerPaint)
                    }
                }
            }
        })
        setAdapter(adapter)
    }

    /**
     * Read during binding, so setKeyword only affects rows bound afterwards; setting it before
     * setData makes the new rows use it.
     */
    private var keyword: String = ""

    fun setData(list: List<Course>) {
        adapter.setData(list)
    }

    fun setKeyword(keyword: String) {
        this.keyword = keyword
    }

}
