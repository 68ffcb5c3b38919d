package stubserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

/**
 * Local stand-in for the app's backend, used by the tests and the start runner. The app's shared
 * OkHttp client points every `.example` URL here, keeping the path, so routing is on the path.
 * Replies use the app's BaseData envelope: 10000 success, 10002 login needed, 10001 refused.
 * Catalogue comes from [dataFile]; users, orders, answers and the rest live in memory.
 */
class StubServer(dataFile: File = File("stubs/server/data.json")) {
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val db = Db(gson.fromJson(dataFile.readText(), JsonObject::class.java))
    private val routes = db.routes()
    /** Every "/files/..." path that the data file names, served with bytes made from its name. */
    private val dataPaths = HashSet<String>().also { paths(db.cat, it) }
    private var server: HttpServer? = null

    val url: String get() = "http://127.0.0.1:${server!!.address.port}"

    fun start(port: Int = 0): StubServer {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { handle(it) }
            executor = java.util.concurrent.Executors.newCachedThreadPool()
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Test hook: the payment provider confirms an unpaid order; false when there is none. */
    fun markOrderPaid(orderNo: String): Boolean = synchronized(db) { db.markPaid(orderNo) != null }

    /** Test hook: the SMS code last made for [phone] and not yet used, as the stub prints it. */
    fun smsCode(phone: String): String? = synchronized(db) { db.sms.entries.firstOrNull { it.key.endsWith(":$phone") }?.value }

    /** Test hook: reads what the server keeps (users, messages, feedback, files ...). */
    fun <T> read(block: Db.() -> T): T = synchronized(db) { db.block() }

    private fun handle(x: HttpExchange) {
        try {
            val path = URLDecoder.decode(x.requestURI.rawPath, "UTF-8")
            val body = x.requestBody.readBytes()
            if (x.requestMethod == "GET") {
                val file = synchronized(db) { db.files[path] } ?: dataFile(path) ?: placeholder(path)
                    ?: return send(x, 404, ByteArray(0), "application/octet-stream")
                val from = x.requestHeaders.getFirst("Range")?.let { RANGE.find(it) }?.groupValues?.get(1)?.toInt()
                if (from == null || from >= file.size) return send(x, 200, file, "application/octet-stream")
                x.responseHeaders.set("Content-Range", "bytes $from-${file.size - 1}/${file.size}")
                return send(x, 206, file.copyOfRange(from, file.size), "application/octet-stream")
            }
            val p = HashMap<String, String>()
            val files = ArrayList<Upload>()
            form(x.requestURI.rawQuery, p)
            val type = x.requestHeaders.getFirst("Content-Type") ?: ""
            if (type.startsWith("multipart/")) multipart(body, type.substringAfter("boundary=").trim('"'), p, files)
            else if (type.contains("urlencoded")) form(String(body, Charsets.UTF_8), p)
            val key = if (path.startsWith("/share/meal/")) "/share/meal/" else path
            val h = routes[key]
            if (h == null) {
                System.err.println("stub server: no endpoint for POST $path")
                return send(x, 404, "{\"code\":404,\"message\":\"no such endpoint\"}".toByteArray(), JSON)
            }
            val reply = synchronized(db) {
                try {
                    val req = Req(p, files, p["token"]?.let { db.tokens[it] }, path.removePrefix(key))
                    mapOf("code" to 10000, "data" to h(req), "message" to "")
                } catch (e: ApiError) {
                    mapOf("code" to e.code, "message" to e.message)
                }
            }
            send(x, 200, gson.toJson(reply).toByteArray(), JSON)
        } catch (e: Exception) {
            e.printStackTrace()
            send(x, 500, ByteArray(0), JSON)
        }
    }

    /** A named data file: a one-page PDF for .pdf, an image for images, else bytes of a size and content from the path. */
    private fun dataFile(path: String): ByteArray? {
        if (path !in dataPaths) return null
        val ext = path.substringAfterLast('.').lowercase()
        if (ext == "pdf") return pdf(path.substringAfterLast('/'))
        if (ext in listOf("png", "jpg", "jpeg", "gif", "bmp")) return image(path, if (ext == "jpeg") "jpg" else ext)
        val random = java.util.Random(path.hashCode().toLong())
        return ByteArray(1_000_000 + random.nextInt(500_000)).also { random.nextBytes(it) }
    }

    private fun pdf(text: String): ByteArray {
        val stream = "BT /F1 12 Tf 20 100 Td (${text.filter { it.code in 32..126 && it !in "()\\" }}) Tj ET"
        val objects = listOf("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length ${stream.length} >>\nstream\n$stream\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
        val out = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, o -> out.length.also { out.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = out.length
        out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { out.append(String.format("%010d 00000 n \n", it)) }
        out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toString().toByteArray(Charsets.ISO_8859_1)
    }

    /** The seed data's images are not shipped: each .png path gets a plain block of its own colour. */
    private fun placeholder(path: String): ByteArray? = if (path.endsWith(".png")) image(path, "png") else null

    private fun image(path: String, format: String): ByteArray {
        val image = java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB)
        val rgb = 0x404040 or (path.hashCode() and 0x7f7f7f)
        for (x in 0 until 64) for (y in 0 until 64) image.setRGB(x, y, rgb)
        return java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, format, it) }.toByteArray()
    }

