/*
 * Title-less dialog with a transparent window around the loading layout. launch passes block to
 * RequestLauncher, which shows the dialog when the request starts, dismisses it in onFinally after
 * success or failure, and toasts the failure's message.
 */
package com.solrarel.view

import android.app.Activity
import android.app.Dialog
import android.view.Window
import app.api.RequestLauncher
import app.toast.showToast
import com.solrarel.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Cancellable loading dialog. launch runs a request with the dialog shown and toasts its failure.
 */
class LoadingProgress(activity: Activity) : Dialog(activity) {

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.loading_progress)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    fun launch(scope: CoroutineScope, block: suspend () -> Unit): Job = RequestLauncher.launch(
        scope,
        block,
        onStart = { show() },
        onFinally = { dismiss() },
        onSuccess = null,
        onFailure = { msg -> showToast(context, msg) }
    )
}
