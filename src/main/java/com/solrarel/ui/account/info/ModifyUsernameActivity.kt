/*
 * Lets the user edit a username, using the same flow as the nickname screen. start passes the
 * current name in the Intent, and onCreate prefills et_username with it. Both the button and the
 * done action send the trimmed text to submit. Inside loadingDialog.launch, submit calls
 * UserApi.modifyName, shows a toast, calls UiEvents.resetObject and closes the screen.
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

class ModifyUsernameActivity : BaseActivity() {

    companion object {
        const val EXTRA_NAME = "intent_name"

        fun start(context: Context, name: String) {
            val intent = Intent(context, ModifyUsernameActivity::class.java)
            intent.putExtra(EXTRA_NAME, name)
            context.startActivity(intent)
        }
    }

    /**
     * Read lazily because the intent is not available at construction. A missing extra becomes an
     * empty string.
     */
    private val name by lazy { intent.getStringExtra(EXTRA_NAME) ?: "" }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_modify_username_activity)
        findViewById<EditText>(R.id.et_username).setText(name)

        findViewById<TextView>(R.id.btn_submit).setOnClickListener {
            submitUsername()
        }
        findViewById<EditText>(R.id.et_username).onClickDone {
            submitUsername()
        }
    }

    private fun submitUsername() {
        val name = findViewById<EditText>(R.id.et_username).text.toString().trim()
        submit(name)
    }

    private fun submit(username: String): Job = loadingDialog.launch(this) {
        // After trimming, blank input is empty, so this returns without calling modifyName or
        // finishing the activity.
        if (username.isEmpty()) return@launch
        UserApi.modifyName(username).dataOrNull()
        showToast(this@ModifyUsernameActivity, "")
        UiEvents.resetObject()
        finish()
    }
}