    private fun send(x: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        x.responseHeaders.set("Content-Type", type)
        x.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        // Large bodies go out at a steady pace, as over a network, so that a download can be paused
        // midway; a client that stops reading (a paused download) ends the reply.
        try {
            if (bytes.isNotEmpty()) x.responseBody.use { out ->
                for (i in bytes.indices step PACE) out.write(bytes, i, minOf(PACE, bytes.size - i)).also { if (bytes.size > PACE) Thread.sleep(10) }
            }
        } catch (e: java.io.IOException) {
        }
        x.close()
    }

    companion object {
        private const val JSON = "application/json;charset=utf-8"
        private val NAME = Regex("(?<![a-z])name=\"([^\"]*)\"")
        private val FILENAME = Regex("filename=\"([^\"]*)\"")
        private const val PACE = 32 * 1024
        private val RANGE = Regex("bytes=(\\d+)-")

        private fun paths(e: com.google.gson.JsonElement, into: MutableSet<String>) {
            when {
                e.isJsonObject -> e.asJsonObject.entrySet().forEach { paths(it.value, into) }
                e.isJsonArray -> e.asJsonArray.forEach { paths(it, into) }
                e.isJsonPrimitive && e.asJsonPrimitive.isString && e.asString.startsWith("/files/") -> into += e.asString
            }
        }

        private fun form(text: String?, into: MutableMap<String, String>) {
            text?.split('&')?.filter { it.isNotEmpty() }?.forEach {
                into[URLDecoder.decode(it.substringBefore('='), "UTF-8")] = URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
        }

        /** Byte-preserving split of a multipart/form-data body into text fields and files. */
        private fun multipart(body: ByteArray, boundary: String, p: MutableMap<String, String>, files: MutableList<Upload>) {
            for (part in String(body, Charsets.ISO_8859_1).split("--$boundary")) {
                val i = part.indexOf("\r\n\r\n")
                if (i < 0) continue
                val head = part.substring(0, i)
                val name = NAME.find(head)?.groupValues?.get(1) ?: continue
                val bytes = part.substring(i + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
                val fileName = FILENAME.find(head)?.groupValues?.get(1)
                if (fileName != null) files += Upload(name, fileName, bytes) else p[name] = String(bytes, Charsets.UTF_8)
            }
        }
    }
}

class Upload(val field: String, val fileName: String, val bytes: ByteArray)

class ApiError(val code: Int, message: String) : RuntimeException(message)

fun fail(message: String): Nothing = throw ApiError(10001, message)

/** One request: its fields (form, multipart text parts and query), files, the token's user, and a path tail. */
class Req(val p: Map<String, String>, val files: List<Upload>, val user: User?, val arg: String) {
    fun s(k: String) = p[k] ?: ""
    fun i(k: String) = io(k) ?: fail("缺少参数 $k")
    fun io(k: String) = p[k]?.trim()?.toIntOrNull()
    /** The logged-in user; without one the reply is 10002. */
    val u: User get() = user ?: throw ApiError(10002, "登录已过期，请重新登录")
}

fun main(args: Array<String>) {
    val server = StubServer().start(args.getOrNull(0)?.toInt() ?: 8080)
    println("stub server on ${server.url}")
    Thread.currentThread().join()
}
