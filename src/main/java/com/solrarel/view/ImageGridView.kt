/*
 * RecyclerView that shows image strings in a three-column grid through a SimpleAdapter, loading
 * each cell with loadUrl and a default placeholder. Both assigning data and calling setData submit
 * the list to the adapter.
 */
package com.solrarel.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.imageutil.loadUrl
import app.recyclerview.SimpleAdapter
import com.solrarel.R

/**
 * Grid of images, three to a row, from URLs or file paths.
 */
class ImageGridView(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {

    private val imageAdapter = SimpleAdapter<String>().setListItem(R.layout.image_grid_view_item) { item: String ->
        (this as ImageView).loadUrl(context, item, R.drawable.default_image)
    }

    var data = ArrayList<String>()
        set(value) {
            field = value
            imageAdapter.submitList(value)
        }

    init {
        layoutManager = GridLayoutManager(context, 3)
        adapter = imageAdapter
    }

    fun setData(list: List<String>) {
        // Copies the list, so later changes to the caller's list do not reach the grid.
        data = ArrayList(list)
    }
}
