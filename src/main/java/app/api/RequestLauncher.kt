package app.api

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

object RequestLauncher {

    /**
     * Runs block on the scope: onStart first, then onSuccess when it returns or onFailure with a
     * message when it throws, and onFinally in every case. Cancelling the scope calls neither of the two.
     */
    fun launch(
        scope: CoroutineScope,
        block: suspend () -> Unit,
        onStart: (() -> Unit)? = null,
        onFinally: (() -> Unit)? = null,
        onSuccess: (() -> Unit)? = null,
        onFailure: ((String?) -> Unit)? = null
    ): Job = scope.launch {
        try {
            onStart?.invoke()
            block()
            onSuccess?.invoke()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A call cut off by cancelling the scope fails too; that is no failure to show.
            ensureActive()
            e.printStackTrace()
            onFailure?.invoke(messageOf(e))
        } finally {
            onFinally?.invoke()
        }
    }

    /**
     * The server's message for an ApiException (a BusinessException too), a fixed text for a
     * failed connection, else the exception's own message.
     */
    fun messageOf(e: Throwable): String? = when (e) {
        is NetworkException -> "网络连接失败，请稍后重试"
        else -> e.message
    }
}
