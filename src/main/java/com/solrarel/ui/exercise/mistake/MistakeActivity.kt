package com.solrarel.ui.exercise.mistake

import android.content.Context
import android.content.Intent
import android.os.Bundle
import api.test.ExerciseApi
import app.api.data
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

    // A missing extra yields 0; start() always supplies it.
    private val subjectId by lazy { intent.getIntExtra(SUBJECT_ID_EXTRA,0) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.exercise_mistake_activity)

        // This runs from onCreate only, so every time the activity is recreated it requests the
        // mistake tasks again.
        loadData()
    }

    private fun loadData() =
        networkStateView.launch(this) {
            data(ExerciseApi.instance.getMistakeTasks(subjectId))
        }
}
