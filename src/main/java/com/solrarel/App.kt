package com.solrarel

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import app.toast.showToast

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit var instance: App
            private set

        fun instance(): App = instance

        val context: Context get() = instance

        /**
         * Shown as a toast; callable from any thread, as the interceptors call it from OkHttp's.
         */
        fun showMessage(msg: String) {
            Handler(Looper.getMainLooper()).post { showToast(context, msg) }
        }
    }
}
