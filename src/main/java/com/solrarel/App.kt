package com.solrarel

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import app.http.ApiClients
import app.toast.showToast
import com.bumptech.glide.Glide
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import java.io.InputStream

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Images go through the shared client too, so the server setting reaches them.
        Glide.get(this).registry.replace(GlideUrl::class.java, InputStream::class.java, OkHttpUrlLoader.Factory(ApiClients.apiClient))
    }

    companion object {
        lateinit var instance: App
            private set

        val context: Context get() = instance

        /**
         * Shown as a toast; callable from any thread, as the interceptors call it from OkHttp's.
         */
        fun showMessage(msg: String) {
            Handler(Looper.getMainLooper()).post { showToast(context, msg) }
        }
    }
}
