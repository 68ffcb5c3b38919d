/*
 * Shows search results for a keyword carried in the launching intent. createIntent stores it as an
 * extra; onCreate reads it to set the title and the list's keyword, then loads. The load runs
 * inside networkStateView.launch, asks the shared search client for results and passes them to the
 * list.
 */
package com.solrarel.ui.search.result

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.network.search.SearchApiClient
import app.api.data
import com.solrarel.R
import com.solrarel.ui.BaseActivity
import kotlinx.android.synthetic.main.search_result_list_activity.*
import kotlinx.coroutines.Job

class SearchResultActivity : BaseActivity() {

    companion object {
        const val INTENT_KEY_WORD = "intent_keyWord"

        fun createIntent(context: Context, keyWord: String): Intent {
            val intent = Intent(context, SearchResultActivity::class.java)
            intent.putExtra(INTENT_KEY_WORD, keyWord)
            return intent
        }
    }

    private val keyWord by lazy {
        // A missing extra becomes an empty string, so keyWord is never null.
        intent.getStringExtra(INTENT_KEY_WORD) ?: ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.search_result_list_activity)

        titleBarView.setTitle(keyWord)
        recyclerView.setKeyword(keyWord)

        loadData()
    }

    /**
     * The returned Job is ignored by onCreate.
     */
    private fun loadData(): Job = networkStateView.launch(this) {
        val data = SearchApiClient.shared.search(keyWord).data()
        recyclerView.setData(data)
    }
}
