/*
 * Routes an incoming intent to a screen chosen by its "page" extra and then closes itself.
 * handleIntent runs from both onCreate and onNewIntent. Only "message" leads anywhere: logged-in
 * users go straight to the message list, and others get the login screen, started for a result.
 * While login is pending the activity stays open, so onActivityResult can open the message list or
 * the launcher and then finish.
 */
package com.solrarel.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.solrarel.ui.account.login.LoginActivity
import com.solrarel.ui.launcher.LauncherActivity
import com.solrarel.ui.message.MessageListActivity
import com.solrarel.UserSession
import app.log.info

class OpenActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent?.let { handleIntent(it) }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let { handleIntent(it) }
    }

    private fun handleIntent(intent: Intent) {
        // With no extras nothing is logged or routed, and the activity is left open.
        val ext = intent.extras ?: return
        for (key in ext.keySet()) {
            info("key:$key,value:${ext.get(key)}", OpenActivity::class.java.simpleName)
        }
        // A missing "page" key or any value other than "message" takes the else branch, so the
        // activity just finishes.
        val jumpTo = ext.getString("page", "")
        val naviResult = when(jumpTo) {
            "message" -> navigateToMessages()
            else -> true
        }
        // The result is false only while a login result is awaited; finishing then would mean
        // onActivityResult never runs.
        if (naviResult) {
            finish()
        }
    }

    /**
     * 前往消息界面或者登陆
     */
    private fun navigateToMessages(): Boolean {
        return if (UserSession.isLogin()) {
            startActivity(Intent(this, MessageListActivity::class.java))
            true
        } else {
            startActivityForResult(Intent(this, LoginActivity::class.java), LOGIN_REQUEST_CODE)
            false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK, such as the user backing out, sends the user to the
        // launcher.
        if (requestCode == LOGIN_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                startActivity(Intent(this, MessageListActivity::class.java))
            } else {
                startActivity(Intent(this, LauncherActivity::class.java))
            }
            finish()
        }
    }

    companion object {
        const val LOGIN_REQUEST_CODE = 1000
    }

}
