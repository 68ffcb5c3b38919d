package app.common

object Constants {

    /**
     * The static-file host. No cipher is known for the image, file and link strings the server
     * sends, so nothing is decoded: a path resolves against this host, a full URL stays as it is.
     */
    val hostStatic = StaticHost("http://static.company.example")

    @JvmName("hostStatic")
    fun getHostStatic() = hostStatic

    val protocolUrl = hostStatic.decrypt("static/protocol/index.html")

    @JvmName("protocolUrl")
    fun getProtocolUrl() = protocolUrl

    class StaticHost(private val host: String) {
        /**
         * "" or null gives "", "a/b.png" gives "<host>/a/b.png", "https://x/y.png" stays.
         */
        fun decrypt(value: String?): String = when {
            value.isNullOrEmpty() -> ""
            value.contains("://") -> value
            else -> host + "/" + value.trimStart('/')
        }

        fun resolveUrl(value: String?) = decrypt(value)
    }

    object TextDecryptor {
        fun decrypt(value: String?) = hostStatic.decrypt(value)

        fun getDecryptor() = this
    }
}
