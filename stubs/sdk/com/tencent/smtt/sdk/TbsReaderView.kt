// Stand-in for Tencent X5's document reader TbsReaderView (com.tencent.smtt.sdk), written from
// com.solrarel.ui.learn.download.OfficeView. There is no X5 reader engine here: preOpen says no
// type can be read, and openFile shows the file's name only, then tells the app's ReaderCallback
// that the file was not opened.
package com.tencent.smtt.sdk

import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.TextView
import java.io.File

class TbsReaderView(context: Context, private val callback: ReaderCallback?) : FrameLayout(context) {
    interface ReaderCallback {
        fun onCallBackAction(action: Int?, args: Any?, result: Any?)
    }

    fun preOpen(fileType: String, download: Boolean): Boolean = false

    fun openFile(params: Bundle) {
        val path = params.getString("filePath") ?: ""
        removeAllViews()
        addView(TextView(context).apply { text = File(path).name })
        post { callback?.onCallBackAction(ACTION_OPEN_FAILED, path, null) }
    }

    fun onStop() {
        removeAllViews()
    }

    companion object {
        /** Action passed to ReaderCallback when a file could not be opened. */
        const val ACTION_OPEN_FAILED = 1
    }
}
