/*
 * Rebuilds each outgoing request by body type, adding the session token only when it is non-empty,
 * then applies the global headers and calls chain.proceed once. The response body is then fully
 * buffered, tested with isPlaintext and decoded from a clone, so the Response returned is the same
 * object with its body still unread.
 */
package app.http

import app.api.BaseData
import com.solrarel.UserSession
import app.util.GsonHelper
import com.google.gson.reflect.TypeToken
import com.solrarel.App
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.Response
import okio.Buffer
import java.io.EOFException
import java.nio.charset.Charset

/**
 * 统一入口的请求拦截器：
 * 1. 把登录会话携带的 token 统一注入到**URL 查询参数**或**FormBody 字段中**
 *    （Multipart 请求也一并处理）。
 * 2. 按 [ApiClients] 给出的全局 User-Agent/Accept-Language 覆盖每一个请求。
 * 3. 响应回来后按 [BaseData] 结构解析，需要处理时把消息交给 [App]。
 */
class ApiInterceptor : Interceptor {

    companion object {
        private val UTF8 = Charset.forName("UTF-8")
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val body = request.body()
        val rebuilt: Request.Builder

        when (body) {
            is FormBody -> {
                // 把原有字段重新写回 Builder，再追加 token。
                val builder = FormBody.Builder()
                for (i in 0 until body.size()) {
                    builder.add(body.name(i), body.value(i))
                }
                val token = UserSession.getToken()
                if (token.isNotEmpty()) {
                    builder.add("token", token)
                }
                rebuilt = request.newBuilder().post(builder.build())
            }
            is MultipartBody -> {
                // A new builder brings its own boundary; setType keeps the original multipart
                // subtype, and each existing part is copied as is.
                val builder = MultipartBody.Builder().setType(body.type())
                for (part in body.parts()) {
                    builder.addPart(part)
                }
                val token = UserSession.getToken()
                if (token.isNotEmpty()) {
                    builder.addFormDataPart("token", token)
                }
                rebuilt = request.newBuilder().post(builder.build())
            }
            else -> {
                // Covers requests with no body or a body of another type: the method and body stay
                // unchanged and the token travels as a query parameter, which addQueryParameter
                // appends rather than replacing an existing one.
                val urlBuilder = request.url().newBuilder()
                val token = UserSession.getToken()
                if (token.isNotEmpty()) {
                    urlBuilder.addQueryParameter("token", token)
                }
                rebuilt = request.newBuilder().url(urlBuilder.build())
            }
        }

        // The global User-Agent and Accept-Language replace any values the caller set.
        val response = chain.proceed(
            rebuilt
                .removeHeader("User-Agent")
                .header("User-Agent", ApiClients.userAgent)
                .removeHeader("Accept-Language")
                .header("Accept-Language", ApiClients.acceptLanguage)
                .build()
        )

        val responseBody = response.body()
        val mediaType = responseBody?.contentType()
        val source = responseBody?.source()
        // Asks the source to buffer the whole body; reading from a clone of that buffer leaves the
        // original bytes for whoever consumes the response.
        source?.request(Long.MAX_VALUE)
        var text = ""
        val buffer = source?.buffer
        if (buffer != null && isPlaintext(buffer)) {
            text = buffer.clone().readString(mediaType?.charset() ?: UTF8)
        }

        // Parse failures are only logged, so a non-JSON reply never stops the response from being
        // returned.
        try {
            val data: BaseData<*>? = GsonHelper.fromJson(text, object : TypeToken<BaseData<*>>() {}.type)
            if (data != null && data.isLoginExpired) {
                App.showMessage(data.msg)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return response
    }

    /**
     * 只把「前 64 字节里最多 16 个码点都不是控制字符（空白除外）」的内容识别为文本。
     */
    @Throws(EOFException::class)
    private fun isPlaintext(buffer: Buffer): Boolean {
        val prefix = Buffer()
        // Example: a 10-byte body copies all 10 bytes, while anything larger copies 64, and at
        // most 16 code points of that copy are tested.
        val byteCount = if (buffer.size < 64) buffer.size else 64L
        buffer.copyTo(prefix, 0L, byteCount)
        for (i in 0 until 16) {
            if (prefix.exhausted()) break
            val codePoint = prefix.readUtf8CodePoint()
            if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                return false
            }
        }
        return true
    }
}
