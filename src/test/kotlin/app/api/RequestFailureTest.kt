/*
 * Checks, against the stub server, that RequestLauncher hands request failures to onFailure as
 * messages: an expired login, a wrong password, and an unreachable server after the stub stops. A
 * second test checks that CookieStore keeps only cookies with an expiry for the next start.
 */
package app.api

import app.api2.ApiServiceImpl
import app.http.CookieStore
import app.network.user.UserApi
import com.solrarel.startStubServer
import com.solrarel.waitUntil
import kotlinx.coroutines.MainScope
import okhttp3.Cookie
import okhttp3.HttpUrl
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RequestFailureTest {

    /**
     * Runs block through RequestLauncher, waits for onFinally and returns the failure message, or
     * null when the block succeeded.
     */
    private fun failureOf(block: suspend () -> Unit): String? {
        var message: String? = null
        var done = false
        RequestLauncher.launch(MainScope(), block, onFinally = { done = true }, onFailure = { message = it })
        waitUntil { done }
        return message
    }

    @Test
    fun failuresReachTheCallerAsMessages() {
        val server = startStubServer()
        // An expired login is both shown by the interceptor and handed to the caller.
        assertEquals("登录已过期，请重新登录", failureOf { UserApi.getUserInfo().data() })
        assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast())
        assertEquals("手机号或密码错误", failureOf { UserApi.login("13800000000", "wrong").data() })
        server.stop()
        assertEquals("网络连接失败，请稍后重试", failureOf { ApiServiceImpl.getCourseTypeList().data() })
    }

    @Test
    fun aSessionCookieIsNotKeptForTheNextStart() {
        val url = HttpUrl.get("http://user.api.example/")
        val cookies = listOf("sid=1", "keep=2; Max-Age=3600").map { Cookie.parse(url, it)!! }
        // A second CookieStore reads what the first saved, as a new start would; sid has no
        // Max-Age, so it is a session cookie and is not loaded.
        CookieStore(RuntimeEnvironment.getApplication()).saveFromResponse(url, cookies)
        assertEquals(listOf("keep"), CookieStore(RuntimeEnvironment.getApplication()).loadForRequest(url).map { it.name() })
    }
}
