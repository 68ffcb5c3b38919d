/*
 * Logs OkHttp calls through info, with entries collected per call into a list and printed together
 * once the call finishes or fails. intercept hands every call to simple, which records the URL
 * with any form or multipart fields appended query-style. It then proceeds and reads a copy of the
 * buffered response text, so the caller still gets the full body. moreInfo builds a fuller trace
 * of the request and response: headers, bodies, timing and gzip sizes. printLog picks the tag:
 * either a shared tag with indented body lines, or a tag numbered from the companion's
 * synchronized counter.
 */
package app.http

import app.log.info
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.MultipartBody
import okhttp3.Response
import okio.Buffer
import okio.GzipSource
import java.io.EOFException
import java.io.IOException
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

class LogInterceptor : Interceptor {
    companion object {

        /**
         * Fallback charset whenever a media type declares none.
         */
        val utf8Charset: Charset = Charset.forName("UTF-8")

        // Sequence number appended to the log tag of each logged call
        private var sequence = 1

        private fun setSequence(value: Int) {
            sequence = value
        }

        /**
         * Locks the companion object, so concurrent calls get distinct ids; with sequence at 1
         * this returns 1 and leaves 2.
         */
        @Synchronized
        private fun nextId(): Int {
            val id = sequence
            sequence = id + 1
            return id
        }
    }

    /**
     * Emits one entry per value, so a header name sent twice yields two "name: value" lines.
     */
    private fun getHeaderLog(headers: Headers): ArrayList<String> {
        ArrayList<String>().also { list ->
            for (name in headers.names()) {
                for (s in headers.values(name)) {
                    list.add("$name: $s")
                }
            }
            return list
        }
    }

    private fun simple(chain: Interceptor.Chain): Response {
        ArrayList<String>().run {
            var res: Response? = null
            try {
                val request = chain.request()
                val url = request.url()
                val requestBody = request.body()
                // Other body types, and a missing body, contribute no parameters.
                val params = when (requestBody) {
                    is FormBody -> getParam(requestBody)
                    is MultipartBody -> getParam(requestBody)
                    else -> ""
                }
                add("${url}${if (params.isEmpty()) "" else "?"}$params")
                res = chain.proceed(request)
                with(res.body()) {
                    val mediaType = this?.contentType()
                    val source = this?.source()
                    // Pulls the whole response body into the source's buffer, and clone below
                    // reads a copy, leaving those bytes for whoever consumes the response.
                    source?.request(Long.MAX_VALUE)
                    val buf = source?.buffer()
                    // An empty or binary body yields "", which keeps the whole call out of the log
                    // through the check in finally.
                    val log = if (buf != null && isPlaintext(buf)) {
                        val charset = mediaType?.charset() ?: utf8Charset
                        buf.clone().readString(charset)
                    } else {
                        ""
                    }
                    add(log)
                    res
                }
            } catch (e: Exception) {
                // A null message is recorded as the text "null".
                add("${e.message}")
                throw e
            } finally {
                // Only logged when no entry is empty
                if (all { it.isNotEmpty() }) {
                    // The id is drawn only when something is printed, so the numbers shown stay
                    // consecutive.
                    printLog(this, nextId().toString())
                }
            }
            // Reached only after proceed returned, because exceptions are rethrown above.
            return res!!
        }
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        return simple(chain)
    }

    private fun printLog(list: List<String>, seq: String = "") {
        // Locking the instance keeps one call's lines from interleaving with another's through the
        // same interceptor.
        synchronized(this) {
            if (seq.isEmpty()) {
                list.forEach {
                    val tag = "HttpUtil"
                    // Arrow marker lines stay flush, and everything else is tabbed beneath them.
                    val value = if (!it.startsWith("<--") && !it.startsWith("-->")) {
                        "\t\t${it}"
                    } else it
                    info(value, tag)
                }
            } else {
                list.forEach {
                    info(it, "HttpUtil$seq")
                }
            }
        }
    }

    // Decompresses a gzip-encoded buffer into a new buffer, leaving the original untouched
    @Throws(IOException::class)
    private fun decompressGzip(buffer: Buffer): Buffer {
        val b = Buffer()
        val gzipSource = GzipSource(buffer.clone())
        gzipSource.use {
            b.writeAll(gzipSource)
        }
        return b
    }

