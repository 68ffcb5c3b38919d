/*
 * Collects the current password and two entries of a new one, checks them, and sends a password
 * change through UserApi. Both the button tap and the done action on the second new-password field
 * call the no-argument submit. That submit reads and trims the three fields, then passes them to
 * the three-argument submit, which runs inside loadingDialog.launch.
 */
package com.solrarel.ui.account.password.modify

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import com.solrarel.R
import app.network.user.UserApi
import app.api.dataOrNull
import app.common.onClickDone
import com.solrarel.ui.BaseActivity
import app.toast.showToast

class ModifyPasswordActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_modify_password_activity)

        findViewById<TextView>(R.id.btn_register).setOnClickListener {
            submit()
        }

        onClickDone(findViewById(R.id.et_password2)) {
            submit()
        }
    }

    private fun submit() {
        val oldPassword = findViewById<EditText>(R.id.et_oldPassword).text.toString().trim()
        val password1 = findViewById<EditText>(R.id.et_password1).text.toString().trim()
        val password2 = findViewById<EditText>(R.id.et_password2).text.toString().trim()
        submit(oldPassword, password1, password2)
    }

    /**
     * If any field is empty, the block ends with no message; the two new passwords are compared
     * only after all three fields are non-empty.
     */
    private fun submit(oldPassword: String, password1: String, password2: String) = loadingDialog.launch(this) {
        if (oldPassword.isEmpty() || password1.isEmpty() || password2.isEmpty()) {
            return@launch
        }
        if (password1 != password2) {
            showToast("输入的2次密码不一致")
            return@launch
        }
        // password2 is sent as the new password, and at this point it equals password1.
        UserApi.instance.modifyPassword(oldPassword, password2).dataOrNull()
        showToast("修改成功")
        finish()
    }
}
