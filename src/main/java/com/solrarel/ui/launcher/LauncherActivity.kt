/*
 * Routes the first screen: a stored consent flag skips the protocol dialog, a stored course type
 * id skips choosing a subject, and this screen finishes itself whether it opens the main screen or
 * is declined.
 */
package com.solrarel.ui.launcher

import android.content.Context
import android.os.Bundle
import com.solrarel.AppNetwork
import com.solrarel.ui.BaseActivity
import com.solrarel.ui.main.MainActivity
import e.j.q.protocol.ProtocolDialog

/**
 * 启动页：首次启动先同意协议，再选择科目，然后进入首页；之后的启动直接进入首页。
 */
class LauncherActivity : BaseActivity() {

    private val prefs by lazy { getSharedPreferences("launcher", Context.MODE_PRIVATE) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (prefs.getBoolean(KEY_AGREED, false)) {
            selectSubject()
        } else {
            // Denying (or cancelling) the consent closes the app.
            ProtocolDialog(this, {
                // Saved before moving on, so later launches skip the dialog even if choosing the
                // subject is then cancelled.
                prefs.edit().putBoolean(KEY_AGREED, true).apply()
                selectSubject()
            }, {
                finish()
            }).show()
        }
    }

    private fun selectSubject() {
        // Zero is the stored default, meaning no course type has been chosen yet.
        if (AppNetwork.getTypeId() != 0) {
            openMain()
        } else {
            SetSubjectActivity.open(this) { ok -> if (ok) openMain() else finish() }
        }
    }

    private fun openMain() {
        MainActivity.start(this)
        finish()
    }

    companion object {
        private const val KEY_AGREED = "agreed"
    }
}
