/*
 * Lists a subject's mistake questions. start() passes the subject id in the intent, onCreate
 * attaches a vertical list with its adapter, then loadData fetches the questions and pushes them
 * into that adapter.
 */
package com.solrarel.ui.exercise.mistake

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.test.ExerciseApi
import app.api.data
import app.recyclerview.SimpleAdapter
import exercise.bean.QuestionBean
import com.solrarel.R
import com.solrarel.ui.BaseActivity
import kotlinx.android.synthetic.main.exercise_mistake_activity.*

/**
 * 错题集
 *
 */
class MistakeActivity : BaseActivity() {

    companion object {

        const val SUBJECT_ID_EXTRA = "intent_subjectId"

        fun start(context: Context, subjectId: Int) {
            context.startActivity(
                Intent(context, MistakeActivity::class.java)
                    .apply { putExtra(SUBJECT_ID_EXTRA, subjectId) }
            )
        }
    }

    private val subjectId by lazy { intent.getIntExtra(SUBJECT_ID_EXTRA,0) }

    // Built when the activity is constructed, before onCreate; each row's layout root is cast to
    // TextView to show the question content, so that layout must be a TextView.
    private val adapter = SimpleAdapter<QuestionBean>()
        .setListItem(R.layout.exercise_collect_list_item) { item -> (this as TextView).text = item.content }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.exercise_mistake_activity)
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter

        // Runs after the adapter is attached, so the fetched data has a list to fill.
        loadData()
    }

    private fun loadData() =
        networkStateView.launch(this) {
            adapter.setData(data(ExerciseApi.getMistakeTasks(subjectId)))
        }
}
