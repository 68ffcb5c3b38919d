/*
 * Displays a PDF from a local file path under a given title, both passed in the launching intent.
 */
package com.solrarel.ui.learn

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.solrarel.R
import com.solrarel.ui.BaseActivity
import kotlinx.android.synthetic.main.pdf_file_activity.*

import java.io.File

class PdfFileActivity : BaseActivity() {
    private val pageTitle by lazy { intent.getStringExtra(INTENT_TITLE).orEmpty() } //页面标题

    private val file by lazy { intent.getStringExtra(INTENT_FILE).orEmpty() } //文件地址


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pdf_file_activity)
        titleBarView.setTitle(pageTitle)

        // The path string is wrapped in a File, so start must receive a file-system path rather
        // than a URL.
        pdfView.fromFile(File(file)).load()
    }

    companion object {
        private const val INTENT_TITLE = "intent_title"
        private const val INTENT_FILE = "intent_file"
        /**
         * Both values are read back lazily in onCreate under the same keys.
         */
        fun start(context: Context,title:String,file:String){
            val intent = Intent(context,PdfFileActivity::class.java)
            intent.putExtra(INTENT_FILE,file)
            intent.putExtra(INTENT_TITLE,title)
            context.startActivity(intent)
        }
    }
}
