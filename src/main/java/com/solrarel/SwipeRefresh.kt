package com.solrarel

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.api.RequestLauncher
import kotlinx.coroutines.CoroutineScope

/** Runs [block] in [scope] on each pull; the spinner stops when it ends, failed or not. */
fun SwipeRefreshLayout.setOnRefreshListener(scope: CoroutineScope, block: suspend () -> Unit) =
    setOnRefreshListener { RequestLauncher.launch(scope, block, onFinally = { isRefreshing = false }) }
