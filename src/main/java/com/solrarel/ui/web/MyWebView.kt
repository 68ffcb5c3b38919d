/*
 * Wraps a WebView and a thin top progress bar in one FrameLayout so a screen can show web pages
 * with native dialogs and handling for external links. The init block configures the WebView, then
 * installs three handlers: a chrome client that turns script alert, confirm and prompt calls into
 * AlertDialogs and feeds the progress bar and title listener, a view client that decides which
 * URLs leave the WebView, and a download listener that hands file URLs to a browser. The host
 * forwards lifecycle calls through pause, resume and destroy, and drives navigation through
 * loadUrl, canGoBack and goBack.
 */
package com.solrarel.ui.web

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.net.Uri
import android.net.http.SslError
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.DownloadListener
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import app.android.dimens.DensityUtils.dp2px
import app.log.info
import app.http.ApiClients

class MyWebView(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val webView = WebView(context)
    private val progressBar = ProgressBar(
        context, null, android.R.attr.progressBarStyleHorizontal
    )

    /**
     * Receives page title changes; it is read on each title event, so it can be set or replaced at
     * any time after construction.
     */
    var onListener: OnListener? = null

    init {
        webView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
        webView.settings.apply {
            this.javaScriptEnabled = true
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            // An https page will not load http sub-resources such as scripts or images.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false

            useWideViewPort = true
            loadWithOverviewMode = true
            // Fixed at 100 so the page text ignores the system font-size setting.
            textZoom = 100

            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(false)

            userAgentString = ApiClients.userAgent
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                // Logs level, message text, source and line number together, with any null message
                // shown as "null".
                log("[${consoleMessage?.messageLevel()}] " +
                        "${consoleMessage?.message()}" +
                        "(${consoleMessage?.sourceId()})" +
                        "lineNumber:${consoleMessage?.lineNumber()}")
                return super.onConsoleMessage(consoleMessage)
            }

            // Returning true tells the WebView this dialog handles the alert, so the script stays
            // blocked until result is confirmed, either by the button or by dismissing the dialog.
            override fun onJsAlert(
                view: WebView?, url: String?, message: String?, result: JsResult?
            ): Boolean {
                val builder = AlertDialog.Builder(context)
                builder.setTitle("提示")
                builder.setMessage(message)
                builder.setPositiveButton("确定",
                    DialogInterface.OnClickListener { _, _ ->
                        result?.confirm()
                    })
                builder.setOnCancelListener(DialogInterface.OnCancelListener { result?.confirm() })
                builder.create().show()
                return true
            }

            override fun onJsConfirm(
                view: WebView?, url: String?, message: String?, result: JsResult?
            ): Boolean {
                val builder = AlertDialog.Builder(context)
                builder.setTitle("提示")
                builder.setMessage(message)
                builder.setPositiveButton("确定",
                    DialogInterface.OnClickListener { _, _ -> result?.confirm() })
                builder.setNegativeButton("取消",
                    DialogInterface.OnClickListener { _, _ -> result?.cancel() })
                // Dismissing the dialog counts as a refusal, so the script's confirm() returns
                // false.
                builder.setOnCancelListener(DialogInterface.OnCancelListener { result?.cancel() })
                builder.create().show()
                return true
            }

            override fun onJsPrompt(
                view: WebView?,
                url: String?,
                message: String?,
                defaultValue: String?,
                result: JsPromptResult?
            ): Boolean {
                // The EditText is wrapped in a padded LinearLayout to give it a margin inside the
                // dialog, with no bottom padding.
                val ll = LinearLayout(context)
                ll.orientation = LinearLayout.VERTICAL
                val padding = dp2px(context, 12)
                ll.setPadding(padding, padding, padding, 0)
                val editText = EditText(context)
                editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                editText.setText(defaultValue)
                ll.addView(editText)
                val builder = AlertDialog.Builder(context)
                builder.setTitle(message)
                builder.setView(ll)
                builder.setPositiveButton("确定",
                    DialogInterface.OnClickListener { _, _ ->
                        result?.confirm(editText.text.toString())
                    })
                builder.setNegativeButton("取消",
                    DialogInterface.OnClickListener { _, _ -> result?.cancel() })
                builder.setOnCancelListener(DialogInterface.OnCancelListener { result?.cancel() })
                builder.create().show()
                return true
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                setProgressBar(newProgress)
                super.onProgressChanged(view, newProgress)
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                // A null title is passed on as an empty string, so listeners always get a non-null
                // value.
                onListener?.onTitleChanged(title ?: "")
            }
        }
        webView.webViewClient = object : WebViewClient() {
            // One dialog is created lazily and reused for every external-app request, and each
            // request overwrites its message and positive button, so only the latest URL's intent
            // is started.
            private val alertDialog by lazy {
                AlertDialog.Builder(context)
                    .setNegativeButton("取消", null).create()
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?, request: WebResourceRequest?
            ): Boolean {
                val url = request?.url?.toString() ?: ""
                // When handleUrl returns true the WebView does not load the URL itself.
                if (handleUrl(url)) {
                    return true
                }
                return super.shouldOverrideUrlLoading(view, request)
            }

            override fun onReceivedSslError(
                view: WebView?, handler: SslErrorHandler?, error: SslError?
            ) {
                // Cancelling aborts any load whose certificate fails validation, and the user is
                // not offered a choice.
                handler?.cancel()
            }

            /**
             * Non-http urls are handed to the app that resolves them; another app is only
             * opened after the user confirms.
             */
            private fun handleUrl(url: String): Boolean {
                try {
                    log(url)
                    if (url.startsWith("http")) {
                        return false
                    }
                    log(url)
                    val intent = Intent("android.intent.action.VIEW", Uri.parse(url))
                    val packageManager = context.packageManager
                    val info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
                    // If no activity resolves the URL, it is still reported as handled, so the
                    // link does nothing.
                    if (info != null) {
                        if (info.activityInfo.packageName == context.packageName) {
                            // Links that resolve to this app open directly, with no confirmation.
                            context.startActivity(intent)
                        } else {
                            val name = info.loadLabel(packageManager) as String
                            alertDialog.setMessage("网页请求打开「${name}」，是否打开？")
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "打开",
                                DialogInterface.OnClickListener { _, _ -> context.startActivity(intent) })
                            alertDialog.show()
                        }
                    }
                    // Returned whether an app was started or not, so non-http URLs never load
                    // inside the WebView.
                    return true
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Reached only after an exception, leaving the WebView to try loading the URL.
                return false
            }
        }

        webView.setDownloadListener(object : DownloadListener {
            override fun onDownloadStart(
                url: String?,
                userAgent: String?,
                contentDisposition: String?,
                mimetype: String?,
                contentLength: Long
            ) {
                // Null URLs are ignored; others are logged and opened outside the WebView instead
                // of being downloaded here.
                url?.let {
                    this@MyWebView.log(it)
                    this@MyWebView.download(it)
                }
            }
        })

        progressBar.layoutParams = FrameLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, dp2px(context, 4), Gravity.TOP
        )
        // Tints the bar's progress fill with a fixed opaque blue.
        progressBar.progressTintList =
            ColorStateList.valueOf(0xFF2358FC.toInt())
        progressBar.visibility = View.GONE

        addView(webView)
        // Added after the WebView, so the 4dp bar draws over the top edge of the page.
        addView(progressBar)
    }

    /**
     * 更新加载的进度
     */
    private fun setProgressBar(progress: Int) {
        // Posted to the bar's thread so the view is only touched there. For example, 35 shows the
        // bar at 35, and 100 hides it until the next load reports less.
        progressBar.post {
            if (progress == 100) {
                progressBar.visibility = View.GONE
            } else {
                progressBar.progress = progress
                progressBar.visibility = View.VISIBLE
            }
        }
    }

    /**
     * 销毁webView
     */
    fun destroy() {
        // The WebView cannot be used after this, so the host should call it only when the view is
        // finished.
        webView.destroy()
    }

    /**
     * 暂停 webView
     */
    fun pause() {
        webView.onPause()
    }

    /**
     * 恢复 webView
     */
    fun resume() {
        webView.onResume()
    }

    private fun download(url: String) {
        try {
            // Tries to open the URL in the package "com.android.browser" first. If that throws, a
            // plain ACTION_VIEW intent lets the system pick any handler, and a second failure is
            // only printed.
            val intent = context.packageManager.getLaunchIntentForPackage("com.android.browser")
                ?.setAction(Intent.ACTION_VIEW)
                ?.setData(Uri.parse(url))
            context.startActivity(intent)
        } catch (e: Exception) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                context.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun loadUrl(url: String?) {
        if (!url.isNullOrEmpty() && url.trim().isNotEmpty()) {
            webView.loadUrl(url.trim())
        }
    }

    /**
     * Lets the host decide whether a back press should navigate back in page history or go to the
     * host itself.
     */
    fun canGoBack() = webView.canGoBack()

    fun goBack() {
        webView.goBack()
    }

    private fun log(msg: String) {
        info(msg, "WebViewLog")
    }

    interface OnListener {
        fun onTitleChanged(title: String)
    }
}
