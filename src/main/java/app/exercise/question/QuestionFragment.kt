/*
 * Shows one exercise question, looked up by index from the hosting DoAnswerActivity, and saves the
 * user's answer together with the time spent on it. onInitView draws the stem with a type icon, an
 * optional image, and either an option list for single or multiple choice or a free-text field for
 * type 3, plus the explanation and statistics. onResume restarts the timer and clears isSave.
 * onPause then launches submitAnswer, which saves at most once until the next resume. The host
 * must be a DoAnswerActivity, or the cast in the property getters fails.
 */
package app.exercise.question

import android.text.Editable
import android.text.TextWatcher
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import app.api.dataOrNull
import app.imageutil.loadUrl
import app.spans.StyledText
import app.viewer.BaseFragment
import api.test.ExerciseApi
import com.solrarel.R
import com.solrarel.ui.exercise.DoAnswerActivity
import exercise.bean.QuestionBean
import kotlinx.android.synthetic.main.exercise_question_fragment.*
import kotlinx.coroutines.launch

class QuestionFragment : BaseFragment() {

    companion object {
        const val BUNDLE_INDEX_KEY = "bundle_index"

        fun newInstance(index: Int) = QuestionFragment().apply {
            arguments = bundleOf(BUNDLE_INDEX_KEY to index)
        }
    }

    /**
     * Falls back to -1 when arguments exist but lack the key, and to 0 when there are no arguments
     * at all.
     */
    private val index by lazy { arguments?.getInt(BUNDLE_INDEX_KEY, -1) ?: 0 }
    /**
     * These getters run on every access rather than caching a value, so each read asks the
     * activity again.
     */
    private val questionBean get() = (activity as DoAnswerActivity).getQuestionBean(index)
    private val type get() = (activity as DoAnswerActivity).getTestType()
    private val userTestPageId get() = (activity as DoAnswerActivity).getUserPageId()

    override fun getContentView(inflater: LayoutInflater, container: ViewGroup?): View? {
        return inflater.inflate(R.layout.exercise_question_fragment, container, false)
    }

    /**
     * Reset in onResume, so only time spent while resumed is counted.
     */
    private var startTime = System.currentTimeMillis()

    /**
     * Starts true so that a submitAnswer call before the first onResume saves nothing.
     */
    private var isSave = true

    /**
     * Rounds to the nearest second: 1499 ms gives (1499+500)/1000 = 1, and 1500 ms gives 2.
     */
    private fun getPastTime() = ((System.currentTimeMillis() - startTime + 500) / 1000).toInt()

    override fun onInitView() {
        // =================================== 题目UI ================================== //

        val currentQuestionContent = "${questionBean.content}"

        tv_question.text = when (questionBean.questionType) {
            // The icon span covers the range 0 to 1 of the content string.
            QuestionBean.TYPE_SINGLE ->
                StyledText(currentQuestionContent).setImage(
                    0, 1, getImageSpan(R.drawable.exercise_question_fragment_type_1)
                )

            QuestionBean.TYPE_MULTIPLE ->
                StyledText(currentQuestionContent).setImage(
                    0, 1, getImageSpan(R.drawable.exercise_question_fragment_type_2)
                )

            else -> {
                questionBean.content
            }
        }

        if (questionBean.image.isEmpty()) {
            iv_questionImage.visibility = View.GONE
        } else {
            iv_questionImage.visibility = View.VISIBLE
            iv_questionImage
                .loadUrl(this, questionBean.image)
        }

        when (questionBean.questionType) {
            QuestionBean.TYPE_SINGLE, QuestionBean.TYPE_MULTIPLE -> {
                optionListView
                    .setData(questionBean, type == DoAnswerActivity.Type.result)
                optionListView.visibility = View.VISIBLE
                et_answer.visibility = View.GONE
            }

            // The listener is attached before setText, so restoring the saved answer also runs
            // afterTextChanged and writes the same value back. Question types not matched here
            // leave both answer views as the layout defines them.
            3 -> {
                et_answer.addTextChangedListener(object :
                    TextWatcher {
                    override fun beforeTextChanged(
                        s: CharSequence?, start: Int, count: Int, after: Int
                    ) = Unit

                    override fun onTextChanged(
                        s: CharSequence?, start: Int, before: Int, count: Int
                    ) = Unit

                    override fun afterTextChanged(s: Editable?) {
                        questionBean.userAnswer = s.toString()
                    }

                })

                et_answer.setText(questionBean.userAnswer)
                et_answer.visibility = View.VISIBLE
                optionListView.visibility = View.GONE
            }
        }

        // =================================== 解析 ================================== //
        tv_explainLabel.text = "" + when (questionBean.questionType) {
            // Only choice questions show their correct answer, in parentheses, after the label.
            QuestionBean.TYPE_SINGLE, QuestionBean.TYPE_MULTIPLE -> " (${questionBean.answer})"
            else -> ""
        }
        tv_explain.text = questionBean.explain
        iv_explainImage.loadUrl(this, questionBean.explainImage)

        // =================================== 数据统计 ================================== //
        if (type == DoAnswerActivity.Type.result) {
            v_middle.visibility = View.VISIBLE
            tv_time.text =
                getString(R.string.exercise_question_fragment_answer_time, questionBean.pastTime)
            // Accuracy is a fraction truncated to a whole percent: 0.756 becomes 75%.
            tv_accuracy.text =
                "${(questionBean.accuracy * 100).toInt()}%"
        } else {
            v_middle.visibility = View.GONE
        }

        // =================================== 显示隐藏 ============================= //
        if (type == DoAnswerActivity.Type.result) {
            v_analysis.visibility = View.VISIBLE
        } else {
            v_analysis.visibility = View.GONE
        }

        // ============================ 判断是否能编辑 =================================//
        et_answer.isEnabled = type != DoAnswerActivity.Type.result
    }

    fun toggleAnalysisView() {
        val v = v_analysis
        if (v.visibility == View.VISIBLE) {
            v.visibility = View.GONE
            // The option list's result marking is toggled together with the analysis panel.
            optionListView.setShowResult(false)
        } else {
            optionListView.setShowResult(true)
            v.visibility = View.VISIBLE
            // Posting defers the scroll until after layout, so the top offsets reflect the panel
            // that was just made visible.
            scrollView.post(object : Runnable {
                override fun run() {
                    scrollView.smoothScrollTo(
                        0, tv_explainLabel.top + v.top
                    )
                }
            })
        }
    }

    override fun onPause() {
        super.onPause()
        // Result mode is view-only, so there is nothing to submit.
        if (type == DoAnswerActivity.Type.result) {
            return
        }
        // Failures are only printed. Because isSave is set only after dataOrNull returns, a failed
        // save leaves isSave false and is attempted again on the next pause.
        launch {
            try {
                submitAnswer()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        isSave = false
        startTime = System.currentTimeMillis()
    }

    private fun getImageSpan(img: Int) =
        ImageSpan(requireContext(), img)

    suspend fun submitAnswer() {
        // Stops a second save of the same visit after a successful one, until onResume clears the
        // flag.
        if (isSave) {
            return
        }
        val pastTime = getPastTime()
        val record = ExerciseApi.AnswerRecordBuilder.saveAnswer(
            userTestPageId, questionBean.id, questionBean.userAnswer,
            questionBean.answer, questionBean.questionType, pastTime
        )
        dataOrNull(record)
        isSave = true
    }

    override fun onLazyLoad() {
    }

}
