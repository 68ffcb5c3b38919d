/*
 * Drives the login screen, which has two modes: phone plus password, or phone plus SMS code. The
 * loginType field and the switch methods keep the mode and the visible input groups in step. login
 * asks for a token, saves it, loads the profile and syncs the course type, then finishes with
 * RESULT_OK. sendCode and startCountdown share the countdown field, which blocks new code requests
 * while it is above zero.
 */
package com.solrarel.ui.account.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.solrarel.AppNetwork
import com.solrarel.UserSession
import app.api.data
import app.api.dataOrNull
import app.message.MessageRepository
import app.api2.ApiServiceImpl
import app.network.user.UserApi
import app.download.db2.DownloadDb
import app.intent.startForResult
import app.common.onClickDone
import app.state.UiEvents
import com.solrarel.R
import com.solrarel.ui.BaseActivity
import com.solrarel.ui.account.password.forget.ForgetPasswordActivity
import com.solrarel.ui.account.register.RegisterActivity
import com.solrarel.ui.main.MainTitleBarView
import com.umeng.message.PushAgent
import kotlinx.android.synthetic.main.account_login_activity.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LoginActivity : BaseActivity() {

    /**
     * Holds one of the LoginType constants and decides which input pair login reads. Change it
     * only through the two switch methods so the visible groups match.
     */
    private var loginType = LoginType.PASSWORD_LOGIN

    /**
     * Seconds left before another SMS code may be requested; 0 means a request is allowed.
     */
    private var countdown = 0

    private fun switchToPasswordLogin() {
        loginType = LoginType.PASSWORD_LOGIN
        g_code.visibility = View.GONE
        g_password.visibility = View.VISIBLE
        btn_forgetPassword.visibility = View.VISIBLE
        btn_switchType.setText(R.string.account_login_quick_login)
    }

    private fun switchToCodeLogin() {
        loginType = LoginType.CODE_LOGIN
        g_code.visibility = View.VISIBLE
        g_password.visibility = View.GONE
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        btn_forgetPassword.visibility = View.INVISIBLE
        btn_switchType.setText(R.string.account_login_comment_login)
    }

    private fun login() = loadingDialog.launch(this) {
        val phone = et_phone.text.toString().trim()
        val token = when (loginType) {
            LoginType.PASSWORD_LOGIN -> commonLogin(phone, et_password.text.toString().trim())
            LoginType.CODE_LOGIN -> quickLogin(phone, et_code.text.toString().trim())
            else -> ""
        }
        // A blank field gives an empty token, so nothing is saved and no error is shown.
        if (token.isEmpty()) return@launch
        // The token is saved before the profile requests run. If anything below throws, the
        // session is cleared and the exception is rethrown, so no half-finished login stays
        // stored.
        UserSession.saveToken(token)
        try {
            val userInfo = data(UserApi.getUserInfo())
            UserSession.savePhone(userInfo.phone)
            UserSession.saveUserId(userInfo.id)
            DownloadDb.migrate()
            val umengToken = PushAgent.getInstance(this@LoginActivity).registrationId
            // The push registration upload and the course type fetch use dataOrNull and do not
            // stop the login; the upload's result is discarded.
            dataOrNull(UserApi.uploadUmengToken(umengToken))
            val courseType = dataOrNull(UserApi.getCourseTypes())
            // A missing course type counts as 0. With 0, the server gets the locally stored type
            // id. Otherwise the local state takes the server's id; for example, server id 3 with
            // list entry 3 named "Math" sets id 3 and name "Math", or "" if no entry matches.
            val courseTypeId = courseType?.courseTypeId ?: 0
            if (courseTypeId == 0) {
                dataOrNull(UserApi.updateCourseType(AppNetwork.getTypeId()))
            } else {
                val courseTypeList = data(ApiServiceImpl.getCourseTypeList())
                AppNetwork.setTypeId(courseTypeId)
                val courseName = courseTypeList.firstOrNull { it.id == courseTypeId }?.name
                AppNetwork.setTypeName(courseName ?: "")
                MainTitleBarView.courseTypeChanges.postValue(courseTypeId)
            }
            MessageRepository.updateCount()
        } catch (e: Exception) {
            UserSession.clear()
            throw e
        }
        UiEvents.postTrue()
        // open's callback turns this result into true.
        setResult(RESULT_OK)
        finish()
    }

    /**
     * Makes no request and returns "" if either value is blank.
     */
    suspend fun commonLogin(phone: String, password: String): String {
        return if (phone.isNotEmpty() && password.isNotEmpty()) {
            data(UserApi.login(phone, password))
        } else {
            ""
        }
    }

    suspend fun quickLogin(phone: String, code: String): String {
        return if (phone.isNotEmpty() && code.isNotEmpty()) {
            data(UserApi.quickLogin(phone, code))
        } else {
            ""
        }
    }

    private fun sendCode() = loadingDialog.launch(this) {
        // A running countdown blocks a new request.
        if (countdown != 0) {
            return@launch
        }
        val phone = et_phone.text.toString().trim()
        if (phone.isEmpty()) {
            return@launch
        }
        dataOrNull(UserApi.sendQuickLoginSmsCode(phone))
        // The countdown starts after the request whether or not dataOrNull returned a value.
        countdown = 60
        startCountdown()
    }

    /**
     * Waits one second, then lowers the count and updates the label on each pass. Starting at 60,
     * the label shows 59 after the first second. After 60 seconds it reads the plain send text
     * again, and the loop ends with countdown at 0.
     */
    private fun startCountdown() = launch {
        if (countdown == 0) {
            return@launch
        }
        delay(1000)
        while (true) {
            countdown--
            if (countdown == 0) {
                btn_sendCode.setText(R.string.account_send_code)
            } else {
                btn_sendCode.text = getString(R.string.account_send_code_1, countdown)
            }
            if (countdown == 0) {
                break
            }
            delay(1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_login_activity)
        btn_switchType.setOnClickListener {
            if (loginType == LoginType.PASSWORD_LOGIN) {
                switchToCodeLogin()
            } else if (loginType == LoginType.CODE_LOGIN) {
                switchToPasswordLogin()
            }
        }
        btn_login.setOnClickListener {
            login()
        }
        btn_sendCode.setOnClickListener {
            sendCode()
        }
        btn_register.setOnClickListener {
            // On success the returned credentials are entered in password mode and login starts
            // right away.
            RegisterActivity.open(this) { phone, password ->
                switchToPasswordLogin()
                et_phone.setText(phone)
                et_password.setText(password)
                login()
            }
        }
        btn_forgetPassword.setOnClickListener {
            ForgetPasswordActivity.open(this) { phone, password ->
                switchToPasswordLogin()
                et_phone.setText(phone)
                et_password.setText(password)
                login()
            }
        }
        et_password.onClickDone {
            login()
        }
        et_code.onClickDone {
            login()
        }
        // The screen always opens in password mode.
        switchToPasswordLogin()
    }

    companion object {

        fun start(context: Context) {
            context.startActivity(Intent(context, LoginActivity::class.java))
        }

        /**
         * The callback gets true only when login reached setResult(RESULT_OK).
         */
        fun open(fragmentActivity: FragmentActivity, callback: (Boolean) -> Unit) {
            fragmentActivity.startForResult(Intent(fragmentActivity, LoginActivity::class.java)) {
                callback(it.resultCode == RESULT_OK)
            }
        }
    }

    /**
     * Plain Int constants; login's else branch maps any other value to an empty token.
     */
    object LoginType {
        const val PASSWORD_LOGIN = 1

        const val CODE_LOGIN = 2

    }
}
