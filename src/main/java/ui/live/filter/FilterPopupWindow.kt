/*
 * A dropdown popup shows named items in a three-column grid under an anchor view and dims the host
 * activity while it is open. Selection is tracked by adapter position: a click stores the
 * position, rebinds every row, reports the item through onItemClick and dismisses. setData reports
 * the first item straight away as the default choice. The dim is applied after showing, and the
 * dismiss listener restores full alpha however the popup closes.
 */
package ui.live.filter

import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.android.dimens.dp2px
import app.course.model.NamedItem
import app.recyclerview.GridSpacingDecoration
import app.recyclerview.SimpleAdapter

import com.solrarel.R

class FilterPopupWindow(
    private val context: Context,
    private val onItemClick: (NamedItem) -> Unit
) : PopupWindow(context) {

    private val contentView = LayoutInflater.from(context).inflate(R.layout.main_home_live_list_filter_popupwindow_view, null)

    /**
     * Looked up once, so the click handler can reach the adapter to refresh the highlight.
     */
    private val recyclerView = contentView.findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * The row layout's root is cast to TextView, so that layout must have a TextView as its root
     * or binding throws ClassCastException.
     */
    private val adapter = SimpleAdapter<NamedItem>()
        .setListItem(R.layout.main_home_live_list_filter_popupwindow_view_list_item) { item: NamedItem, holder: RecyclerView.ViewHolder ->
            (this as TextView).run {
                text = item.name
                if (holder.adapterPosition == selectedPosition) {
                    setTextColor(0xFFFFFFFF.toInt())
                    setBackgroundResource(R.drawable.main_home_live_list_filter_popupwindow_view_list_item_1)
                } else {
                    setTextColor(0xFF333333.toInt())
                    setBackgroundResource(R.drawable.main_home_live_list_filter_popupwindow_view_list_item_0)
                }
                setOnClickListener {
                    // The position is read at click time rather than captured at bind time, so it
                    // stays correct if rows have shifted since binding.
                    selectedPosition = holder.adapterPosition
                    // Rebinding all rows removes the old highlight and draws the new one in a
                    // single pass.
                    recyclerView.adapter?.notifyDataSetChanged()
                    onItemClick(item)
                    dismiss()
                }
            }
        }

    // adapter position of the selected item
    private var selectedPosition: Int = 0

    init {
        recyclerView.let {
            it.layoutManager = GridLayoutManager(context, 3, GridLayoutManager.VERTICAL, false)
            // With includeEdge true, the 16dp spacing (converted to pixels) is applied around the
            // outer edges as well as between cells.
            it.addItemDecoration(
                GridSpacingDecoration()
                    .setSpacing(context.dp2px(16))
                    .setSpanCount(3)
                    .setIncludeEdge(true)
            )
            it.adapter = adapter
        }
        setContentView(contentView)
        width = WindowManager.LayoutParams.MATCH_PARENT
        height = WindowManager.LayoutParams.WRAP_CONTENT
        // Being focusable and outside-touchable with a non-null background makes a touch outside
        // the popup dismiss it.
        isFocusable = true
        isOutsideTouchable = true
        setBackgroundDrawable(ColorDrawable())
        setOnDismissListener {
            setWindowAlpha(1.0f)
        }
    }

    fun setData(data: List<NamedItem>) {
        adapter.setData(data)
        // The first item is reported at once as the default choice; selectedPosition is not reset here.
        data.firstOrNull()?.let { onItemClick(it) }
    }

    fun showAsDropDownAndDim(parent: View) {
        // When the list is empty, nothing is shown and the window is not dimmed.
        if (adapter.itemCount == 0) return
        super.showAsDropDown(parent)
        setWindowAlpha(0.7f)
    }

    /**
     * This only has an effect when the context is an Activity; reassigning attributes is what
     * makes the window apply the new alpha.
     */
    private fun setWindowAlpha(alpha: Float) {
        (context as? Activity)?.window?.apply {
            attributes = attributes.apply {
                this.alpha = alpha
            }
        }
    }
}
