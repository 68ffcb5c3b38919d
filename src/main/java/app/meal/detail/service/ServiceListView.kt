/*
 * Binds MealDetail.Service items into a vertical RecyclerView through a SimpleAdapter, one row per
 * service showing its name and description. setData hands the list straight to the adapter; the
 * view keeps no state of its own and handles no clicks.
 */
package app.meal.detail.service

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.course.model.MealDetail
import app.recyclerview.SimpleAdapter
import com.solrarel.R

/**
 * The meal's services, one row each: name and description.
 */
class ServiceListView(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {

    private val adapter = SimpleAdapter<MealDetail.Service>()
        .setListItem(R.layout.meal_detail_service_dialog_list_item) { item ->
            findViewById<TextView>(R.id.tv_name).text = item.name
            findViewById<TextView>(R.id.tv_desc).text = item.desc
        }

    init {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        setAdapter(adapter)
    }

    fun setData(list: ArrayList<MealDetail.Service>) {
        adapter.setData(list)
    }
}
