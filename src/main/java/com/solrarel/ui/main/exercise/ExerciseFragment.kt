/*
 * Shows the user's question bank as subject tabs, with the selected subject's analysis videos
 * below and a menu of practice entries. refresh fetches the bank, or uses an empty list when
 * logged out, stores it in subjects and hands it to tabView; tabView's selection callback then
 * loads the analysis list through loadAnalysis. Login changes and MixedState events run refresh
 * again. The add button and the menu first pass checkLogin, and daily practice and video taps
 * fetch under the loading dialog before opening their screens.
 */
package com.solrarel.ui.main.exercise

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import api.test.ExerciseApi
import app.api.data
import app.state.MixedState
import app.state.UiEvents
import app.toast.showToast
import app.viewer.BaseFragment
import com.solrarel.R
import com.solrarel.UserSession
import com.solrarel.ui.account.login.LoginActivity
import com.solrarel.ui.exercise.DoAnswerActivity
import com.solrarel.ui.exercise.analysis.AnalysisActivity
import com.solrarel.ui.exercise.chapter.ChapterActivity
import com.solrarel.ui.exercise.collect.CollectListActivity
import com.solrarel.ui.exercise.history.HistoryListActivity
import com.solrarel.ui.exercise.mistake.MistakeActivity
import com.solrarel.ui.exercise.paper.PaperListActivity
import com.solrarel.ui.exercise.select.SelectSubjectActivity
import com.solrarel.ui.meal.detail.MealDetailActivity
import exercise.bean.Subject
import exercise.bean.VideoLesson
import kotlinx.android.synthetic.main.exercise_fragment.*

/**
 * 题库：我的题库里的科目，科目的练习入口和真题解析视频
 */
class ExerciseFragment : BaseFragment() {

    // The last list refresh fetched, empty before the first load and while logged out; the add
    // button and openMenu read it, so it is assigned before tabView.setData fires the selection.
    private var subjects = listOf<Subject>()

    // Both observers take the fragment as owner and rebuild the whole bank through refresh rather
    // than patching the list.
    init {
        // Reloads after a login or logout and after the subjects of the bank change.
        UiEvents.loginStatus.observe(this) { refresh() }
        MixedState.objectEvent.observe(this) { refresh() }
    }

    override fun getContentView(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(R.layout.exercise_fragment, container, false)

    override fun onInitView() {
        adjustStatusBar(fl_titleBar)
        btn_addSubject.setOnClickListener {
            if (checkLogin()) {
                // The course of the first subject is sent, or 0 for an empty bank, together with
                // the ids of every subject already in the bank.
                SelectSubjectActivity.start(requireContext(), subjects.firstOrNull()?.courseId ?: 0, subjects.map { it.subjectId })
            }
        }
        // Each tab selection fetches that subject's videos under networkStateView, which runs the
        // request.
        tabView.onSelectItem = { subject -> networkStateView.launch(this) { loadAnalysis(subject.subjectId) } }
        menuView.onClickItem = { openMenu(it) }
        analysisListView.clickItem = { openMeal(it) }
    }

    // The first fetch happens here; later ones come only from the two observers.
    override fun onLazyLoad() = refresh()

    private fun refresh() {
        networkStateView.launch(this) {
            // A logged-out user has no question bank.
            subjects = if (UserSession.isLogin()) ExerciseApi.getQuestionBank().data() else listOf()
            // Selecting the first subject loads its analyses.
            tabView.setData(subjects)
            // With no subjects there is no selection to fill the analysis list, so it is emptied
            // here.
            if (subjects.isEmpty()) analysisListView.setData(arrayListOf())
        }
    }

    // data() throws on a failed response, so the old list stays and the failure goes to the
    // launcher.
    private suspend fun loadAnalysis(subjectId: Int) {
        analysisListView.setData(ExerciseApi.getVideoParsingShowList(subjectId).data())
    }

    private fun checkLogin(): Boolean {
        // The second isLogin reads the same state, since starting LoginActivity does not log the
        // user in at once.
        if (!UserSession.isLogin()) LoginActivity.start(requireContext())
        return UserSession.isLogin()
    }

    // The entries follow MenuView's order; with no subject in the bank, the user adds one first.
    private fun openMenu(index: Int) {
        if (!checkLogin()) return
        if (subjects.isEmpty()) {
            btn_addSubject.performClick()
            return
        }
        // subjects is not empty here, so tabView has a selected subject to read.
        val subjectId = tabView.getSelect().subjectId
        // Index 3 ignores the subject, 2 and 4 open the same paper list with types 1 and 2, and
        // indexes outside 0..7 do nothing.
        when (index) {
            0 -> startDaily(subjectId)
            1 -> ChapterActivity.start(requireContext(), subjectId)
            2 -> PaperListActivity.start(requireContext(), subjectId, 1)
            3 -> AnalysisActivity.start(requireContext())
            4 -> PaperListActivity.start(requireContext(), subjectId, 2)
            5 -> MistakeActivity.start(requireContext(), subjectId)
            6 -> CollectListActivity.start(requireContext(), subjectId)
            7 -> HistoryListActivity.start(requireContext(), subjectId)
        }
    }

    private fun startDaily(subjectId: Int) = loadingDialog.launch(this) {
        val data = ExerciseApi.startPractice(subjectId).data()
        // An empty question list opens nothing and only shows a toast.
        if (data.testQuestionList.isEmpty()) {
            showToast("老师正在拼命组卷")
            return@launch
        }
        DoAnswerActivity.startDaily(requireContext(), data.testQuestionList, data.userTestPageId, data.testPageId, false)
    }

    // An analysis video opens its meal; with several meals the user picks one.
    private fun openMeal(item: VideoLesson) = loadingDialog.launch(this) {
        // One meal opens its detail directly; none shows the empty-list string as a toast; two or
        // more are listed by name in a dialog, and the tapped index picks the meal.
        val meals = ExerciseApi.getMealIds(item.videoId).data()
        if (meals.size == 1) {
            MealDetailActivity.launch(requireContext(), meals[0].mealId, meals[0].courseVideoId)
        } else if (meals.isEmpty()) {
            showToast(getString(R.string.more_recycler_view_empty))
        } else {
            AlertDialog.Builder(requireContext())
                .setItems(meals.map { it.mealName }.toTypedArray()) { _, which ->
                    MealDetailActivity.launch(requireContext(), meals[which].mealId, meals[which].courseVideoId)
                }
                .show()
        }
    }
}
