/*
 * Shows a bottom sheet with a one-column vertical list of the meal's gift. showDetail opens the
 * sheet and then loads a single row holding the gift's name. The row binder swaps an empty name
 * for a fixed placeholder, so the row is never blank.
 */
package app.meal.detail

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.course.model.MealDetail
import app.recyclerview.SimpleAdapter
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.solrarel.R

class GiftDialog(context: Context) : BottomSheetDialog(context, R.style.BottomSheetDialog) {
    /**
     * The binder runs per row; findViewById here resolves inside that row's item layout.
     */
    private val adapter = SimpleAdapter<String>()
        .setListItem(R.layout.pack_detail_gift_dialog_list_item) { item ->
            val textView = findViewById<TextView>(R.id.tv_text)
            textView.text = if (item.isEmpty()) "无" else item
        }

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.pack_detail_gift_dialog, null)
        setContentView(view)
        view.findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            adapter = this@GiftDialog.adapter
        }
    }

    /**
     * The list always has exactly one entry, taken from the meal's info.
     */
    fun showDetail(mealDetailBean: MealDetail) {
        super.show()
        adapter.setData(listOf(mealDetailBean.info.sendBookName))
    }
}
