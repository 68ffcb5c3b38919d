/*
 * Shows a fixed grid of four icon-and-label entries and reports which one was tapped. The adapter
 * binds each Item's icon and text into the item layout. The init block sets up a four-column
 * vertical grid and fills the list once. The host reacts to taps by assigning onClickItem.
 */
package com.solrarel.ui.main.home.exercise

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.recyclerview.SimpleAdapter
import com.solrarel.R

class ExerciseView @JvmOverloads constructor(context: Context,
                                              attrs: AttributeSet? = null)
    : RecyclerView(context, attrs) {

    private val adapter = SimpleAdapter<Item>()
            .setListItemWithHolder(R.layout.home_fragment_exercise_view_item) { itemView, item, holder ->
                itemView.findViewById<ImageView>(R.id.iv_image).setImageResource(item.iconRes)
                itemView.findViewById<TextView>(R.id.tv_text).text = item.text
                itemView.setOnClickListener {
                    // The position is read from the holder at click time. It can be
                    // RecyclerView.NO_POSITION (-1) while the row is being removed.
                    onClickItem.invoke(holder.adapterPosition)
                }
            }

    init {
        isNestedScrollingEnabled = false
        // Four columns holding four items gives a single row.
        layoutManager = GridLayoutManager(context, 4, RecyclerView.VERTICAL, false)
        setAdapter(adapter)
        adapter.addItems(
                listOf(
                        Item(R.drawable.home_fragment_exercise_view_item_icon_1, "每日一练"),
                        Item(R.drawable.home_fragment_exercise_view_item_icon_2, "历年真题"),
                        Item(R.drawable.home_fragment_exercise_view_item_icon_3, "模考试卷"),
                        Item(R.drawable.home_fragment_exercise_view_item_icon_4, "章节练习")
                )
        )
    }

    /**
     * The click lambda reads this property only when a tap happens, so assigning it after
     * construction still takes effect for rows already bound.
     */
    var onClickItem: (Int) -> Unit = {}

    class Item(val iconRes: Int, val text: String)
}
