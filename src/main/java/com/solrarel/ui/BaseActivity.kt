package com.solrarel.ui

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.android.dimens.getStatusBarHeight
import app.viewer.StatusBarHelper
import com.solrarel.view.LoadingProgress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/**
 * Base of the app's screens: a coroutine scope that ends with the screen, the loading-dialog
 * request runner (loadingDialog.launch(this){...}), and the status bar
 * helpers. Content is laid out under a transparent status bar.
 */
open class BaseActivity : AppCompatActivity(), CoroutineScope by MainScope() {

    val loadingDialog by lazy { LoadingProgress(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        systemUI()
    }

    override fun onDestroy() {
        super.onDestroy()
        cancel()
    }

    /** The normal, non-fullscreen system UI with the content under the status bar. */
    fun systemUI() = StatusBarHelper.showStatusBar(this)

    /** Dark status bar icons and text (for light pages) or light ones (for dark pages). */
    fun setDarkStatusBar(dark: Boolean) = StatusBarHelper.setLightStatusBar(this, dark)

    /** Keeps the view's content clear of the status bar. */
    fun setStatusBarPadding(view: View) =
        view.setPadding(view.paddingLeft, getStatusBarHeight(), view.paddingRight, view.paddingBottom)
}
