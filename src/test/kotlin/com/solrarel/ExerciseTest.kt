/*
 * Drives the exercise screens end to end under Robolectric against a stub server, one scenario per
 * test, from subject choice through answering, results, history, mistakes and collections. Each
 * test seeds state through ExerciseApi calls run with runBlocking. It then opens a screen either
 * from a start helper fired on a bare host activity or from the intent the previous screen
 * started. It clicks rows and dialog buttons found by their shown text. Screens load
 * asynchronously, so the helpers wait for text, dialogs or started intents before acting, and the
 * final checks read the server's state back through the same API.
 */
package com.solrarel

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import api.test.ExerciseApi
import app.api.data
import app.api.dataOrNull
import com.solrarel.ui.exercise.DoAnswerActivity
import com.solrarel.ui.exercise.analysis.AnalysisActivity
import com.solrarel.ui.exercise.chapter.ChapterActivity
import com.solrarel.ui.exercise.collect.CollectListActivity
import com.solrarel.ui.exercise.history.HistoryListActivity
import com.solrarel.ui.exercise.mistake.MistakeActivity
import com.solrarel.ui.exercise.paper.PaperDetailActivity
import com.solrarel.ui.exercise.paper.PaperListActivity
import com.solrarel.ui.exercise.result.ResultActivity
import com.solrarel.ui.exercise.select.SelectSubjectActivity
import com.solrarel.ui.main.MainActivity
import com.solrarel.ui.meal.detail.MealDetailActivity
import exercise.bean.QuestionBean
import exercise.bean.TestPaper
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * JUnit builds a fresh instance for each test, so each scenario gets its own server and host;
 * login runs before and stop after every test.
 */
@RunWith(RobolectricTestRunner::class)
class ExerciseTest {
    private val server = startStubServer()
    /**
     * A bare Activity used only as the Context for the screens' static start helpers; Robolectric
     * records what it starts, so open() can build that screen.
     */
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Before
    fun login() = server.keepSession()

    @After
    fun stop() = server.stop()

    /**
     * Bridges the suspend API into blocking test code, so each seeding or checking call has
     * finished before the next step runs.
     */
    private fun <T> call(block: suspend () -> T) = runBlocking { block() }

