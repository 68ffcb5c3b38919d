/*
 * Shows eight fixed menu entries in a vertical grid of four columns, so they fill two rows.
 * SimpleAdapter binds each entry's icon and label. A tap reports the entry's adapter position
 * through onClickItem, which does nothing until a caller assigns it.
 */
package com.solrarel.ui.main.exercise

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.recyclerview.SimpleAdapter
import com.solrarel.R

class MenuView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
    /**
     * icon holds a drawable resource id that is passed to setImageResource.
     */
    data class Item(val icon: Int, val name: String)

    private val items = arrayListOf(
        Item(R.drawable.exercise_fragment_menu_list_item_daily, "每日一练"),
        Item(R.drawable.exercise_fragment_menu_list_item_chapter, "章节练习"),
        Item(R.drawable.exercise_fragment_menu_list_item_past, "历年真题"),
        Item(R.drawable.exercise_fragment_menu_list_item_analysis, "真题解析"),
        Item(R.drawable.exercise_fragment_menu_list_item_mock, "模考试卷"),
        Item(R.drawable.exercise_fragment_menu_list_item_mistake, "我的错题"),
        Item(R.drawable.exercise_fragment_menu_list_item_collect, "我的收藏"),
        Item(R.drawable.exercise_fragment_menu_list_item_history, "历史记录")
    )

    /**
     * 处理点击事件
     */
    var onClickItem: ((position: Int) -> Unit) = {}

    init {
        isNestedScrollingEnabled = false
        layoutManager = GridLayoutManager(context, 4, GridLayoutManager.VERTICAL, false)
        // holder.adapterPosition is read when the click happens, not when the item is bound.
        // Position 0 is the first entry and 7 is the last.
        adapter = SimpleAdapter<Item>().setListItem(R.layout.exercise_fragment_menu_list_item) { item, holder ->
            findViewById<ImageView>(R.id.imageView).setImageResource(item.icon)
            findViewById<TextView>(R.id.textView).text = item.name
            setOnClickListener {
                onClickItem(holder.adapterPosition)
            }
        }.also {
            // The fixed list is given to the adapter once, at construction.
            it.setData(items)
        }
    }

}
