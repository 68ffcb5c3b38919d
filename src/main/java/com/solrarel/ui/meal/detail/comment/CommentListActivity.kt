/*
 * Shows the comments for one course. start() puts the course id into the intent. onCreate sets the
 * layout and calls loadData, which fetches the comments inside the network-state view's launch
 * scope and passes them to the list view.
 */
package com.solrarel.ui.meal.detail.comment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.solrarel.R
import app.api.data
import app.api2.ApiServiceImpl
import com.solrarel.ui.BaseActivity
import com.solrarel.view.NetworkStateView
import kotlinx.coroutines.Job

class CommentListActivity : BaseActivity() {
    /**
     * Lazy, so the intent is read only after the activity exists; a missing extra gives 0, which
     * is still sent to the API.
     */
    private val courseId: Int by lazy {
        intent.getIntExtra(EXTRA_COURSE_ID, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.course_detail_comment_list_activity)
        loadData()
    }

    private fun loadData(): Job = findViewById<NetworkStateView>(R.id.networkStateView).launch(this) {
        val list = data(ApiServiceImpl.getCommentList(courseId))
        findViewById<CommentListView>(R.id.commentListView).setData(list)
    }

    companion object {
        const val EXTRA_COURSE_ID = "intent_courseId"

        fun start(
            context: Context,
            courseId: Int
        ) {
            val intent = Intent(context, CommentListActivity::class.java)
            intent.putExtra(EXTRA_COURSE_ID, courseId)
            context.startActivity(intent)
        }
    }
}