    /**
     * Builds and fully sets up the activity the intent names, looking its class up by the
     * component's class name; the intent must carry an explicit component or the !! throws.
     */
    private fun open(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    /** The activity that [start] starts. */
    private fun open(start: (Context) -> Unit): Activity {
        // start only records the launch on the host's shadow; popping it with nextStartedActivity
        // means a later call sees the following launch, not this one.
        start(host)
        return open(shadowOf(host).nextStartedActivity)
    }

    /**
     * Screens often start the next one only after a network reply, so this waits for a pending
     * start before popping it; peek leaves the queue untouched while waiting.
     */
    private fun nextStarted(from: Activity): Intent {
        waitUntil { shadowOf(from).peekNextStartedActivity() != null }
        return shadowOf(from).nextStartedActivity
    }

    /**
     * True when any TextView in the window shows exactly text; unlike row() it does not wait.
     */
    private fun Activity.shows(text: String) = window.decorView.texts().any { it.text.toString() == text }

    private fun View.shows(text: String) = texts().any { it.text.toString() == text }

    /** The list row that holds the shown [text]. */
    private fun Activity.row(text: String): View = window.decorView.row(text)

    /**
     * Waits for the text, then climbs from the first TextView showing it to the direct child of a
     * RecyclerView, the item view that holds the row's click. The text must sit inside a
     * RecyclerView item, since the climb stops only there.
     */
    private fun View.row(text: String): View {
        waitUntil { shows(text) }
        var v: View = texts().first { it.text.toString() == text }
        while (v.parent !is RecyclerView) v = v.parent as View
        return v
    }

    private fun alert(): AlertDialog {
        // Dialogs shown earlier in the test stay in ShadowDialog's list, so this waits for any
        // AlertDialog and then takes the last one shown, the newest.
        waitUntil { ShadowDialog.getShownDialogs().any { it is AlertDialog } }
        return ShadowDialog.getShownDialogs().last { it is AlertDialog } as AlertDialog
    }

    /**
     * which is one of DialogInterface's BUTTON_ constants, and the click always goes to the newest
     * alert.
     */
    private fun dialogButton(which: Int) = alert().getButton(which).performClick()

    /**
     * Sends each question-id-to-answer pair in turn, each with 30 as the last argument; results
     * are dropped, so a failed submit only surfaces in later assertions.
     */
    private fun answer(p: TestPaper, vararg answers: Pair<Int, String>) = answers.forEach { (q, a) ->
        call { ExerciseApi.submitQuestion(p.userTestPageId, q, a, "", 0, 30).dataOrNull() }
    }

    /** A paper started, answered and submitted through the app's own calls; its userTestPageId. */
    private fun submitted(paperId: Int, pattern: Int, vararg answers: Pair<Int, String>): Int {
        // data() is used here because the started paper's userTestPageId is needed; the answer and
        // hand-in calls ignore their results.
        val p = call { ExerciseApi.startTest(paperId, pattern, 1).data() }
        answer(p, *answers)
        call { ExerciseApi.submitPage(p.userTestPageId, paperId).dataOrNull() }
        return p.userTestPageId
    }

    /**
     * The list a screen passes on to DoAnswerActivity; the cast assumes the extra holds an
     * ArrayList of QuestionBean.
     */
    private fun questions(intent: Intent) = intent.getSerializableExtra(DoAnswerActivity.EXTRA_QUESTION_LIST) as ArrayList<QuestionBean>

    /**
     * Advances the main looper's clock by that many seconds and runs whatever falls due, which is
     * how timers and delays are moved forward.
     */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun choosingSubjectsReplacesOnlyTheChosenTypesSubjects() {
        // A subject of type 2 is added first; it must survive, because choosing for type 1
        // replaces only type 1's subjects.
        call { ExerciseApi.addTest(2, "英语", "21:阅读").dataOrNull() }
        val a = open { SelectSubjectActivity.start(it, 1, listOf(11)) }
        // Subject 11 starts chosen, and tapping its row clears that choice, leaving none.
        a.row("代数").performClick()
        // With no subject chosen, confirming does nothing.
        a.findViewById<View>(R.id.btn_confirm).performClick()
        // A second passes so that a delayed finish would have happened; the screen must still be
        // open.
        idleFor(1)
        assertFalse(a.isFinishing)
        a.row("几何").performClick()
        a.findViewById<View>(R.id.btn_confirm).performClick()
        waitUntil { a.isFinishing }
        // The bank keeps the other type's subject and adds the newly chosen one, in that order.
        assertEquals(listOf("阅读", "几何"), call { ExerciseApi.getQuestionBank().data() }.map { it.subjectName })
    }

    @Test
    fun chapterTreeShowsProgressAndOpensALessonWithQuestions() {
        // One chapter practice is finished beforehand with both questions answered and one of them
        // right. The tree shows this as 2/2 done and 1 of 2 = 50% correct.
        val done = call { ExerciseApi.startChapter(8101, 0).data() }
        answer(done, 9001 to "B", 9005 to "5")
        call { ExerciseApi.submitChapterPage(done.userTestPageId, 8101).dataOrNull() }
        val a = open { ChapterActivity.start(it, 11) }
        a.row("第一章 方程与不等式").performClick()
        // The row's texts must appear in exactly this order: title, done count, label, rate.
        assertEquals(listOf("第一节 方程", "2/2", "正确率", "50%"), a.row("第一节 方程").texts().map { it.text.toString() })
        assertTrue(a.row("第二节 不等式").shows("0/1"))
        a.row("第一节 方程").performClick()
        // This leaf only raises a toast and starts nothing, so nextStarted below picks up the
        // other lesson's launch.
        a.row("分式方程").performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "老师正在拼命组卷" }
        a.row("一元一次方程").performClick()
        val intent = nextStarted(a)
        assertEquals(DoAnswerActivity::class.java.name, intent.component!!.className)
        // The lesson hands over the two questions answered above, in order, with the chapter flag
        // set.
        assertEquals(listOf(9001, 9005), questions(intent).map { it.id })
        assertTrue(intent.getBooleanExtra(DoAnswerActivity.EXTRA_IS_CHAPTER, false))
    }

