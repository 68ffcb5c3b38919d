/*
 * Opens the URL passed under EXTRA_URL in MyWebView and copies each page title into the title bar.
 * Back walks the page history before it closes the screen, and the web view is resumed, paused and
 * destroyed together with the activity.
 */
package com.solrarel.ui.web

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.solrarel.R
import com.solrarel.ui.BaseActivity
import kotlinx.android.synthetic.main.web_view_activity.*

/**
 * 内置浏览器：以 [MyWebView] 打开一个网址，标题跟随网页标题
 */
class WebViewActivity : BaseActivity() {

    companion object {
        const val EXTRA_URL = "intent_url"

        fun start(context: Context, url: String) {
            context.startActivity(Intent(context, WebViewActivity::class.java).putExtra(EXTRA_URL, url))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.web_view_activity)
        myWebView.onListener = object : MyWebView.OnListener {
            override fun onTitleChanged(title: String) {
                titleBarView.setTitle(title)
            }
        }
        myWebView.loadUrl(intent.getStringExtra(EXTRA_URL))
    }

    // Back walks the page history first, then closes the screen.
    override fun onBackPressed() {
        if (myWebView.canGoBack()) myWebView.goBack() else super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        // Resumed after the activity's own resume and paused before its pause, so the page runs
        // only while the screen is in front.
        myWebView.resume()
    }

    override fun onPause() {
        myWebView.pause()
        super.onPause()
    }

    override fun onDestroy() {
        // Destroyed before super.onDestroy, while the activity is still in place.
        myWebView.destroy()
        super.onDestroy()
    }
}
