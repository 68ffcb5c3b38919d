/*
 * Search entry screen: a keyword typed with the keyboard's search action, or a tapped history or
 * hot item, opens SearchResultActivity. loadData fetches the history and hot lists in one request
 * on every resume, and clearing asks the server before it empties the history view.
 */
package com.solrarel.ui.search

import android.os.Bundle
import android.view.inputmethod.EditorInfo
import app.api.data
import app.api.dataOrNull
import app.network.search.SearchApiClient
import com.solrarel.R
import com.solrarel.ui.BaseActivity
import com.solrarel.ui.search.result.SearchResultActivity
import kotlinx.android.synthetic.main.search_activity.*

/**
 * 搜索：输入关键词，或点选搜索历史与热门搜索，打开搜索结果
 */
class SearchActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.search_activity)

        btn_cancel.setOnClickListener { finish() }
        et_keyWord.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) search(et_keyWord.text.toString().trim())
            // Returns true only for the search action, which consumes it; other actions keep their
            // default handling.
            actionId == EditorInfo.IME_ACTION_SEARCH
        }
        historyListView.onItemClick = { search(it.keyWord) }
        hotListView.onItemClick = { search(it.keyWord) }
        btn_clearHistory.setOnClickListener { clearHistory() }
    }

    // Reloaded on each return, since every search adds to the history on the server.
    override fun onResume() {
        super.onResume()
        loadData()
    }

    private fun search(keyWord: String) {
        // Empty keywords open nothing; typed text is trimmed first, so whitespace alone also
        // counts as empty.
        if (keyWord.isNotEmpty()) startActivity(SearchResultActivity.createIntent(this, keyWord))
    }

    private fun loadData() = loadingDialog.launch(this) {
        val result = SearchApiClient.shared.searchHistoryAndHot().data()
        historyListView.setData(result.getHistoryList())
        hotListView.setData(result.getHotList())
    }

    private fun clearHistory() = loadingDialog.launch(this) {
        SearchApiClient.shared.clearHistory().dataOrNull()
        historyListView.setData(arrayListOf())
    }
}
