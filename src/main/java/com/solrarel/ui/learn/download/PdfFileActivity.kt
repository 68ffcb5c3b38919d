/*
 * Shows a local PDF under a title bar. start puts the title and the file path into intent extras.
 * onCreate reads them on first access through the lazy delegates and hands them to the title bar
 * and the PDF view.
 */
package com.solrarel.ui.learn.download

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.github.barteksc.pdfviewer.PDFView
import com.solrarel.R
import com.solrarel.ui.BaseActivity
import com.solrarel.view.TitleBarView
import java.io.File

class PdfFileActivity : BaseActivity() {

    /**
     * If the extra is missing, the delegate yields an empty string, never null.
     */
    private val titleDelegate: String by lazy {
        intent.getStringExtra(INTENT_TITLE_KEY) ?: ""
    }
    private val fileDelegate: String by lazy {
        intent.getStringExtra(INTENT_FILE_KEY) ?: ""
    }

    companion object {

        private const val INTENT_FILE_KEY = "intent_file"
        private const val INTENT_TITLE_KEY = "intent_title"

        fun start(context: Context, title: String, file: String) {
            // Inside run, this is the caller's context, which builds the intent and launches it.
            context.run {
                val intent = Intent(this, PdfFileActivity::class.java).apply {
                    putExtra(INTENT_FILE_KEY, file)
                    putExtra(INTENT_TITLE_KEY, title)
                }
                startActivity(intent)
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pdf_file_activity)

        findViewById<TitleBarView>(R.id.titleBarView).apply {
            setTitle(getTitleText())
        }

        findViewById<PDFView>(R.id.pdfView).apply {
            // Loads the file with PDFView's default settings from the path that start was given.
            fromFile(File(getFilePath())).load()
        }
    }

    private fun getTitleText(): String = titleDelegate

    private fun getFilePath(): String = fileDelegate
}
