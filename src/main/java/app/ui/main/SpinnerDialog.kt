/*
 * Shows a full-window popup that lists Items over a shade, padded so the list starts just below an
 * anchor view. setData supplies the list and the selected id, and show fades the shade in. Tapping
 * a row dismisses the popup, records the row's id, rebinds the rows and calls selectItem. Every
 * dismissal fades the shade out for 150 ms before the window really closes.
 */
package app.ui.main

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.widget.PopupWindowCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import app.android.dimens.getStatusBarHeight
import app.recyclerview.SimpleAdapter
import com.solrarel.R

class SpinnerDialog(private val context: Context, private val selectItem: (Item)->Unit) : PopupWindow(context) {
    class Item(val id: Int, val name: String)

    private val rootView: View = LayoutInflater.from(context).inflate(R.layout.main_spinner_select_dialog, null)
    /**
     * The binder reads selectId when each row binds, so after a selection change the rows must be
     * rebound to move the blue text and the check mark.
     */
    private val adapter: SimpleAdapter<Item> = SimpleAdapter<Item>().setListItem(R.layout.main_spinner_select_dialog_list_item) { itemView, item, _ ->
        itemView.findViewById<TextView>(R.id.tv_name).text = item.name
        itemView.findViewById<TextView>(R.id.tv_name).setTextColor(if (item.id == this.selectId) 0xFF2358FC.toInt() else 0xFF333333.toInt())
        itemView.findViewById<ImageView>(R.id.iv_check).visibility = if (item.id == this.selectId) View.VISIBLE else View.GONE
        itemView.setOnClickListener {
            this.dismiss()
            clickItem(item)
        }
    }
    /**
     * This starts at 0, so an item with id 0 shows as selected until setData runs.
     */
    private var selectId = 0

    init {
        rootView.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        rootView.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // Zero durations and no change animations make the rebind after a selection redraw rows
        // immediately.
        rootView.findViewById<RecyclerView>(R.id.recyclerView).itemAnimator?.run {
            addDuration = 0
            changeDuration = 0
            moveDuration = 0
            removeDuration = 0
            if (this is SimpleItemAnimator) {
                this.supportsChangeAnimations = false
            }
        }
        contentView = rootView
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT
        isFocusable = true
        isOutsideTouchable = true
        animationStyle = 0
        PopupWindowCompat.setOverlapAnchor(this, false)
        // A non-null background lets the focusable, outside-touchable popup close on back or
        // outside touches on older platform versions.
        setBackgroundDrawable(ColorDrawable())
        rootView.findViewById<LinearLayout>(R.id.v_shade).setOnClickListener {
            this.dismiss()
        }
    }

    /**
     * Every close path (shade tap, row tap, outside touch) goes through here, and the real
     * dismissal waits for the fade-out to end.
     */
    override fun dismiss() {
        rootView.findViewById<LinearLayout>(R.id.v_shade).alpha = 1.0f
        rootView.findViewById<LinearLayout>(R.id.v_shade).animate()
            .alpha(0.0f)
            .setDuration(150)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    super.onAnimationEnd(animation)
                    superDismiss()
                }
            })
            .start()
    }

    /**
     * Inside the listener object, super would refer to the listener class, so this helper reaches
     * PopupWindow.dismiss.
     */
    private fun superDismiss() {
        super.dismiss()
    }

    /**
     * This runs after the fade-out has started, so the selection and the callback happen while the
     * popup is still closing.
     */
    private fun clickItem(item: Item) {
        selectId = item.id
        adapter.notifyDataSetChanged()
        selectItem(item)
    }

    fun show(v: View) {
        // The popup covers the window from its origin. setListener(null) below clears a dismiss
        // listener left over from an earlier fade-out, which would otherwise close the popup
        // again.
        super.showAtLocation(v, Gravity.START or Gravity.TOP, 0, 0)
        rootView.findViewById<LinearLayout>(R.id.v_shade).alpha = 0f
        rootView.findViewById<LinearLayout>(R.id.v_shade).animate()
            .alpha(1.0f)
            .setDuration(150)
            .setListener(null)
            .start()

        // 获取 v 在窗口中的位置
        val location = IntArray(2) { 0 }
        // The shade's top padding is the anchor's y plus its height minus the status bar height.
        // For example, 200 + 100 - 60 = 240 px.
        v.getLocationInWindow(location)

        // 顶部留白到 v 的底部
        rootView.findViewById<LinearLayout>(R.id.v_shade).setPadding(
            rootView.findViewById<LinearLayout>(R.id.v_shade).paddingLeft,
            location[1] + v.height - context.getStatusBarHeight(),
            rootView.findViewById<LinearLayout>(R.id.v_shade).paddingRight,
            rootView.findViewById<LinearLayout>(R.id.v_shade).paddingBottom,
        )
    }

    /**
     * The new selection is stored before the list is submitted, so the rows bind with it.
     */
    fun setData(list: List<Item>, selectId: Int) {
        this.selectId = selectId
        adapter.submitList(list)
    }

    /**
     * Falls back to the first item when no item has selectId, and it needs a non-empty list.
     */
    fun getSelectItem(): Item {
        return adapter.currentList.firstOrNull{ it.id == selectId } ?: adapter.currentList.first()
    }
}