    @Test
    fun lockedPaperOffersItsCourseAndAnUnfinishedOneAsksToContinue() {
        val list = open { PaperListActivity.start(it, 11, 1) }
        // This paper is locked: tapping it raises a dialog whose positive button opens the course
        // with meal id 102.
        list.row("2022年代数真题").performClick()
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(102, nextStarted(list).getIntExtra(MealDetailActivity.EXTRA_MEAL_ID, 0))

        // Starting paper 2001 through the API leaves an unfinished attempt, which the detail
        // screen offers to continue.
        val unfinished = call { ExerciseApi.startTest(2001, 1, 1).data() }
        list.row("2023年代数真题").performClick()
        val detail = open(nextStarted(list))
        // Waiting for the duration text makes sure the detail has loaded before its button is
        // pressed.
        waitUntil { detail.shows("60分钟") }
        assertTrue(detail.shows("历年真题"))
        detail.findViewById<View>(R.id.btn_train).performClick()
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        val answering = nextStarted(detail)
        // Continuing reuses the attempt made above, identified by its userTestPageId, with all
        // three of its questions.
        assertEquals(unfinished.userTestPageId, answering.getIntExtra(DoAnswerActivity.EXTRA_USER_TEST_PAGE_ID, 0))
        assertEquals(3, questions(answering).size)
    }

    /** Opens paper 2001 from its detail screen for practice (1) or exam (2). */
    private fun answering(pattern: Int): DoAnswerActivity {
        // Waits for the loaded detail so the click acts on paper 2001; any pattern other than 1
        // presses the exam button.
        val detail = open { PaperDetailActivity.start(it, 2001) }
        waitUntil { detail.shows("60分钟") }
        detail.findViewById<View>(if (pattern == 1) R.id.btn_train else R.id.btn_exam).performClick()
        return open(nextStarted(detail)) as DoAnswerActivity
    }

    /**
     * Ids of subject 11's collected questions, read straight from the server to check the collect
     * button's effect.
     */
    private fun collected() = call { ExerciseApi.getCollectTasks(11).data() }.map { it.id }

    @Test
    fun answersAreSentTheTimerRunsAndSaveKeepsThem() {
        val a = answering(1)
        val pager = a.findViewById<ViewPager>(R.id.viewPager)
        // Each question's page view is looked up by the fragment's index in the fragment manager,
        // which matches question order here.
        val page = { i: Int -> a.supportFragmentManager.fragments[i].view!! }
        // Option x=2 on the first question is later read back as answer B.
        page(0).row("x=2").performClick()
        a.findViewById<View>(R.id.btn_collect).performClick()
        // Collecting toggles: the first press sets isCollect and adds 9001 on the server, and the
        // second press clears both.
        waitUntil { a.getQuestionBean(0).isCollect }
        assertEquals(listOf(9001), collected())
        a.findViewById<View>(R.id.btn_collect).performClick()
        waitUntil { !a.getQuestionBean(0).isCollect }
        assertEquals(listOf<Int>(), collected())
        // The analysis text stays hidden until the answer button is pressed.
        assertFalse(page(0).shows("2x=4，所以 x=2。"))
        a.findViewById<View>(R.id.btn_answer).performClick()
        assertTrue(page(0).shows("2x=4，所以 x=2。"))
        a.findViewById<View>(R.id.btn_next).performClick()
        // Question two takes several options; both taps are kept together as AC.
        page(1).row("y=3x+1").performClick()
        page(1).row("y=2x").performClick()
        a.findViewById<View>(R.id.btn_next).performClick()
        // The third question is a fill-in, and its typed 4 is kept without any button press.
        page(2).findViewById<EditText>(R.id.et_answer).setText("4")
        // Up from the third page goes back to index 1, and next then returns to the last page.
        a.findViewById<View>(R.id.btn_up).performClick()
        assertEquals(1, pager.currentItem)
        a.findViewById<View>(R.id.btn_next).performClick()
        // Three seconds of looper time move the answering timer to 00:03.
        idleFor(3)
        assertEquals("00:03", a.findViewById<TextView>(R.id.tv_time).text.toString())
        // Back ends in finish(), which this screen turns into its exit dialog (SDK 35's back asks the system first).
        a.finish()
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        waitUntil { a.isFinishing }
        // Reopening the practice through the API returns each question's saved answer, in question
        // order.
        val kept = call { ExerciseApi.startTest(2001, 1, 0).data() }.testQuestionList
        assertEquals(listOf("B", "AC", "4"), kept.map { it.userAnswer })
    }

