/*
 * Registers a user by phone number, password and SMS code, then hands the phone and password back
 * to the caller as the activity result. onCreate wires the send-code and register buttons, and the
 * agreement text gets two tappable spans. Sending a code sets `countdown`, which blocks further
 * sends until `startCountdown` counts it back to zero. `open` starts the screen for a result and
 * passes the returned extras to a callback.
 */
package com.solrarel.ui.account.register

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.fragment.app.FragmentActivity
import app.common.Constants
import app.api.dataOrNull
import app.network.user.UserApi
import app.intent.startForResult
import app.common.onClickDone
import com.solrarel.R
import com.solrarel.ui.BaseActivity
import com.solrarel.ui.web.WebViewActivity
import kotlinx.android.synthetic.main.account_register_activity.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 注册页面
 */
class RegisterActivity : BaseActivity() {

    /**
     * Seconds left before another code may be sent; zero means idle, which `sendCode` requires.
     */
    private var countdown: Int = 0
    private fun setLink(
        string: SpannableString,
        s: String,
        s1: String,
        action: () -> Unit
    ): SpannableString {
        // Both spans cover [i, end) of `string`, so `s` must be the text `string` wraps and must
        // contain `s1`.
        val i = s.indexOf(s1)
        val end = i + s1.length
        string.setSpan(
            ForegroundColorSpan(0xFF23C68B.toInt()),
            i,
            end,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        // Taps reach this span only because onCreate sets LinkMovementMethod on the TextView.
        string.setSpan(object : ClickableSpan() {
            override fun onClick(v: View) {
                action()
            }
        }, i, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        return string
    }

    private fun getProtocol(): SpannableString {
        val s =
            "注册代表你已阅读并同意《示例平台用户协议》和《示例平台隐私声明》"
        val spannableString = SpannableString(s)
        setLink(spannableString, s, "《示例平台用户协议》") { WebViewActivity.start(this, Constants.protocolUrl) }
        setLink(spannableString, s, "《示例平台隐私声明》") { WebViewActivity.start(this, "file:///android_asset/protocol.html") }
        return spannableString
    }

    private fun submitForm() {
        val phone = et_phone.text.toString().trim()
        val password = et_password.text.toString().trim()
        val code = et_code.text.toString().trim()
        register(phone, password, code)
    }

    private fun sendCode() = loadingDialog.launch(this) {
        // Ignores presses while a countdown runs, so the button cannot send a second SMS early.
        if (countdown != 0) return@launch
        val phone = et_phone.text.toString().trim()
        if (phone.isEmpty()) return@launch
        UserApi.instance.sendRegisterSmsCode(phone).dataOrNull()
        // Example: 60 makes the button read 59 after one second and restore its label after sixty
        // seconds.
        countdown = 60
        startCountdown()
    }

    private fun startCountdown() = launch {
        // Each pass waits one second before decrementing, so the first change shows 59, not 60.
        if (countdown == 0) return@launch
        delay(1000L)
        do {
            countdown--
            if (countdown == 0) {
                btn_sendCode.setText(R.string.account_send_code)
            } else {
                btn_sendCode.text = getString(R.string.account_send_code_1, countdown)
            }
            // Exits once zero is reached and the label is restored, which lets `sendCode` proceed
            // again.
            if (countdown == 0) return@launch
            delay(1000L)
        } while (true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_register_activity)
        btn_sendCode.setOnClickListener { sendCode() }
        btn_register.setOnClickListener { submitForm() }
        et_password.onClickDone { submitForm() }
        tv_agreement.text = getProtocol()
        tv_agreement.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun register(phone: String, password: String, code: String) = loadingDialog.launch(this) {
        // Only phone and password are required here; an empty code still goes to the API.
        if (phone.isEmpty() || password.isEmpty()) return@launch
        UserApi.instance.register(phone, password, password, code).dataOrNull()
        registerSuccess(phone, password)
    }

    /**
     * Puts the credentials in the result so the caller can use them after this screen finishes.
     */
    private fun registerSuccess(phone: String, password: String) {
        val intent = Intent()
        intent.putExtra(EXTRA_PHONE, phone)
        intent.putExtra(EXTRA_PASSWORD, password)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    companion object {

        const val EXTRA_PHONE = "intent_phone"

        const val EXTRA_PASSWORD = "intent_password"

        fun open(
            fragmentActivity: FragmentActivity,
            callback: (phone: String, password: String) -> Unit
        ) {
            fragmentActivity.startForResult(
                Intent(fragmentActivity, RegisterActivity::class.java)
            ) {
                // The callback runs only on RESULT_OK; absent extras become empty strings.
                if (it.resultCode == Activity.RESULT_OK) {
                    val phone = it.data?.getStringExtra(EXTRA_PHONE) ?: ""
                    val password = it.data?.getStringExtra(EXTRA_PASSWORD) ?: ""
                    callback(phone, password)
                }
            }
        }
    }
}
