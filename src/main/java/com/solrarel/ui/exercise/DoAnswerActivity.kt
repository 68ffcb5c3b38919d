/*
 * Shows a list of questions as swipeable pages, each a QuestionFragment, and lets the user answer,
 * bookmark, jump through an answer sheet, then save or hand in the paper. The companion launchers
 * pack every setting into intent extras, and the lazy fields read them back on first use. A
 * coroutine clock adds elapsed time to currentTime between onResume and onPause. Saving and
 * submitting both make each cached fragment submit its answer, then call ExerciseApi, then close
 * through super.finish so the exit dialog is skipped.
 */
package com.solrarel.ui.exercise

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import androidx.fragment.app.FragmentPagerAdapter
import com.solrarel.R
import app.api.dataOrNull
import api.test.ExerciseApi
import exercise.bean.QuestionBean
import app.state.MixedState
import com.solrarel.ui.BaseActivity
import app.exercise.question.QuestionFragment
import com.solrarel.ui.exercise.result.ResultActivity
import com.solrarel.ui.exercise.sheet.SheetActivity
import kotlinx.android.synthetic.main.exercise_do_answer_activity.*
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DoAnswerActivity : BaseActivity() {

    /**
     * Each extra is read only on first access; launch always writes all eight keys, so the
     * defaults apply only if the activity is started some other way.
     */
    private val type by lazy { intent.getSerializableExtra(EXTRA_TEST_TYPE) as Type }
    private val questionList by lazy { intent.getSerializableExtra(EXTRA_QUESTION_LIST) as ArrayList<QuestionBean> }
    private val userTestPageId by lazy { intent.getIntExtra(EXTRA_USER_TEST_PAGE_ID, 0) }
    private val testPageId by lazy { intent.getIntExtra(EXTRA_TEST_PAGE_ID, 0) }
    private val duration by lazy { intent.getLongExtra(EXTRA_DURATION, 0) }
    private val isLookAnswer by lazy { intent.getBooleanExtra(EXTRA_IS_LOOK_ANSWER, false) }
    private val lastTime by lazy { intent.getLongExtra(EXTRA_LAST_TIME, 0) }
    private val isChapter by lazy { intent.getBooleanExtra(EXTRA_IS_CHAPTER, false) }

    /**
     * Confirming this dialog saves the paper, and the save then closes the screen; cancelling just
     * dismisses it.
     */
    private val exitDialog by lazy {
        CommonDialog(
                this,
                "温馨提示",
                "还未完成练习确定退出",
                "确定",
                { it.dismiss();savePaper() },
                "算了",
                { it.dismiss() }
                )
    }
    /**
     * Shown from the last page's next button; confirming hands the paper in.
     */
    private val submitDialog by lazy {
        CommonDialog(
                this,
                "温馨提示",
                "题目已做完，是否要交卷？",
                "交卷",
                { it.dismiss();submitPaper() },
                "取消",
                { it.dismiss() }
                )
    }

    /**
     * Elapsed milliseconds, seeded from lastTime when resuming. It is a field rather than a loop
     * local so time keeps accumulating across pause and resume.
     */
    private var currentTime = 0L
    private var timeJob: Job? = null
    private val requestCode_sheet = 1000
    private val fragmentMap = HashMap<Int, QuestionFragment>()

    /**
     * Example: 3725000 ms gives 3725 s, so 5 s, 62 % 60 = 2 min and 1 h, which prints "1:02:05";
     * 65000 ms has no hour and prints "01:05".
     */
    private fun stringForTime(timeMs: Long): String {
        val totalSecond = (timeMs / 1000)
        val second = totalSecond % 60
        val minute = totalSecond / 60 % 60
        val hour = totalSecond / 60 / 60

        return if (hour > 0) {
            String.format("%d:%02d:%02d", hour, minute, second)
        } else {
            String.format("%02d:%02d", minute, second)
        }
    }

    // Ticks once per second and submits the paper once a positive time limit is reached.
    private fun timeTask() = launch {
        // Review mode hides the clock and never starts counting.
        if (type == Type.result) {
            tv_time.visibility = View.GONE
            return@launch
        } else {
            tv_time.visibility = View.VISIBLE
        }

        // With duration 3000 the loop shows 00:00, 00:01, 00:02 and 00:03, then breaks after the
        // tick where current is 3000. Any duration below 1, such as the -1 from startDaily, makes
        // 1..current empty, so it never breaks.
        while (true) {
            val current = currentTime
            tv_time.text = stringForTime(current)
            delay(1000)
            if (duration in 1..current) {
                break
            }
            currentTime = current + 1000
        }

        submitPaper()
    }.also { timeJob = it }

    private fun getCurrentQuestionBean() = questionList[viewPager.currentItem]

    fun getQuestionBean(index: Int) = questionList[index]
    fun getTestType() = type
    fun getUserPageId() = userTestPageId

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.exercise_do_answer_activity)

        // The page label and bookmark icon are refreshed on every scroll callback, so they track
        // both swipes and programmatic page changes.
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                tv_pageNum.text = "${position + 1}/${questionList.size}"
                updateCollectView()
            }
        })
        // Only the visible fragment is resumed. Pages the adapter has never built have no entry in
        // fragmentMap, and save and submit skip them.
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int): Fragment {
                // Fragments are cached by position so that submitAnswer and toggleAnalysisView can
                // later reach the fragment for a page.
                var fragment = fragmentMap[position]
                if (fragment == null) {
                    fragment = QuestionFragment.newInstance(position)
                    fragmentMap[position] = fragment
                }
                return fragment
            }

            override fun getCount() = questionList.size
        }

        btn_up.setOnClickListener {
            viewPager.setCurrentItem(viewPager.currentItem - 1, true)
        }
        btn_next.setOnClickListener {
            // On the last page, next asks to hand in instead of moving, and does nothing in review
            // mode.
            if (viewPager.currentItem >= questionList.size - 1) {
                if (type != Type.result) {
                    submitDialog.show()
                }
                return@setOnClickListener
            }
            viewPager.setCurrentItem(viewPager.currentItem + 1, true)
        }

        // The analysis button stays visible only outside review mode and only when isLookAnswer is
        // set.
        if (type == Type.result || !isLookAnswer) {
            btn_answer.visibility = View.GONE
        }
        btn_answer.setOnClickListener {
            if (type == Type.result) return@setOnClickListener
            if (isLookAnswer)
                fragmentMap[viewPager.currentItem]?.toggleAnalysisView()
        }
        // The chosen index and any submit request come back through onActivityResult.
        btn_sheet.setOnClickListener {
            val intent = SheetActivity.createIntent(this, questionList, type)
            startActivityForResult(intent, requestCode_sheet)
        }

        btn_collect.setOnClickListener {
            collect(!getCurrentQuestionBean().isCollect)
        }

        // When resuming, the clock restarts at lastTime and the pager jumps to the first question
        // with an empty userAnswer. If every question is answered, next stays -1, which ViewPager
        // clamps to the first page.
        if (lastTime > 0) {
            currentTime = lastTime

            var next = -1
            for (i in 0 until questionList.size) {
                if (questionList[i].userAnswer.isEmpty()) {
                    next = i
                    break
                }
            }
            viewPager.setCurrentItem(next, false)
        }
    }

    /**
     * Back and finish() only show the exit dialog outside review mode. The screen really closes
     * only through super.finish in savePaper or submitPaper.
     */
    override fun finish() {
        if (type == Type.result)
            super.finish()
        else
            exitDialog.show()
    }

    /**
     * The local flag and icon change only after the collect request has returned.
     */
    private fun collect(isCollect: Boolean) = loadingDialog.launch(this) {
        val questionBean = getCurrentQuestionBean()
        ExerciseApi
                .addCollectByFlag(questionBean.id, testPageId, isCollect).dataOrNull()
        questionBean.isCollect = isCollect
        updateCollectView()
    }

    private fun updateCollectView() {
        if (getCurrentQuestionBean().isCollect) {
            btn_collect.setImageResource(R.drawable.exercise_do_answer_activity_collect_1)
        } else {
            btn_collect.setImageResource(R.drawable.exercise_do_answer_activity_collect_0)
        }
    }

    /**
     * Each resume starts a new clock coroutine, which onPause cancels, so only one ticks at a
     * time.
     */
    override fun onResume() {
        super.onResume()
        timeTask()
    }

    override fun onPause() {
        super.onPause()
        timeJob?.cancel()
    }

    /**
     * Pushes the answers from the cached fragments first, then saves the page to the chapter or
     * normal endpoint chosen by isChapter, and finally closes without the dialog.
     */
    private fun savePaper() = loadingDialog.launch(this) {
        fragmentMap.values.forEach {
            it.submitAnswer()
        }
        (if (isChapter)
            ExerciseApi.saveChapterPage(userTestPageId, testPageId).dataOrNull()
        else
            ExerciseApi.savePage(userTestPageId, testPageId).dataOrNull())
        super.finish()
    }

    /**
     * Same answer push as savePaper, but it hands the page in and opens the result screen for
     * userTestPageId before closing. It can be reached from the dialog, the timer or the sheet.
     */
    private fun submitPaper() = loadingDialog.launch(this) {
        fragmentMap.values.forEach {
            it.submitAnswer()
        }
        (if (isChapter)
            ExerciseApi.submitChapterPage(userTestPageId, testPageId).dataOrNull()
        else
            ExerciseApi.submitPage(userTestPageId, testPageId).dataOrNull())
        ResultActivity.start(this@DoAnswerActivity, userTestPageId)
        super.finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Review mode skips this, because it carries no real page id (startResult passes 0).
        if (type != Type.result)
            MixedState.setCount(userTestPageId)
    }

    /**
     * A sheet result can both move to a page and request submission. An index below 0 means no
     * page was chosen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == requestCode_sheet && resultCode == RESULT_OK) {
            val index = data?.getIntExtra(SheetActivity.RESULT_INDEX_KEY, -1)
                    ?: -1
            if (index >= 0) {
                viewPager.setCurrentItem(index, true)
            }

            val needSubmit = data?.getBooleanExtra(SheetActivity.RESULT_SUBMIT_KEY, false)
                    ?: false
            if (needSubmit) {
                submitPaper()
            }
        }
    }

    /**
     * result is read-only review: no clock, no analysis button, no submit dialog, and finish
     * closes directly.
     */
    enum class Type {
        daily,
        trainOrExam,
        result
    }

    companion object {

        fun startDaily(
                context: Context,
                questionList: ArrayList<QuestionBean>,
                userTestPageId: Int,
                testPageId: Int,
                isChapter: Boolean
        ) {
            // Daily practice passes duration -1, so the clock never auto-submits, and it always
            // allows viewing the analysis.
            launch(context, Type.daily, -1, true, questionList, userTestPageId, testPageId, 0, isChapter)
        }

        fun startResult(
                context: Context,
                questionList: ArrayList<QuestionBean>
        ) {
            launch(context, Type.result, -1, true, questionList, 0, 0, 0, false)
        }

        fun startTrainOrExam(
                context: Context,
                duration: Long,
                isLookAnswer: Boolean,
                questionList: ArrayList<QuestionBean>,
                userTestPageId: Int,
                testPageId: Int,
                lastTime: Long
        ) {
            launch(context, Type.trainOrExam, duration, isLookAnswer, questionList, userTestPageId, testPageId, lastTime, false)
        }

        /**
         * Every extra is written on every start. The enum and ArrayList go in as Serializable,
         * matching the getSerializableExtra casts above.
         */
        private fun launch(
                context: Context,
                type: Type,
                duration: Long,
                isLookAnswer: Boolean,
                list: ArrayList<QuestionBean>,
                userTestPageId: Int,
                testPageId: Int,
                lastTime: Long,
                isChapter: Boolean
        ) {
            val intent = Intent(context, DoAnswerActivity::class.java)
            intent.putExtra(EXTRA_TEST_TYPE, type)
            intent.putExtra(EXTRA_DURATION, duration)
            intent.putExtra(EXTRA_IS_LOOK_ANSWER, isLookAnswer)
            intent.putExtra(EXTRA_QUESTION_LIST, list)
            intent.putExtra(EXTRA_USER_TEST_PAGE_ID, userTestPageId)
            intent.putExtra(EXTRA_TEST_PAGE_ID, testPageId)
            intent.putExtra(EXTRA_LAST_TIME, lastTime)
            intent.putExtra(EXTRA_IS_CHAPTER, isChapter)
            context.startActivity(intent)
        }

        /**
         * These keys must stay identical to the ones the lazy fields read.
         */
        const val EXTRA_TEST_TYPE = "intent_testType"
        const val EXTRA_DURATION = "intent_duration"
        const val EXTRA_IS_LOOK_ANSWER = "intent_isLookAnswer"
        const val EXTRA_QUESTION_LIST = "intent_questionList"
        const val EXTRA_USER_TEST_PAGE_ID = "intent_userTestPageId"
        const val EXTRA_TEST_PAGE_ID = "intent_testPageId"
        const val EXTRA_LAST_TIME = "intent_lastTime"
        const val EXTRA_IS_CHAPTER = "intent_isChapter"
    }
}
