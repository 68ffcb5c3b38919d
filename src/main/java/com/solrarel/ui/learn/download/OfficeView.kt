/*
 * Shows a document file inside a TbsReaderView that this FrameLayout hosts. openFile stops and
 * removes any earlier reader, then builds a new one that shares the single callback and the cache
 * temp directory made at construction. Every reader action schedules a recursive pass, 100 ms
 * later, that hides certain text labels in the reader's view tree. Detaching from the window stops
 * the current reader.
 */
package com.solrarel.ui.learn.download

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.tencent.smtt.sdk.TbsReaderView
import java.io.File

class OfficeView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private val tempPath: File
    private var tbsReaderView: TbsReaderView? = null
    /**
     * On any reader action, this walks the current reader's views 100 ms later. If no reader is
     * attached by then, the null group turns the pass into a no-op.
     */
    private val readerCallback = object : TbsReaderView.ReaderCallback {
        override fun onCallBackAction(integer: Int?, o: Any?, o1: Any?) {
            postDelayed(
                {
                    hideTextsInGroup(tbsReaderView)
                },
                100
            )
        }
    }

    init {
        // File(parent, child) resolves the leading slash under cacheDir. mkdirs has no effect when
        // the directory already exists.
        val file = File(context.cacheDir, "/TbsReaderViewTemp")
        file.mkdirs()
        tempPath = file
    }

    private fun getFileType(file: File): String {
        val fileName = file.path
        // The text after the last dot is taken, so "report.docx" gives "docx".
        val strs = fileName.split(".")
        var fileType = strs.lastOrNull() ?: ""
        return fileType.trim()
    }

    // Hides the reader's built-in "slideshow", "recent files" and "search" entries.
    private fun hideTextsInGroup(group: ViewGroup?) {
        group?.apply {
            // The search is depth-first, so nested groups are searched before later siblings.
            // INVISIBLE keeps each hidden label's layout space.
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                when (child) {
                    is ViewGroup -> {
                        hideTextsInGroup(child)
                    }

                    is TextView -> {
                        val text = child.text.toString().trim()
                        when (text) {
                            "放映", "最近文件", "搜索" -> {
                                child.visibility = View.INVISIBLE
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // This stops only the reader that openFile attached most recently.
        tbsReaderView?.onStop()
    }

    fun openFile(file: File) {
        // The old reader is stopped and detached first, so the view holds at most one reader at a
        // time.
        tbsReaderView?.let {
            it.onStop()
            removeView(it)
            tbsReaderView = null
        }

        val newTbsReaderView = TbsReaderView(context, readerCallback)
        val fileType: String = getFileType(file)
        val bundle = Bundle().apply {
            putString("filePath", file.path)
            putString("tempPath", tempPath.path)
        }
        // preOpen receives the extension, and then openFile receives the path and the temp
        // directory under the "filePath" and "tempPath" keys.
        newTbsReaderView.preOpen(fileType, false)
        newTbsReaderView.openFile(bundle)
        addView(newTbsReaderView)
        tbsReaderView = newTbsReaderView
    }
}
