package ui.main.home

import androidx.fragment.app.Fragment
import app.api.RequestLauncher
import app.toast.showToast
import app.viewer.BaseFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** The fragment's own scope, which ends with the fragment. */
internal val BaseFragment.lifecycleScope: CoroutineScope get() = this

/** Runs a request in this scope; a failure shows its message as a toast on the fragment. */
internal fun CoroutineScope.launchFor(fragment: Fragment, block: suspend () -> Unit): Job =
    RequestLauncher.launch(this, block, onFailure = { fragment.showToast(it) })
