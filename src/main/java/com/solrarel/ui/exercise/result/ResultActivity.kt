/*
 * Shows the result of one finished test page. It reads the page id from the launching intent and
 * fetches that page's details through the network-state view. It then fills the header and the
 * answer sheet from them. The fetched detail is kept in a field, so the two buttons can reopen the
 * questions later. The header shows either a right/total count or a score and ranking, depending
 * on the result type.
 */
package com.solrarel.ui.exercise.result

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.solrarel.R
import app.api.data
import api.test.ExerciseApi
import exercise.bean.QuestionBean
import exercise.bean.PageDetail
import com.solrarel.ui.BaseActivity
import com.solrarel.ui.exercise.DoAnswerActivity
import com.solrarel.view.NetworkStateView
import kotlinx.android.synthetic.main.exercise_result_activity.*
import kotlinx.coroutines.Job
import kotlin.math.abs

class ResultActivity : BaseActivity() {
    /**
     * Falls back to 0 when the extra is absent; start always supplies it.
     */
    private val userTestPageId by lazy { intent.getIntExtra(EXTRA_USER_TEST_PAGE_ID, 0) }
    /**
     * Stays null until the request in loadData succeeds and bindResult runs, so button taps before
     * that do nothing.
     */
    private var resultBean: PageDetail? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.exercise_result_activity)
        setDarkStatusBar(false)

        btn_all.setOnClickListener {
            // A missing or empty question list opens nothing.
            resultBean?.questionList?.takeUnless { it.isNullOrEmpty() }?.let {
                DoAnswerActivity.startResult(this, it)
            }
        }
        btn_error.setOnClickListener {
            resultBean?.questionList?.let { questionList ->
                // Only the questions that were answered wrongly
                val errorQuestions = ArrayList<QuestionBean>()
                // Keeps the original order of the list, so the review screen shows wrong questions
                // in the same sequence.
                for (questionItem in questionList) {
                    if (!questionItem.isRight) {
                        errorQuestions.add(questionItem)
                    }
                }
                // When every question was answered right, no screen is opened.
                if (errorQuestions.isNotEmpty())
                    DoAnswerActivity.startResult(this, ArrayList(errorQuestions))
            }
        }
        loadData()
    }

    /**
     * Binding happens only after data(...) returns a PageDetail, so resultBean and the views are
     * never half-filled. The returned Job is not kept.
     */
    private fun loadData(): Job = networkStateView.launch(this) {
        val result = data(ExerciseApi.getPageDetails(userTestPageId))
        bindResult(result)
    }

    private fun bindResult(result: PageDetail) {
        resultBean = result

        v_top.apply {
            findViewById<TextView>(R.id.tv_submitTime).text = result.result.submitTime
            findViewById<TextView>(R.id.tv_answerTime).text = result.result.answerTime

            // Type 1 shows the right count and the question total and hides score and ranking. Any
            // other type does the reverse. Each branch sets the visibility of every toggled view,
            // so neither branch relies on the layout defaults.
            if (result.result.type == 1) {
                findViewById<TextView>(R.id.tv_rightNum).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_rightNumLabel).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_rightNum).text = result.result.rightNum.toString()
                findViewById<LinearLayout>(R.id.v_score).visibility = View.GONE
                findViewById<TextView>(R.id.tv_scoreLabel).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.v_ranking).visibility = View.GONE
                findViewById<LinearLayout>(R.id.v_questionNum).visibility = View.VISIBLE
                // The total is right plus wrong; for example, 7 right and 3 wrong shows 10.
                findViewById<TextView>(R.id.tv_questionNum).text = (result.result.rightNum + result.result.wrongNum).toString()
            } else {
                findViewById<TextView>(R.id.tv_rightNum).visibility = View.GONE
                findViewById<TextView>(R.id.tv_rightNumLabel).visibility = View.GONE
                findViewById<LinearLayout>(R.id.v_score).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_scoreLabel).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_score).text = result.result.score.toString()
                findViewById<LinearLayout>(R.id.v_questionNum).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.v_ranking).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_ranking).text = result.result.ranking.toString()
                // Only the magnitude is shown, and the sign picks the arrow: a change of -3 shows
                // 3 with rotation 0, while +3 shows 3 rotated 180 degrees.
                findViewById<TextView>(R.id.tv_rankingUp).text = abs(result.result.rankingChange).toString()
                findViewById<ImageView>(R.id.iv_rankingUp).rotation = if (result.result.rankingChange <= 0) 0F else 180F
            }
        }

        sheetGridView.setData(result.questionList, true)
    }

    companion object {
        const val EXTRA_USER_TEST_PAGE_ID = "intent_userTestPageId"

        /**
         * Wraps the page id in the extra that userTestPageId reads back.
         */
        fun start(context: Context, userTestPageId: Int) {
            val intent = Intent(context, ResultActivity::class.java).apply {
                putExtra(EXTRA_USER_TEST_PAGE_ID, userTestPageId)
            }
            context.startActivity(intent)
        }
    }
}
