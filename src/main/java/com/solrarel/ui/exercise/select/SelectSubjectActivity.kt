/*
 * Lets the user pick a test type and then one or more subjects under it, and submits that choice.
 * onCreate loads the types into typeView, passing courseId from the intent. Each type selection
 * reloads subjectView, preselecting the subject ids passed in. Confirm sends the chosen type's id
 * and name with the selected subjects, then closes the screen and calls MixedState.resetObject().
 */
package com.solrarel.ui.exercise.select

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.solrarel.R
import app.api.data
import app.api.dataOrNull
import api.test.ExerciseApi
import app.state.MixedState
import com.solrarel.ui.BaseActivity
import kotlinx.android.synthetic.main.exercise_select_subject_activity.*

class SelectSubjectActivity : BaseActivity() {
    // Defaults to 0 when the extra is absent; it is handed to typeView.setData with the type list.
    private val courseId by lazy { intent.getIntExtra(COURSE_ID_EXTRA, 0) }
    // Falls back to an empty list when the extra is missing or not an ArrayList, so no subject
    // starts preselected.
    private val subjectIdList
            by lazy { intent.getSerializableExtra(SUBJECT_ID_LIST_EXTRA) as? ArrayList<Int> ?: ArrayList() }

    companion object {
        const val COURSE_ID_EXTRA = "intent_courseId"
        const val SUBJECT_ID_LIST_EXTRA = "intent_subjectIdList"

        fun start(context: Context, courseId: Int, subjectIdList: List<Int>) {
            context.startActivity(Intent(context, SelectSubjectActivity::class.java).apply {
                putExtra(COURSE_ID_EXTRA, courseId)
                // Wrapped in an ArrayList because that type is Serializable, which the cast in
                // subjectIdList expects to read back.
                putExtra(SUBJECT_ID_LIST_EXTRA, ArrayList(subjectIdList))
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.exercise_select_subject_activity)
        typeView.onSelectItem = {
            loadDataSubject(it?.id)
        }
        btn_confirm.setOnClickListener { submit() }
        btn_cancel.setOnClickListener { finish() }
        loadDataType()
    }

    private fun loadDataSubject(typeId: Int?) = networkStateView2.launch(this) {
        // A cleared type selection leaves the current subject list as it is.
        if (typeId == null) {
            return@launch
        }
        val items = ExerciseApi.getSubjectList(typeId).data()
        subjectView.setData(items, subjectIdList)
    }

    private fun loadDataType() = networkStateView1.launch(this) {
        typeView.setData(ExerciseApi.getTestTypes().data(), courseId)
    }

    private fun submit() = loadingDialog.launch(this) {
        val select = typeView.select
        val subjectList = subjectView.select
        // With nothing selected it returns without a request and without closing the screen.
        if (subjectList.isEmpty()) {
            return@launch
        }
        //发起网络请求
        ExerciseApi.addTestBySubjects(select.id, select.name, subjectList).dataOrNull()
        // The request result is discarded, so the screen closes whether or not dataOrNull yields a
        // value.
        finish()
        MixedState.resetObject()
    }
}