    @Test
    fun sheetJumpsToAQuestionAndSubmits() {
        val a = answering(2)
        a.supportFragmentManager.fragments[0].view!!.row("x=2").performClick()
        a.findViewById<View>(R.id.btn_sheet).performClick()
        // The sheet is opened for a result; the test builds it from the request and feeds its
        // result back to the answering screen by hand.
        var request = nextStarted(a)
        var sheet = open(request)
        // Tapping number 3 on the sheet jumps to the third question, pager index 2.
        sheet.row("3").performClick()
        shadowOf(a).receiveResult(request, shadowOf(sheet).resultCode, shadowOf(sheet).resultIntent)
        assertEquals(2, a.findViewById<ViewPager>(R.id.viewPager).currentItem)
        a.findViewById<View>(R.id.btn_sheet).performClick()
        request = nextStarted(a)
        sheet = open(request)
        // Submitting from the sheet returns a result that makes the answering screen hand in and
        // open the result screen.
        sheet.findViewById<View>(R.id.btn_submit).performClick()
        shadowOf(a).receiveResult(request, shadowOf(sheet).resultCode, shadowOf(sheet).resultIntent)
        val id = nextStarted(a).getIntExtra(ResultActivity.EXTRA_USER_TEST_PAGE_ID, 0)
        // Only the first question was answered, and answered rightly, so the result counts one
        // right.
        assertEquals(1, call { ExerciseApi.getPageDetails(id).data() }.result.rightNum)
    }

    @Test
    fun resultShowsScoreTimeRankingAndReviewsOnlyTheWrongOnes() {
        // Two exam attempts: the first answers 9003 with AC and the second with A, and the second
        // is the one shown. Its three answers each carry 30 as their last argument, which matches
        // the 1分30秒, that is 90 seconds, checked below.
        submitted(2001, 2, 9001 to "B", 9003 to "AC", 9005 to "4")
        val id = submitted(2001, 2, 9001 to "B", 9003 to "A", 9005 to "4")
        val a = open { ResultActivity.start(it, id) }
        // Two of three right gives the shown score 66. The earlier attempt, which differs only on
        // 9003, ranks first, so this one ranks second.
        waitUntil { a.findViewById<TextView>(R.id.tv_score).text.toString() == "66" }
        assertEquals("2", a.findViewById<TextView>(R.id.tv_ranking).text.toString())
        assertEquals("1分30秒", a.findViewById<TextView>(R.id.tv_answerTime).text.toString())
        // The error button opens a review of the wrong questions only, here just 9003.
        a.findViewById<View>(R.id.btn_error).performClick()
        val wrong = nextStarted(a)
        assertEquals(listOf(9003), questions(wrong).map { it.id })
        val review = open(wrong) as DoAnswerActivity
        // In review the answer button is hidden and the analysis is shown up front, but tapping an
        // option still records it, here A.
        assertEquals(View.GONE, review.findViewById<View>(R.id.btn_answer).visibility)
        val page = review.supportFragmentManager.fragments[0].view!!
        assertTrue(page.shows("形如 y=kx+b（k≠0）的是一次函数。"))
        page.row("y=3x+1").performClick()
        assertEquals("A", review.getQuestionBean(0).userAnswer)
    }

