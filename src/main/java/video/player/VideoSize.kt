package video.player

import android.view.Gravity
import android.view.TextureView
import android.widget.FrameLayout

/**
 * A video's own size in pixels, as the engine reports it.
 */
data class VideoSize(val width: Int, val height: Int) {

    /**
     * Sizes textureView to the largest rectangle of the video's aspect ratio inside a view of
     * viewWidth x viewHeight, centred. Nothing changes while a size is still unknown (0).
     */
    fun resize(textureView: TextureView, viewWidth: Int, viewHeight: Int) {
        if (width <= 0 || height <= 0 || viewWidth <= 0 || viewHeight <= 0) return
        val params = textureView.layoutParams
        val fitWidth = viewWidth.toLong() * height <= viewHeight.toLong() * width
        params.width = if (fitWidth) viewWidth else (viewHeight.toLong() * width / height).toInt()
        params.height = if (fitWidth) (viewWidth.toLong() * height / width).toInt() else viewHeight
        if (params is FrameLayout.LayoutParams) params.gravity = Gravity.CENTER
        textureView.layoutParams = params
    }

    fun applyTo(textureView: TextureView, viewWidth: Int, viewHeight: Int) = resize(textureView, viewWidth, viewHeight)
}
