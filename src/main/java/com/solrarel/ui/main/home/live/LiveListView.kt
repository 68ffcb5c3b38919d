/*
 * Shows live sessions as a vertical list, with nested scrolling off and the data passed through
 * setData to an adapter built at construction. Each item binding sets the item's click to open the
 * session detail by id and picks the background from isWhiteBackground. It also fills the title
 * with a badge, the first teacher's name and avatar, the appointment count and the start time. A
 * state icon, label and colour are derived from the session's state. SpacingDecoration pads every
 * item.
 */
package com.solrarel.ui.main.home.live

import android.content.Context
import android.graphics.Rect
import android.text.style.ImageSpan
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrarel.R
import app.course.model.LiveInfo
import app.android.dimens.dp2px
import app.recyclerview.SimpleAdapter
import app.spans.StyledText
import app.imageutil.loadUrl
import com.solrarel.ui.main.home.live.detail.LiveDetailActivity
import de.hdodenhof.circleimageview.CircleImageView

class LiveListView(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {

    private val spacingDecoration = SpacingDecoration(context)
    /**
     * This is read inside the binding lambda each time an item is bound, not stored per item. Set
     * it before setData, because items already bound keep their old background until they are
     * bound again.
     */
    var isWhiteBackground = false

    private val adapter: SimpleAdapter<LiveInfo> = SimpleAdapter<LiveInfo>()
        .setListItem(R.layout.main_home_live_view_item) { data ->
            this.also { itemView ->
                itemView.setOnClickListener {
                    LiveDetailActivity.startLiveDetail(context, data.id)
                }
                itemView.setBackgroundResource(
                    if (isWhiteBackground) {
                        R.drawable.main_home_live_view_item_background_white
                    } else {
                        R.drawable.main_home_live_view_item_background_1
                    }
                )
                itemView.findViewById<TextView>(R.id.tv_title).also { textView ->
                    val title = "${data.name} 图"
                    val span = ImageSpan(
                        context,
                        if (data.isPublic) {
                            R.drawable.main_home_live_view_item_title_icon_0
                        } else {
                            R.drawable.main_home_live_view_item_title_icon_1
                        }
                    )
                    textView.text = StyledText(title).setImage(title.length - 1, title.length, span)
                }
                itemView.findViewById<TextView>(R.id.tv_teacherName).also { textView ->
                    textView.text = data.teacherList.firstOrNull()?.teacherName
                }
                itemView.findViewById<CircleImageView>(R.id.iv_teacherAvatar).also { imageView ->
                    imageView.loadUrl(
                        itemView,
                        url = data.teacherList.firstOrNull()?.teacherIcon,
                        resourceId = R.drawable.ic_default_avatar
                    )
                }
                itemView.findViewById<TextView>(R.id.tv_peopleNum).also { textView ->
                    textView.text = "${data.appointmentNum}"
                }
                itemView.findViewById<TextView>(R.id.tv_time).also { textView ->
                    textView.text = data.startTimeRaw
                }
                itemView.findViewById<ImageView>(R.id.iv_state).also { imageView ->
                    imageView.setImageResource(
                        when (data.state) {
                            1 -> {
                                R.drawable.main_home_live_view_item_state_1
                            }
                            2 -> {
                                R.drawable.main_home_live_view_item_state_2
                            }
                            3, 4 -> {
                                R.drawable.main_home_live_view_item_state_3
                            }
                            else -> {
                                0
                            }
                        }
                    )
                }
                itemView.findViewById<TextView>(R.id.tv_state).also { textView ->
                    textView.text = when (data.state) {
                        1 -> {
                            "未开始"
                        }
                        2 -> {
                            "直播中"
                        }
                        3 -> {
                            "已结束"
                        }
                        4 -> {
                            "回看"
                        }
                        else -> {
                            ""
                        }
                    }
                }
                // The same TextView is looked up a second time, only to set its colour from the
                // same state cases.
                itemView.findViewById<TextView>(R.id.tv_state).also { textView ->
                    textView.setTextColor(
                        when (data.state) {
                            1 -> {
                                0xFFFF5E2C
                            }
                            2 -> {
                                0xFF2358FC
                            }
                            3, 4 -> {
                                0xFF666666
                            }
                            else -> {
                                0xFFFF5E2C
                            }
                        }.toInt()
                    )
                }
            }
        }

    init {
        isNestedScrollingEnabled = false
        layoutManager = LinearLayoutManager(context)
        addItemDecoration(spacingDecoration)
        setAdapter(adapter)
    }

    fun setData(list: List<LiveInfo>) {
        adapter.setData(list)
    }

    private class SpacingDecoration(private val context: Context) : ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: State) {
            super.getItemOffsets(outRect, view, parent, state)
            with(outRect) {
                left = 16.dp
                // Every item gets 16 dp on the left, right and bottom. Only the first item, or a
                // view with no adapter position, also gets 16 dp on top. A three-item list
                // therefore has 16 dp above, between and below every item.
                top = if (parent.getChildAdapterPosition(view) <= 0) {
                    16.dp
                } else {
                    0
                }
                bottom = 16.dp
                right = 16.dp
            }
        }

        private val Int.dp: Int
            get() = dp2px(context, this)
    }

}
