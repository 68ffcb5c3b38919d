/*
 * Suspends a coroutine until Glide has downloaded an image URL into its disk cache, then returns
 * the cached File. FileTarget turns Glide's success and failure callbacks into resuming the
 * continuation with the file or an exception. CancelHandler clears that same target through Glide
 * when the coroutine is cancelled, which stops the pending request.
 */
package app.imageutil

import android.content.Context
import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * @Description 图片文件加载
 */
object ImageFileLoader {

    /**
     * The caller's context decides which Glide request manager owns the download.
     */
    suspend fun loadFile(context: Context, imageUrl: String): File = suspendCancellableCoroutine {
        val target = FileTarget(it)

        GlideApp
            .with(context)
            .downloadOnly()
            .load(imageUrl)
            .into(target)

        // Registered after the request starts; on cancellation the handler clears the target so
        // Glide releases it.
        it.invokeOnCancellation(CancelHandler(target, context, imageUrl))
    }

    private class CancelHandler(
        private val target: FileTarget,
        private val context: Context,
        private val imageUrl: String
    ) : Function1<Throwable?, Unit> {
        override fun invoke(it: Throwable?) {
            GlideApp
                .with(context)
                .clear(target)
        }
    }

    private class FileTarget(
        private val continuation: CancellableContinuation<File>
    ) : CustomTarget<File>() {
        override fun onResourceReady(
            resource: File,
            transition: Transition<in File>?
        ) {
            continuation.resume(resource)
        }

        override fun onLoadFailed(errorDrawable: Drawable?) {
            super.onLoadFailed(errorDrawable)
            // Failure reaches the caller as an Exception thrown from loadFile.
            continuation.resumeWithException(Exception("图片加载失败"))
        }

        override fun onLoadStarted(placeholder: Drawable?) {
            super.onLoadStarted(placeholder)
        }

        /**
         * Left empty because the File holds no view or bitmap that needs releasing.
         */
        override fun onLoadCleared(placeholder: Drawable?) {
        }
    }
}
