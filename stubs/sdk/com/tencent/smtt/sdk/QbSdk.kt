// Stand-in for Tencent X5's QbSdk (com.tencent.smtt.sdk), written from
// com.solrarel.ui.learn.download.OfficeFileActivity. There is no X5 core to download or load
// here: the settings have nothing to act on, and initX5Environment reports on the main thread that
// the core init is done and that X5 was not loaded (false), so the system views are used.
package com.tencent.smtt.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper

object QbSdk {
    interface PreInitCallback {
        fun onCoreInitFinished()

        fun onViewInitFinished(isX5: Boolean)
    }

    fun setNeedInitX5FirstTime(need: Boolean) {}

    fun setDownloadWithoutWifi(allow: Boolean) {}

    fun initX5Environment(context: Context, callback: PreInitCallback?) {
        Handler(Looper.getMainLooper()).post {
            callback?.onCoreInitFinished()
            callback?.onViewInitFinished(false)
        }
    }
}
