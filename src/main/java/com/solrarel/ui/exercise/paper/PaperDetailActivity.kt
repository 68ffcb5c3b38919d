/*
 * Shows one test paper's details and starts a training or exam attempt on it. The paper id comes
 * from the extra set by start, and loadData fetches the info and passes it to bindPaper, which
 * fills the views and caches the bean that both buttons need before they act. A start request goes
 * to ExerciseApi.startTest with a restart flag chosen in confirmStart, and the returned paper goes
 * to DoAnswerActivity. Loading also reruns each time MixedState.countEvent reaches the observer
 * registered in init.
 */
package com.solrarel.ui.exercise.paper

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RatingBar
import android.widget.TextView
import com.solrarel.R
import app.api.data
import api.test.ExerciseApi
import exercise.bean.TestPaper
import exercise.bean.PaperInfoBean
import app.state.MixedState
import com.solrarel.ui.BaseActivity
import com.solrarel.ui.exercise.CommonDialog
import com.solrarel.ui.exercise.DoAnswerActivity
import app.toast.showToast
import com.solrarel.view.NetworkStateView

class PaperDetailActivity : BaseActivity() {
    init {
        // Reload the paper info whenever the shared state reports a change
        MixedState.countEvent.observe(this) {
            loadData()
        }
    }

    /**
     * Falls back to 0 when the extra is missing.
     */
    private val id by lazy { intent.getIntExtra(EXTRA_ID, 0) }
    /**
     * Both actions are empty here, so confirmStart passes handlers through onContinue and
     * onRestart before every show.
     */
    private val dialog by lazy {
        CommonDialog(
            this,
            "温馨提示",
            "您还有题目未做完, 是否继续做题?",
            "继续做题",
            {},
            "重新开始",
            {}
        )
    }

    /**
     * Stays null until the first load binds, so button taps before then do nothing.
     */
    private var paperInfo: PaperInfoBean? = null

    companion object {
        const val EXTRA_ID = "intent_id"

        fun start(context: Context, id: Int) {
            context.startActivity(Intent(context, PaperDetailActivity::class.java).apply {
                putExtra(EXTRA_ID, id)
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.exercise_paper_detail_activity)

        findViewById<TextView>(R.id.btn_train).setOnClickListener {
            paperInfo?.let {
                // Type 1 is the training path and type 2 the exam path, and doAnswer maps them to
                // true and false.
                confirmStart(it.isTrainFinish, 1)
            }
        }
        findViewById<TextView>(R.id.btn_exam).setOnClickListener {
            paperInfo?.let {
                confirmStart(it.isExamFinish, 2)
            }
        }

        loadData()
    }

    private fun loadData() =
        findViewById<NetworkStateView>(R.id.networkStateView).launch(this) {
            val bean = ExerciseApi.getPageState(id).data()
            bindPaper(bean)
        }

    private fun bindPaper(info: PaperInfoBean) {
        paperInfo = info
        findViewById<TextView>(R.id.tv_title).text = info.title
        findViewById<RatingBar>(R.id.rb_complexity).rating = info.complexity
        findViewById<TextView>(R.id.tv_year).text = info.year
        findViewById<TextView>(R.id.tv_type).text =
            when (info.type) {
                1 -> "历年真题"
                2 -> "模拟题"
                else -> ""
            }
        findViewById<TextView>(R.id.tv_time).text = "${info.minutes}分钟"
        findViewById<TextView>(R.id.tv_total).text = "${info.totalScore}分"
        findViewById<TextView>(R.id.tv_desc).text =
            "单项选择题\n下列每小题的四个选项中，只有一项是最符合题意的正确答案，多选、错选或不选均不得分。\n\n多项选择题\n下列每小题的备选答案中，有两个或两个以上符合题意的正确答案，至少有一个错选，多选、错选或不选均不得分；所选的每个选项得0.5分。"
    }

    // An unfinished paper asks whether to continue or to start over
    private fun confirmStart(isFinish: Boolean, type: Int) {
        // A finished paper always starts over with restart flag 1, while the dialog lets the user
        // resume with flag 0 or restart with flag 1.
        if (isFinish) {
            startPaper(id, type, true)
        } else {
            dialog.onContinue {
                dismiss()
                startPaper(id, type, false)
            }
            dialog.onRestart {
                dismiss()
                startPaper(id, type, true)
            }
            dialog.show()
        }
    }

    private fun startPaper(id: Int, type: Int, isRestart: Boolean) =
        loadingDialog.launch(this) {
            // The restart choice is sent as 1 or 0.
            val bean = ExerciseApi.startTest(id, type, if (isRestart) 1 else 0).data()
            doAnswer(type, bean)
        }

    private fun doAnswer(type: Int, paper: TestPaper) {
        // With no questions, only a toast appears and no answer screen opens.
        if (paper.testQuestionList.isEmpty()) {
            showToast(this, "老师正在拼命组卷")
            return
        }
        // A type other than 1 or 2 opens nothing.
        when (type) {
            1 -> {
                // Duration is treated as minutes and remainTime as seconds, both turned into
                // milliseconds, so 90 becomes 5,400,000 and 600 becomes 600,000.
                DoAnswerActivity.startTrainOrExam(
                    this,
                    paper.duration * 60 * 1000L,
                    true,
                    paper.testQuestionList,
                    paper.userTestPageId,
                    paper.testPageId,
                    paper.remainTime * 1000L
                )
            }
            2 -> {
                DoAnswerActivity.startTrainOrExam(
                    this,
                    paper.duration * 60 * 1000L,
                    false,
                    paper.testQuestionList,
                    paper.userTestPageId,
                    paper.testPageId,
                    paper.remainTime * 1000L
                )
            }
        }
    }

}