    @Throws(IOException::class)
    private fun moreInfo(chain: Interceptor.Chain): Response {
        ArrayList<String>().let { list ->
            val request = chain.request()
            val method = request.method()
            list.add("--> $method ${request.url()}")
            val headers = request.headers()
            list.addAll(getHeaderLog(headers))
            val requestBody = request.body()
            if (requestBody != null) {
                // contentLength is -1 when unknown, so only a positive length is listed.
                val contentLength = requestBody.contentLength()
                val contentType = requestBody.contentType()
                if (contentType != null) {
                    list.add("Content-Type: $contentType")
                }
                if (contentLength > 0) {
                    list.add("Content-Length: $contentLength")
                }
                val b = Buffer()
                // Copies the request body into a local buffer, which readString may then consume
                // freely.
                requestBody.writeTo(b)
                // Only request headers are checked here; gzip and identity bodies are still
                // inspected.
                when (bodyHasUnknownEncoding(headers)) {
                    true -> list.add("--> END $method (encoded body omitted)")
                    else -> {
                        val charset = contentType?.charset() ?: utf8Charset
                        when (isPlaintext(b)) {
                            true -> {
                                val str = b.readString(charset)
                                if (str.isNotEmpty()) {
                                    list.add(str)
                                }
                                list.add("--> END $method (${contentLength}-byte body)")
                            }
                            else -> {
                                list.add("--> END $method (binary ${contentLength}-byte body omitted)")
                            }
                        }
                    }
                }
            } else {
                list.add("--> END (body is null)")
            }
            var response: Response? = null
            try {
                var tookMs: Long
                // The start time is captured as it, and tookMs is the elapsed wall time of proceed
                // in milliseconds.
                System.nanoTime().also {
                    response = chain.proceed(request)
                    tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - it)
                }
                response!!.also { res ->
                    list.add("<-- ${res.code()} ${res.message()} ${res.request().url()} (${tookMs}ms)")
                    val resHeaders = res.headers()
                    list.addAll(getHeaderLog(resHeaders))
                    with(res.body()) {
                        if (this != null) {
                            val contentType = this.contentType()
                            val contentLength = this.contentLength()
                            when (bodyHasUnknownEncoding(resHeaders)) {
                                true -> list.add("<-- END (encoded body omitted)")
                                else -> {
                                    val source = source()
                                    source.request(Long.MAX_VALUE)
                                    var buffer = source.buffer()
                                    // Holds the compressed size before buffer is swapped for the
                                    // inflated copy, or -1 when not gzip; 300 gzip bytes inflating
                                    // to 1200 produce "<-- END (1200-byte, 300-gzipped-byte
                                    // body)".
                                    val gzippedLength: Long = run {
                                        when (
                                            "gzip".equals(
                                                resHeaders.get("Content-Encoding"),
                                                ignoreCase = true
                                            )
                                        ) {
                                            true -> buffer.size.also {
                                                buffer = decompressGzip(buffer)
                                            }
                                            else -> -1
                                        }
                                    }
                                    when (isPlaintext(buffer)) {
                                        true -> {
                                            // Zero skips the text, while an unknown length of -1
                                            // still prints it.
                                            if (contentLength != 0L) {
                                                val charset = contentType?.charset()
                                                    ?: utf8Charset
                                                // Reads a clone, so the response's own buffer keeps
                                                // its bytes for the caller.
                                                list.add(buffer.clone().readString(charset))
                                            }
                                            if (gzippedLength != -1L) {
                                                list.add("<-- END (${buffer.size}-byte, $gzippedLength-gzipped-byte body)")
                                            } else {
                                                list.add("<-- END (${buffer.size}-byte body)")
                                            }
                                        }
                                        else -> {
                                            list.add("<-- END (binary ${buffer.size}-byte body omitted)")
                                        }
                                    }
                                }
                            }
                        } else {
                            list.add("<-- END (body is null)")
                        }
                        res
                    }
                }
            } catch (e: Exception) {
                // The entries gathered so far plus this line are printed by finally before the
                // exception propagates.
                list.add("<-- FAILED: $e")
                throw e
            } finally {
                // Calls without a sequence, so the indented single-tag format is used.
                printLog(list)
            }
            return response!!
        }
    }

    /**
     * True only for a Content-Encoding other than identity or gzip, such as "br"; a missing header
     * gives false.
     */
    private fun bodyHasUnknownEncoding(headers: Headers): Boolean {
        return headers["Content-Encoding"]?.let {
            !it.equals("identity", ignoreCase = true) &&
                    !it.equals("gzip", ignoreCase = true)
        } ?: false
    }

    // Treats the buffer as text if its first 16 code points contain no control characters
    @Throws(EOFException::class)
    private fun isPlaintext(buffer: Buffer): Boolean {
        val prefix = Buffer()
        // 64 bytes covers 16 code points of up to four UTF-8 bytes each.
        val byteCount = if (buffer.size < 64) buffer.size else 64L
        // Copies without consuming the source buffer.
        buffer.copyTo(prefix, 0, byteCount)
        repeat(16) {
            if (prefix.exhausted()) {
                return true
            }
            val codePoint = prefix.readUtf8CodePoint()
            // Whitespace controls such as tab, CR and LF still count as text.
            if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                return false
            }
        }
        return true
    }

    /**
     * Fields a=1 and b=2 build "&a=1&b=2", and the leading ampersand is then stripped to
     * "a=1&b=2"; an empty form gives "".
     */
    private fun getParam(requestForm: FormBody): String {

        requestForm.size().let {
            var res = ""
            repeat(it) { i ->
                res += "&${requestForm.name(i)}=${requestForm.value(i)}"
            }

            return res.replaceFirst("&", "")
        }
    }

    /**
     * Builds the same query-style string; file parts report their file name, and other parts are
     * read whole into text.
     */
    private fun getParam(requestForm: MultipartBody): String {
        var res = ""
        requestForm.parts().forEach { part ->
            val key = part.headers().toString().substringAfter(":")
            val k = key.substring("name=\"", "\"")
            val v = if (key.contains("filename=\""))
                key.substring("filename=\"", "\"")
            else {
                val requestBody = part.body()
                val b = Buffer()
                requestBody.writeTo(b)
                val contentType = requestBody.contentType()
                val charset = contentType?.charset() ?: utf8Charset
                b.readString(charset)
            }
            // A part with no name= attribute contributes an empty key.
            res += "&$k=$v"
        }

        return res.replaceFirst("&", "")
    }

}

/**
 * Returns the text after the first startMarker up to the next endMarker, or "" if either is missing.
 * Example: ` form-data; name="a"` with name=" and " gives a.
 */
private fun String.substring(startMarker: String, endMarker: String): String {
    // Computed even when startMarker is absent; the check below returns "" in that case.
    val fromIndex = indexOf(startMarker) + startMarker.length
    val toIndex = indexOf(endMarker, fromIndex)
    return when {
        indexOf(startMarker) == -1 || toIndex == -1 -> ""
        else -> substring(fromIndex, toIndex)
    }
}
