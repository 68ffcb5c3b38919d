/*
 * Lets a user reset a forgotten password by entering a phone number, requesting an SMS code, and
 * submitting the code with two password entries. The countdown field links the send button to its
 * timer: sendCode sets it once the request returns, and startCountdown lowers it each second while
 * updating the button label. A successful reset finishes the screen with the phone and password as
 * result extras. open starts the screen for a result and passes those extras to a callback.
 */
package com.solrarel.ui.account.password.forget

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import app.intent.startForResult
import app.network.user.UserApi
import app.api.dataOrNull
import app.common.onClickDone
import com.solrarel.R
import com.solrarel.ui.BaseActivity
import kotlinx.android.synthetic.main.account_forget_password_activity.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * [忘记密码]
 */
class ForgetPasswordActivity : BaseActivity() {

    /**
     * Seconds left before another code may be requested; zero means the send button is usable
     * again.
     */
    private var countdown = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_forget_password_activity)

        // 提交表单
        btn_register.setOnClickListener { submitForm() }
        // 发送验证码
        btn_sendCode.setOnClickListener { sendCode() }
        // 监听键盘回车事件
        onClickDone(et_password2) { submitForm() }
    }

    /**
     * 完成
     */
    private fun finishWithResult(phone: String, password: String) {
        val intent = Intent()
        intent.putExtra(EXTRA_PHONE, phone)
        intent.putExtra(EXTRA_PASSWORD, password)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * 验证码
     */
    private fun sendCode() = loadingDialog.launch(this) {
        // A tap during a running countdown does nothing, and an empty phone field sends no
        // request.
        if (countdown != 0) return@launch
        val phone = et_phone.text.toString().trim()
        if (phone.isEmpty()) return@launch
        UserApi.sendForgetPasswordSmsCode(phone).dataOrNull()
        // Set only after the request succeeds, because dataOrNull throws on failure and leaves
        // the button usable.
        countdown = 60
        startCountdown()
    }

    /**
     * 倒计时
     */
    private fun startCountdown() = launch {
        if (countdown == 0)
            return@launch
        // The first second passes before the first decrement, so the label shows 59, 58 and so on,
        // and after 60 seconds it returns to the plain text with countdown at zero.
        delay(1000)
        while (true) {
            countdown--
            if (countdown == 0)
                btn_sendCode.setText(R.string.account_send_code)
            else
                btn_sendCode.text = getString(R.string.account_send_code_1, countdown)
            if (countdown == 0)
                break
            delay(1000)
        }
    }

    /**
     * 提交表单
     */
    private fun submitForm() {
        val phone = et_phone.text.toString().trim()
        val password1 = et_password1.text.toString().trim()
        val password2 = et_password2.text.toString().trim()
        val code = et_code.text.toString().trim()
        submit(phone, password1, password2, code)
    }

    /**
     * 重置密码
     */
    private fun submit(phone: String, password1: String, password2: String, code: String) = loadingDialog.launch(this) {
        // Any field that is empty after trimming ends the call with no message and no request. The
        // two passwords are not compared here; both go to the server.
        if (phone.isEmpty()
            || password1.isEmpty()
            || password2.isEmpty()
            || code.isEmpty())
            return@launch
        UserApi.forgetPassword(phone, password1, password2, code).dataOrNull()
        // Reached only after forgetPassword's dataOrNull returns. The trimmed first password is
        // what the caller receives.
        finishWithResult(phone, password1)
    }

    companion object {
        /** 成功时返回手机号码和密码 */
        fun open(fragmentActivity: FragmentActivity, callback: (phone: String, password: String) -> Unit) {
            val intent = Intent(fragmentActivity, ForgetPasswordActivity::class.java)
            fragmentActivity.startForResult(intent) {
                if (it.resultCode == Activity.RESULT_OK) { // 把手机号码和密码返回给调用方
                    // A missing extra becomes an empty string, so the callback still runs on
                    // RESULT_OK.
                    val phone = it.data?.getStringExtra(EXTRA_PHONE) ?: ""
                    val password = it.data?.getStringExtra(EXTRA_PASSWORD) ?: ""
                    callback.invoke(phone, password)
                }
            }
        }

        /**
         * Keys shared by finishWithResult and open, so they must stay identical on both sides.
         */
        private const val EXTRA_PHONE = "intent_phone"
        private const val EXTRA_PASSWORD = "intent_password"
    }
}
