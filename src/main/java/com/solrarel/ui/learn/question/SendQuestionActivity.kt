/*
 * Collects a question's text and up to nine picked images and posts them with the lesson and
 * sub-type ids from the intent, then signals the lists to reload and closes. The image grid holds
 * the picked file paths, and the picker's result is handed back to the grid.
 */
package com.solrarel.ui.learn.question

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import app.api.RequestLauncher
import app.api.dataOrNull
import app.state.ResetPair
import app.toast.showToast
import com.solrarel.R
import com.solrarel.ui.BaseActivity
import com.solrarel.ui.SelectImageActivity
import com.solrarel.view.ImageGridView
import learn.api.LearnClient
import java.io.File

/**
 * Asks a question about a lesson, with images picked as feedback does; the question lists reload once it is posted.
 */
class SendQuestionActivity : BaseActivity() {

    private val mealId by lazy { intent.getIntExtra(EXTRA_MEAL_ID, 0) }
    private val childTypeId by lazy { intent.getIntExtra(EXTRA_CHILD_TYPE_ID, 0) }
    /**
     * A missing name becomes an empty string rather than null.
     */
    private val childTypeName by lazy { intent.getStringExtra(EXTRA_CHILD_TYPE_NAME).orEmpty() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.learn_send_question_activity)
        val imageGridView = findViewById<ImageGridView>(R.id.imageGridView)
        findViewById<TextView>(R.id.btn_selectImage).setOnClickListener {
            // 9 is the image limit given to the picker, and the grid's current paths go along with
            // it.
            SelectImageActivity.open(this, 9, imageGridView.data) { imageGridView.setData(it) }
        }
        findViewById<TextView>(R.id.btn_submit).setOnClickListener { submit() }
    }

    private fun submit() {
        val content = findViewById<EditText>(R.id.et_content).text.toString().trim()
        val files = findViewById<ImageGridView>(R.id.imageGridView).data.map { File(it) }
        // Text is trimmed first, so whitespace-only input counts as empty and images alone cannot
        // be sent.
        if (content.isEmpty()) {
            showToast("请输入问题内容")
            return
        }
        RequestLauncher.launch(this, {
            // The returned value is unused; resetFirst and finish run only if this call completes,
            // otherwise onFailure shows the message and the screen stays open.
            LearnClient.addQuestionWithFiles(mealId, content, childTypeId, childTypeName, files).dataOrNull()
            ResetPair.resetFirst()
            finish()
        }, onFailure = { showToast(it) })
    }

    companion object {
        private const val EXTRA_MEAL_ID = "intent_mealId"
        private const val EXTRA_CHILD_TYPE_ID = "intent_childTypeId"
        private const val EXTRA_CHILD_TYPE_NAME = "intent_childTypeName"

        /**
         * Starts with meal id 0 and an empty sub-type name, passing the course id in as the
         * sub-type id.
         */
        fun start(context: Context, courseId: Int) = start(context, 0, courseId, "")

        fun start(context: Context, mealId: Int, childTypeId: Int, childTypeName: String) {
            context.startActivity(Intent(context, SendQuestionActivity::class.java)
                .putExtra(EXTRA_MEAL_ID, mealId)
                .putExtra(EXTRA_CHILD_TYPE_ID, childTypeId)
                .putExtra(EXTRA_CHILD_TYPE_NAME, childTypeName))
        }
    }
}
