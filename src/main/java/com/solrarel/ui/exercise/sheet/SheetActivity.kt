/*
 * Displays an answer-sheet grid for the QuestionBean list passed in by createIntent and returns
 * the user's choice to the caller as an activity result. Tapping a grid cell finishes with
 * RESULT_OK and the tapped value under RESULT_INDEX_KEY. The submit button finishes with
 * RESULT_SUBMIT_KEY set to true. In result mode the submit button is hidden and the grid receives
 * true as the second setData argument.
 */
package com.solrarel.ui.exercise.sheet

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.solrarel.R
import exercise.bean.QuestionBean
import com.solrarel.ui.BaseActivity
import com.solrarel.ui.exercise.DoAnswerActivity
import kotlinx.android.synthetic.main.exercise_question_sheet_activity.*

class SheetActivity : BaseActivity() {
    companion object {
        const val QUESTION_LIST_KEY = "intent_questionList"
        const val TEST_TYPE_KEY = "intent_testType"
        val RESULT_INDEX_KEY = "result_index"
        val RESULT_SUBMIT_KEY = "result_submit"


        fun createIntent(
            context: Context,
            questionList: ArrayList<QuestionBean>,
            type: DoAnswerActivity.Type
        ): Intent {
            return Intent(context, SheetActivity::class.java).apply {
                putExtra(QUESTION_LIST_KEY, questionList)
                putExtra(TEST_TYPE_KEY, type)
            }
        }
    }

    // Lazy, so the extra is read at first use in onCreate, and the cast fails unless the intent
    // carries the extras that createIntent puts.
    private val questionList by lazy { intent.getSerializableExtra(QUESTION_LIST_KEY) as List<QuestionBean> }

    private val type by lazy { intent.getSerializableExtra(TEST_TYPE_KEY) as DoAnswerActivity.Type }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.exercise_question_sheet_activity)
        findViewById<TextView>(R.id.btn_submit).visibility =
            if (type == DoAnswerActivity.Type.result) View.GONE else View.VISIBLE
        // The listener is attached only when the button is visible, so result mode can never
        // report a submit.
        if (type != DoAnswerActivity.Type.result) {
            findViewById<TextView>(R.id.btn_submit).setOnClickListener {
                Intent().apply { putExtra(RESULT_SUBMIT_KEY, true) }.also { setResult(RESULT_OK, it) }
                finish()
            }
        }
        // The value the grid passes is returned under RESULT_INDEX_KEY before closing.
        sheetGridView.onItemClick = {
            Intent().apply { putExtra(RESULT_INDEX_KEY, it) }.also { setResult(RESULT_OK, it) }
            finish()
        }
        sheetGridView.setData(questionList, type == DoAnswerActivity.Type.result)
    }


}
