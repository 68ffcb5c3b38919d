/*
 * Lets the user edit a nickname. start passes the current name in the Intent, and onCreate
 * prefills the field with it. Both the submit button and the keyboard done action send the trimmed
 * text to submit. Inside loadingDialog.launch, submit calls UserApi.modifyNickname, shows a toast,
 * calls UiEvents.resetObject and finishes the activity.
 */
package com.solrarel.ui.account.info

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import app.api.dataOrNull
import app.common.onClickDone
import app.network.user.UserApi
import app.state.UiEvents
import app.toast.showToast
import com.solrarel.R
import com.solrarel.ui.BaseActivity
import kotlinx.coroutines.Job

class ModifyNicknameActivity : BaseActivity() {

    companion object {
        const val EXTRA_NAME = "intent_name"

        fun start(context: Context, name: String) {
            val intent = Intent(context, ModifyNicknameActivity::class.java)
            intent.putExtra(EXTRA_NAME, name)
            context.startActivity(intent)
        }
    }

    /**
     * Lazy, because the intent can only be read once the activity exists. A missing extra leaves
     * the field empty.
     */
    private val name by lazy { intent.getStringExtra(EXTRA_NAME) ?: "" }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_modify_nickname_activity)
        findViewById<EditText>(R.id.et_nickname).setText(name)

        findViewById<TextView>(R.id.btn_submit).setOnClickListener {
            submitNickname()
        }
        findViewById<EditText>(R.id.et_nickname).onClickDone {
            submitNickname()
        }
    }

    private fun submitNickname() {
        val name = findViewById<EditText>(R.id.et_nickname).text.toString().trim()
        submit(name)
    }

    private fun submit(nickname: String): Job = loadingDialog.launch(this) {
        // Input that trimmed to empty, such as "   ", returns here before any request, so the
        // screen stays open.
        if (nickname.isEmpty()) return@launch
        UserApi.modifyNickname(nickname).dataOrNull()
        showToast(this@ModifyNicknameActivity, "")
        UiEvents.resetObject()
        finish()
    }
}
