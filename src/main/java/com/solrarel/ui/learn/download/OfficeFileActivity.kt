/*
 * Displays a local document file in OfficeView under a title, with both the title and the path
 * passed in by start as intent extras. onCreate sets the title and starts QbSdk's X5
 * initialization with a callback that only logs. It then opens the file straight away, and any
 * missing extra becomes an empty string.
 */
package com.solrarel.ui.learn.download

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.log.info
import com.solrarel.R
import com.solrarel.ui.BaseActivity
import com.solrarel.view.TitleBarView
import com.tencent.smtt.sdk.QbSdk
import java.io.File

class OfficeFileActivity : BaseActivity() {
    companion object {
        const val EXTRA_TITLE = "intent_title"
        const val EXTRA_FILE = "intent_file"
        /**
         * The path travels as a String and is wrapped in a File only in onCreate.
         */
        fun start(context: Context, title: String, file: String) {
            context.startActivity(
                Intent(context, OfficeFileActivity::class.java).apply {
                    putExtra(EXTRA_FILE, file)
                    putExtra(EXTRA_TITLE, title)
                }
            )
        }
    }

    /**
     * Read lazily because the intent is available only once the activity exists. A missing extra
     * gives an empty string.
     */
    private val titleDelegate by lazy {
        intent.getStringExtra(EXTRA_TITLE) ?: ""
    }

    private val fileDelegate by lazy {
        intent.getStringExtra(EXTRA_FILE) ?: ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.office_file_activity)

        findViewById<TitleBarView>(R.id.titleBarView)
            .setTitle(titleText)

        // Configures X5 for first-time init and for downloading without Wi-Fi before
        // initX5Environment is called.
        QbSdk.setNeedInitX5FirstTime(true)
        QbSdk.setDownloadWithoutWifi(true)
        QbSdk.initX5Environment(applicationContext, X5InitCallback())

        // The file is opened as soon as init has been started, without waiting for either
        // callback.
        findViewById<OfficeView>(R.id.officeView)
            .openFile(File(filePath))
    }

    private val filePath get() = fileDelegate
    private val titleText get() = titleDelegate

    /**
     * Logs both init stages under the same tag, including the Boolean reported by
     * onViewInitFinished.
     */
    private class X5InitCallback : QbSdk.PreInitCallback {
        override fun onViewInitFinished(p0: Boolean) {
            info("onViewInitFinished:$p0", "initX5Environment")
        }

        override fun onCoreInitFinished() {
            info("onCoreInitFinished", "initX5Environment")
        }
    }
}
