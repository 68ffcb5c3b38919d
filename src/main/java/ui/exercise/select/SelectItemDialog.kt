/*
 * A bottom-sheet dialog lists items in a three-column grid and highlights the one whose itemId
 * equals selectedId. Callers load items with setData, which also picks the highlighted id, then
 * call showWithClickListener to register a callback and open the sheet. Tapping an item records
 * its id, dismisses the sheet and then hands the item to the callback. selectedId is the state
 * shared between the binding lambda and setData.
 */
package ui.exercise.select

import android.content.Context
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.android.dimens.dp2px
import app.recyclerview.GridSpacingDecoration
import app.recyclerview.SimpleAdapter

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.solrarel.R

class SelectItemDialog(context: Context) : BottomSheetDialog(context, R.style.BottomSheetDialog) {

    /**
     * Holds an item id, not a list position, and is compared against Item.itemId each time a row
     * is bound.
     */
    private var selectedId: Int = 0

    private val contentView = LayoutInflater.from(context).inflate(R.layout.main_select_item_dialog, null)

    private val adapter = SimpleAdapter<Item>()
        .setListItem(R.layout.main_select_item_dialog_item) { item: Item ->
            findViewById<TextView>(R.id.tv_text).text = item.text
            // The selected row gets white text on the _1 drawable, and every other row gets dark
            // grey text on the _0 drawable.
            findViewById<TextView>(R.id.tv_text).setTextColor(
                (if (item.itemId == selectedId) 0xFFFFFFFF else 0xFF333333).toInt()
            )
            findViewById<TextView>(R.id.tv_text).setBackgroundResource(
                if (item.itemId == selectedId)
                    R.drawable.main_select_item_dialog_item_1
                else R.drawable.main_select_item_dialog_item_0
            )
            // The adapter is not notified here, so the stored id changes the highlight only when
            // rows are bound again.
            setOnClickListener {
                selectedId = item.itemId
                dismiss()
                clickItem(item)
            }
        }

    /**
     * Starts as a no-op, so a tap before showWithClickListener has replaced it does nothing beyond
     * dismissing.
     */
    private var clickItem: (Item) -> Unit = {}

    init {
        setContentView(contentView)
        contentView.findViewById<ImageView>(R.id.btn_close).setOnClickListener { dismiss() }
        with(contentView.findViewById<RecyclerView>(R.id.recyclerView)) {
            layoutManager = GridLayoutManager(context, 3, RecyclerView.VERTICAL, false)
        }
        contentView.findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(
            GridSpacingDecoration()
                .setSpacing(context.dp2px(16))
                .setSpanCount(3)
                .setIncludeEdge(false)
        )
        contentView.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

    fun setData(data: List<Item>) {
        // Passing -1 means no explicit selection, so the first item's id is used.
        setData(data, -1)
    }

    /**
     * For example, setData(items, 5) highlights id 5, while setData([Item(7, "a")], -1) highlights
     * 7 and an empty list gives 0; an item whose id is -1 cannot be preselected this way.
     */
    fun setData(data: List<Item>, selectId: Int) {
        if (selectId != -1) {
            this.selectedId = selectId
        } else {
            selectedId = data.firstOrNull()?.itemId ?: 0
        }
        adapter.setData(data)
    }

    /**
     * Each call replaces the previous callback, so only the most recently passed one runs.
     */
    fun showWithClickListener(clickItem: (Item) -> Unit) {
        this.clickItem = clickItem
        super.show()
    }

    class Item(val itemId: Int, val text: String)
}
