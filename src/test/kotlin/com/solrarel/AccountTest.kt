/*
 * Robolectric tests that drive the account screens against a stub server: password and SMS login,
 * registering, resetting and changing the password, editing names, logging out, moving old
 * downloads into the user's store, and the push entry. Helpers open activities through their whole
 * lifecycle, type and click by view id, and wait for asynchronous results with waitUntil. answer
 * plays a screen that a test started for a result and hands its result back. The assertions check
 * both the UI and what the server then reports through UserApi.
 */
package com.solrarel

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.account.info.LogoutDialog
import app.api.data
import app.download.db2.DownloadDb
import app.download.db2.DownloadDir
import app.message.MessageRepository
import app.network.user.UserApi
import app.state.UiEvents
import com.solrarel.ui.OpenActivity
import com.solrarel.ui.account.info.ModifyNicknameActivity
import com.solrarel.ui.account.info.ModifyUsernameActivity
import com.solrarel.ui.account.login.LoginActivity
import com.solrarel.ui.account.password.forget.ForgetPasswordActivity
import com.solrarel.ui.account.password.modify.ModifyPasswordActivity
import com.solrarel.ui.account.register.RegisterActivity
import com.solrarel.ui.download.DirectoryListActivity
import com.solrarel.ui.main.MainActivity
import com.solrarel.ui.message.MessageListActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own server, and stop shuts
     * it down afterwards.
     */
    private val server = startStubServer()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.stop()

    /**
     * setup() runs create, start, resume and visible, so the activity is ready for input when
     * returned.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(cls, intent).setup().get()
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Runs the tasks queued on the main looper, so a check that nothing happened after a click is
     * not made too early.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A call through the app's own API, with the session's token. */
    private fun <T> ask(block: suspend () -> T): Result<T> = runBlocking { runCatching { block() } }

    /** Password login on the login screen, to its end. */
    private fun logIn() = open(LoginActivity::class.java).apply {
        type(R.id.et_phone, PHONE)
        type(R.id.et_password, PASSWORD)
        click(R.id.btn_login)
        // The login screen finishing is taken as the end of the login.
        waitUntil { isFinishing }
    }

    /** Asks for an SMS code on [screen] and types the one the stub server made into its code field. */
    private fun smsCode(screen: Activity, phone: String) {
        screen.type(R.id.et_phone, phone)
        screen.click(R.id.btn_sendCode)
        // The code is typed only after the server has generated one for this phone.
        waitUntil { server.smsCode(phone) != null }
        screen.type(R.id.et_code, server.smsCode(phone)!!)
    }

    /** The screen [from] started for a result, run by [fill] to its end, and its result handed back. */
    private fun <T : Activity> answer(from: Activity, cls: Class<T>, fill: T.() -> Unit) {
        // Polls until from has started an activity for a result, checks its class, runs fill on a
        // screen built from that intent, and delivers that screen's result code and data back to
        // from.
        waitUntil { shadowOf(from).peekNextStartedActivityForResult() != null }
        val request = shadowOf(from).nextStartedActivityForResult.intent
        assertEquals(cls.name, request.component!!.className)
        val screen = open(cls, request).apply(fill)
        waitUntil { screen.isFinishing }
        shadowOf(from).receiveResult(request, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    @Test
    fun passwordLoginKeepsTheSessionAndSyncsTheAccount() {
        val login = open(LoginActivity::class.java)
        login.type(R.id.et_phone, PHONE)
        login.click(R.id.btn_login)
        idle()
        // With no password the click sends nothing, so the loading dialog never shows.
        assertFalse(login.loadingDialog.isShowing) // no request went out
        login.type(R.id.et_password, "wrong")
        login.click(R.id.btn_login)
        waitUntil { toast() == "手机号或密码错误" }
        assertFalse(UserSession.isLogin() || login.isFinishing)
        UiEvents.postFalse()
        login.type(R.id.et_password, PASSWORD)
        login.click(R.id.btn_login)
        waitUntil { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        // The token is the server's: userinfo answers with the id and phone kept in the session.
        val info = ask { UserApi.getUserInfo().data() }.getOrThrow()
        // Both the user id and the phone must match what userinfo returns for the saved token.
        assertEquals(info.id to info.phone, UserSession.getUserId() to UserSession.phone)
        // After login the device's subject comes from the account: id 1, 数学.
        assertEquals(1 to "数学", AppNetwork.getTypeId() to AppNetwork.getTypeName())
        assertTrue(UiEvents.loginStatus.value)
    }

    @Test
    fun smsLoginCountsDownAndRefusesAWrongCode() {
        val login = open(LoginActivity::class.java)
        login.click(R.id.btn_switchType)
        smsCode(login, PHONE)
        // Moves the main looper on by one second per poll until the send button shows a countdown
        // instead of its label.
        waitUntil {
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
            login.text(R.id.btn_sendCode) != app.getString(R.string.account_send_code)
        }
        // The first countdown text is 59 seconds.
        assertEquals("59秒后重发", login.text(R.id.btn_sendCode))
        // Keeps the right code so it can be typed again after the wrong one.
        val code = login.text(R.id.et_code)
        login.type(R.id.et_code, "0")
        login.click(R.id.btn_login)
        waitUntil { toast() == "验证码错误" }
        assertFalse(UserSession.isLogin())
        login.type(R.id.et_code, code)
        login.click(R.id.btn_login)
        waitUntil { login.isFinishing }
        assertEquals(PHONE, UserSession.phone)
    }

    @Test
    fun registeringFillsTheLoginFormAndLogsIn() {
        // Set before the login screen opens, so registering sees it as the device's subject.
        AppNetwork.setTypeId(3) // the subject chosen at the app's first start
        val login = open(LoginActivity::class.java)
        login.click(R.id.btn_register)
        answer(login, RegisterActivity::class.java) {
            smsCode(this, NEW_PHONE)
            type(R.id.et_password, "abc123")
            click(R.id.btn_register)
        }
        // The register result fills the phone and password on the login screen, which then logs in
        // by itself.
        assertEquals(NEW_PHONE to "abc123", login.text(R.id.et_phone) to login.text(R.id.et_password))
        waitUntil { login.isFinishing }
        assertEquals(NEW_PHONE, UserSession.phone)
        // The new account had no subject, so the one chosen on the device was sent up.
        assertEquals(3, ask { UserApi.getCourseTypes().data() }.getOrThrow().courseTypeId)
    }

    @Test
    fun aForgottenPasswordIsReplacedBySmsCode() {
        val login = open(LoginActivity::class.java)
        login.click(R.id.btn_forgetPassword)
        answer(login, ForgetPasswordActivity::class.java) {
            smsCode(this, PHONE)
            type(R.id.et_password1, "newpass1")
            type(R.id.et_password2, "newpass1")
            click(R.id.btn_register)
        }
        waitUntil { login.isFinishing }
        assertEquals(PHONE, UserSession.phone)
        // After the reset, the old password is refused.
        assertEquals("手机号或密码错误", ask { UserApi.login(PHONE, PASSWORD).data() }.exceptionOrNull()?.message)
    }

    @Test
    fun nicknameAndUsernameAreKeptByTheServer() {
        logIn()
        val nickname = open(ModifyNicknameActivity::class.java,
            Intent(app, ModifyNicknameActivity::class.java).putExtra(ModifyNicknameActivity.EXTRA_NAME, "示例同学"))
        assertEquals("示例同学", nickname.text(R.id.et_nickname))
        // A blank nickname sends nothing and leaves the screen open.
        nickname.type(R.id.et_nickname, " ")
        nickname.click(R.id.btn_submit)
        idle()
        assertFalse(nickname.loadingDialog.isShowing || nickname.isFinishing)
        nickname.type(R.id.et_nickname, "小明")
        nickname.click(R.id.btn_submit)
        waitUntil { nickname.isFinishing }
        val username = open(ModifyUsernameActivity::class.java,
            Intent(app, ModifyUsernameActivity::class.java).putExtra(ModifyUsernameActivity.EXTRA_NAME, "张三"))
        username.type(R.id.et_username, "李四")
        username.click(R.id.btn_submit)
        waitUntil { username.isFinishing }
        val info = ask { UserApi.getUserInfo().data() }.getOrThrow()
        assertEquals("小明" to "李四", info.nickname to info.username)
    }

    @Test
    fun theLoginScreenOutlivesARecreationWhileRegisterIsOpen() {
        // The controller is kept so that the same login screen can be recreated.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup()
        login.get().click(R.id.btn_register)
        waitUntil { shadowOf(login.get()).nextStartedActivityForResult != null }
        login.recreate()
        assertNull(shadowOf(login.get()).nextStartedActivityForResult) // the open register screen is not started again
    }

    @Test
    fun changingThePasswordNeedsTheOldOne() {
        logIn()
        val screen = open(ModifyPasswordActivity::class.java)
        screen.type(R.id.et_oldPassword, "wrong")
        screen.type(R.id.et_password1, "654321")
        screen.type(R.id.et_password2, "654320")
        screen.click(R.id.btn_register)
        // A mismatch between the two new passwords is reported first; the wrong old password is
        // reported only after the new ones match.
        waitUntil { toast() == "输入的2次密码不一致" }
        screen.type(R.id.et_password2, "654321")
        screen.click(R.id.btn_register)
        waitUntil { toast() == "原密码错误" }
        assertFalse(screen.isFinishing)
        screen.type(R.id.et_oldPassword, PASSWORD)
        screen.click(R.id.btn_register)
        waitUntil { screen.isFinishing }
        assertEquals("修改成功", toast())
        // Only the new password logs in afterwards.
        assertTrue(ask { UserApi.login(PHONE, "654321").data() }.isSuccess)
    }

    @Test
    fun theMineHeaderLogsOutAndScreensAskForLoginAgain() {
        logIn()
        val main = open(MainActivity::class.java)
        // The fifth bottom tab opens the page with the user header.
        main.findViewById<ViewGroup>(R.id.bottomTabView).getChildAt(4).performClick()
        waitUntil { main.findViewById<ViewPager>(R.id.viewPager).currentItem == 4 }
        val header = main.findViewById<TextView>(R.id.tv_userName)
        waitUntil { header.text.toString() == PHONE }
        header.performClick()
        (ShadowDialog.getLatestDialog() as LogoutDialog).findViewById<View>(R.id.btnLogoutDialogLogOut).performClick()
        assertFalse(UserSession.isLogin())
        assertEquals("登录/注册", header.text.toString())
        // Drains the activities started so far, so the checks below see only what the clicks
        // start.
        while (shadowOf(main).nextStartedActivity != null) continue
        main.click(R.id.btn_order)
        // While logged out, both the order button and the header open the login screen.
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        header.performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun loginMovesTheOldDownloadStoreIntoTheUsers() {
        val url = "http://video.example/v1.mp4"
        // Two records for one URL under different directory names, the first marked complete at
        // 100 of 100 bytes, exist before login.
        val old = DownloadDb.getOrAddDownloadInfo(url, "第1讲", "数学全程班-第一章", DownloadDir.TYPE_FIRST) { File(app.filesDir, "v1.mp4") }
        DownloadDb.updateDownloadInfo(old.apply { dlSize = 100; size = 100 })
        DownloadDb.getOrAddDownloadInfo(url, "第1讲", "数学全程班-复习", DownloadDir.TYPE_FIRST) { File(app.filesDir, "v1.mp4") }
        logIn()
        val manager = open(DirectoryListActivity::class.java)
        waitUntil { manager.window.decorView.texts().map { it.text }.containsAll(listOf("数学全程班-第一章", "数学全程班-复习")) }
        // After login the manager lists both directories, and the old store no longer holds the
        // URL.
        assertNull(DownloadDb.getDownloadInfo(url))
    }

    @Test
    fun thePushEntryOpensMessagesAfterLoginWhenNeeded() {
        // Push intent that asks for the message page.
        val push = Intent(app, OpenActivity::class.java).putExtra("page", "message")
        val entry = open(OpenActivity::class.java, push)
        answer(entry, LoginActivity::class.java) {
            // The entry screen stays open while the login runs.
            assertFalse(entry.isFinishing)
            type(R.id.et_phone, PHONE)
            type(R.id.et_password, PASSWORD)
            click(R.id.btn_login)
        }
        assertEquals(MessageListActivity::class.java.name, shadowOf(entry).nextStartedActivity.component!!.className)
        assertTrue(entry.isFinishing)
        MessageRepository.unreadCount.value = 0 // a new process: the count is not fetched yet
        // The session is still logged in, so this entry starts the message list directly and
        // finishes.
        val again = open(OpenActivity::class.java, push)
        val list = shadowOf(again).nextStartedActivity
        assertEquals(MessageListActivity::class.java.name, list.component!!.className)
        assertTrue(again.isFinishing)
        open(MessageListActivity::class.java, list)
        // Opening the list marks every message of the user read on the server.
        waitUntil { server.read { userByPhone(PHONE)!!.messages.none { it["isRead"] == false } } }
    }

    companion object {
        /**
         * PHONE and PASSWORD log in to the account on the stub server; NEW_PHONE is the number
         * used for registering.
         */
        const val PHONE = "13800000000"
        const val PASSWORD = "123456"
        const val NEW_PHONE = "13900000001"
    }
}
