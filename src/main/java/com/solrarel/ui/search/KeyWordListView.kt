/*
 * Shows search keywords as clickable text chips that wrap across rows and passes the tapped
 * keyword to onItemClick. Callers set onItemClick and supply lists through setData, which hands
 * them to the single adapter.
 */
package com.solrarel.ui.search

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.solrarel.R
import app.network.search.model.SearchKeyword
import app.recyclerview.SimpleAdapter

class KeyWordListView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    /**
     * Read at click time, so a handler assigned after binding still applies; the default ignores
     * clicks.
     */
    var onItemClick: (SearchKeyword) -> Unit = {}

    private val adapter = SimpleAdapter<SearchKeyword>()
        .setListItem(R.layout.search_key_word_list_item) { keyword ->
            (this as TextView).text = keyword.keyWord
            setOnClickListener {
                onItemClick.invoke(keyword)
            }
        }

    init {
        isNestedScrollingEnabled = false
        // Chips run left to right and wrap onto a new row when one fills.
        layoutManager = FlexboxLayoutManager(context, FlexDirection.ROW, FlexWrap.WRAP)
        setAdapter(adapter)
    }

    fun setData(list: ArrayList<SearchKeyword>) {
        adapter.setData(list)
    }
}