    @Test
    fun dailyPracticeFromTheHomeEntrySubmitsAtTheEnd() {
        // Set before the main screen is built, so it is already in place when that screen sets up.
        AppNetwork.setTypeId(1)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.exerciseView).row("每日一练").performClick()
        // The subject picker is a dialog, found among all shown dialogs by its 代数 row.
        waitUntil { ShadowDialog.getShownDialogs().any { it.window!!.decorView.shows("代数") } }
        ShadowDialog.getShownDialogs().first { it.window!!.decorView.shows("代数") }.window!!.decorView.row("代数").performClick()
        val daily = nextStarted(main)
        // Daily practice hands over all five questions of the subject, in id order.
        assertEquals(listOf(9001, 9002, 9003, 9004, 9005), questions(daily).map { it.id })
        val a = open(daily) as DoAnswerActivity
        a.supportFragmentManager.fragments[0].view!!.row("x=2").performClick()
        // On the last question, next offers to hand the paper in.
        repeat(5) { a.findViewById<View>(R.id.btn_next).performClick() }
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        val id = nextStarted(a).getIntExtra(ResultActivity.EXTRA_USER_TEST_PAGE_ID, 0)
        val result = call { ExerciseApi.getPageDetails(id).data() }.result
        // Only the first of five was answered, correctly, so there is one right and four wrong.
        assertEquals(1 to 4, result.rightNum to result.wrongNum)
    }

    @Test
    fun analysisOpensTheCourseHoldingItsVideoOrAsksWhichOne() {
        val a = open { AnalysisActivity.start(it) }
        // A single matching video opens its course straight away with that video to play: course
        // 101, video 5002.
        a.row("2023年代数真题解析").performClick()
        var meal = nextStarted(a)
        assertEquals(101 to 5002, meal.getIntExtra(MealDetailActivity.EXTRA_MEAL_ID, 0) to meal.getIntExtra(MealDetailActivity.EXTRA_PLAY_VIDEO_ID, 0))
        a.row("三角形真题解析").performClick()
        // Here a list dialog asks which course to open; item 1, the second entry, leads to course
        // 102 and video 5101.
        shadowOf(alert()).clickOnItem(1)
        meal = nextStarted(a)
        assertEquals(102 to 5101, meal.getIntExtra(MealDetailActivity.EXTRA_MEAL_ID, 0) to meal.getIntExtra(MealDetailActivity.EXTRA_PLAY_VIDEO_ID, 0))
    }

    @Test
    fun historyListsPracticeAndExamRecordsAndOpensAResult() {
        // The practice attempt gets 9001 right and 9003 wrong out of three questions; the exam
        // attempt answers only 9001 and scores 33.
        val train = submitted(2001, 1, 9001 to "B", 9003 to "A")
        submitted(2001, 2, 9001 to "B")
        val a = open { HistoryListActivity.start(it, 11) }
        // Returns the first shown text ending with end, or null; each record line carries more
        // text before these endings.
        val shown = { end: String -> a.window.decorView.texts().firstOrNull { it.text.endsWith(end) }?.text?.toString() }
        waitUntil { shown("共3道题  做对1道") != null }
        // Tabs are switched by their labels: the exam tab shows the exam record, then the practice
        // tab brings back the practice one.
        a.window.decorView.texts().first { it.text == "考试记录" }.performClick()
        waitUntil { shown("得分33分") != null }
        a.window.decorView.texts().first { it.text == "练习记录" }.performClick()
        a.row(shown("共3道题  做对1道")!!).performClick()
        val result = open(nextStarted(a))
        // The opened result is the practice attempt, and its counts match it: 1 right out of 3.
        assertEquals(train, result.intent.getIntExtra(ResultActivity.EXTRA_USER_TEST_PAGE_ID, 0))
        waitUntil { result.findViewById<TextView>(R.id.tv_rightNum).text.toString() == "1" }
        assertEquals("3", result.findViewById<TextView>(R.id.tv_questionNum).text.toString())
    }

    @Test
    fun mistakesAndCollectedQuestionsShowTheirQuestions() {
        // 9001 is answered wrongly and 9003 rightly, so only 9001's stem belongs in the mistakes;
        // 9005 is collected without being answered.
        submitted(2001, 1, 9001 to "A", 9003 to "AC")
        call { ExerciseApi.addCollect(9005, 2001, 1).dataOrNull() }
        val mistakes = open { MistakeActivity.start(it, 11) }
        waitUntil { mistakes.shows("方程 2x+3=7 的解是") }
        assertFalse(mistakes.shows("下列函数中是一次函数的有"))
        val collected = open { CollectListActivity.start(it, 11) }
        waitUntil { collected.shows("方程 3x=12 的解是 x=____") }
    }
}
