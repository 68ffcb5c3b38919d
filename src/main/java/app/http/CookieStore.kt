/*
 * Persists OkHttp cookies in a private SharedPreferences file, one JSON-encoded entry per cookie.
 * saveFromResponse encodes each cookie with encodeCookie, and loadForRequest decodes every entry
 * with decodeCookie and filters it. The constructor first purges non-persistent entries left from
 * an earlier process, so the prefs file is the only state these methods share.
 */
package app.http

import android.content.Context
import android.content.SharedPreferences
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import org.json.JSONObject

class CookieStore(context: Context) : CookieJar {

    private val cookieFileName = "okHttp_cookie_file"
    private val prefs = context.getSharedPreferences(cookieFileName, Context.MODE_PRIVATE)

    init {
        // Session cookies (no expiry) last only as long as the process that received them.
        for ((key, value) in prefs.all) {
            // Each stored value must be JSON with a persistent field; otherwise JSONObject or
            // getBoolean throws JSONException and construction fails.
            if (!JSONObject(value.toString()).getBoolean("persistent")) prefs.edit().remove(key).apply()
        }
    }

    /**
     * 持久化 Set-Cookie：
     * 每一条都独立落到一项 SharedPreferences，key 由「名称@域名」拼接而成，
     * Cookie 没有域名时用请求的 host；value 里把 Cookie 所有字段用 JSON 收起来。
     */
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val host = url.host()
        for (cookie in cookies) {
            val key = cookie.name() + "@" + cookie.domain().ifEmpty { host }
            val value = encodeCookie(cookie)
            prefs.edit().putString(key, value).apply()
        }
    }

    /**
     * 拉取持久化中的 Cookie 列表，只保留未过期且按域名、路径、secure 规则与请求 URL 匹配的那些。
     */
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        val cookies = mutableListOf<Cookie>()
        for ((_, value) in prefs.all.entries) {
            val cookie = decodeCookie(value.toString())
            // Expired entries are skipped but stay in prefs; matches applies the domain, path and
            // secure checks against the request URL.
            if (cookie.expiresAt() >= now && cookie.matches(url)) {
                cookies.add(cookie)
            }
        }
        return cookies
    }

    /** 以 JSON 写入 Cookie；保留 name/value/expiresAt/domain/path/secure/httpOnly/hostOnly/persistent。 */
    private fun encodeCookie(cookie: Cookie): String {
        val obj = JSONObject()
        obj.put("name", cookie.name())
        obj.put("value", cookie.value())
        obj.put("expiresAt", cookie.expiresAt())
        obj.put("domain", cookie.domain())
        obj.put("path", cookie.path())
        obj.put("secure", cookie.secure())
        obj.put("httpOnly", cookie.httpOnly())
        obj.put("hostOnly", cookie.hostOnly())
        obj.put("persistent", cookie.persistent())
        return obj.toString()
    }

    private fun decodeCookie(body: String): Cookie {
        val obj = JSONObject(body)
        val name = obj.getString("name")
        val value = obj.getString("value")
        val expiresAt = obj.getLong("expiresAt")
        val domain = obj.getString("domain")
        val path = obj.getString("path")
        val secure = obj.getBoolean("secure")
        val httpOnly = obj.getBoolean("httpOnly")
        val hostOnly = obj.getBoolean("hostOnly")
        obj.getBoolean("persistent")
        val builder = Cookie.Builder()
            .name(name)
            .value(value)
            .expiresAt(expiresAt)
            .path(path)
        // hostOnly restores exact-host matching; otherwise the cookie also matches subdomains of
        // domain.
        if (hostOnly) builder.hostOnlyDomain(domain) else builder.domain(domain)
        if (secure) builder.secure()
        if (httpOnly) builder.httpOnly()
        return builder.build()
    }
}
