/*
 * Collects a feedback message, a contact phone, one of two feedback types and picked images, then
 * uploads them together with the device model and app version. The two type tabs write
 * selectedType, and the submit coroutine reads it. The image grid's data seeds the picker and
 * later becomes the list of upload files. Submission runs under the loading dialog and closes the
 * screen once the request has returned.
 */
package com.solrarel.ui.feedback

import android.os.Bundle
import com.solrarel.R
import com.solrarel.UserSession
import app.api.dataOrNull
import app.api2.ApiServiceImpl
import app.android.meta.versionName
import app.toast.showToast
import com.solrarel.ui.BaseActivity
import com.solrarel.ui.SelectImageActivity
import kotlinx.android.synthetic.main.feedback_activity.*
import java.io.File

class FeedbackActivity : BaseActivity() {

    /**
     * 0 means the first tab and 1 the second; the value is sent unchanged as the feedback type.
     */
    private var selectedType = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.feedback_activity)

        et_phone.setText(UserSession.phone)

        tv_type1.setOnClickListener {
            tv_type1.setBackgroundResource(R.drawable.feedback_type_1)
            tv_type2.setBackgroundResource(R.drawable.feedback_type_0)
            tv_type1.setTextColor(0xff2358fc.toInt())
            tv_type2.setTextColor(0xff999999.toInt())
            selectedType = 0
        }
        tv_type2.setOnClickListener {
            tv_type1.setBackgroundResource(R.drawable.feedback_type_0)
            tv_type2.setBackgroundResource(R.drawable.feedback_type_1)
            tv_type1.setTextColor(0xff999999.toInt())
            tv_type2.setTextColor(0xff2358fc.toInt())
            selectedType = 1
        }
        // Running the first tab's listener at startup applies its styling, so the look matches the
        // initial selectedType of 0.
        tv_type1.callOnClick()

        btn_selectImage.setOnClickListener {
            // The picker receives the current selection, and its result replaces the whole grid
            // list rather than adding to it.
            SelectImageActivity.open(this, 9, imageGridView.data) {
                imageGridView.setData(it)
            }
        }

        btn_submit.setOnClickListener {
            submit()
        }
    }

    private fun submit() = loadingDialog.launch(this) {
        val type = selectedType
        val content = et_content.text.toString().trim()
        val phone = et_phone.text.toString().trim()
        val imageFiles = imageGridView.data.map { File(it) }
        // The checks run inside the launched block, so an empty field shows a toast and returns
        // before any request is sent.
        if (content.isEmpty()) {
            showToast("请输入内容")
            return@launch
        }
        if (phone.isEmpty()) {
            showToast("请输入联系方式")
            return@launch
        }

        // Device model and versionName are added by the code, not typed by the user.
        ApiServiceImpl.submitFeedback(
            content,
            phone,
            type,
            imageFiles,
            android.os.Build.MODEL,
            versionName
        ).dataOrNull()

        showToast("感谢您的反馈")

        finish()
    }
}
