// Stand-in for CameraX's Preview (androidx.camera.core, pre-1.0 API, used by
// app.scan.ScanFragment). When its lifecycle starts it gives the listener a new SurfaceTexture as
// its output; no camera draws into it.
package androidx.camera.core

import android.graphics.SurfaceTexture

class Preview(val config: PreviewConfig) : UseCase() {
    interface OnPreviewOutputUpdateListener {
        fun onUpdated(output: PreviewOutput)
    }

    class PreviewOutput(val surfaceTexture: SurfaceTexture)

    private var listener: OnPreviewOutputUpdateListener? = null

    fun setOnPreviewOutputUpdateListener(listener: OnPreviewOutputUpdateListener?) {
        this.listener = listener
    }

    override fun onStarted() {
        listener?.onUpdated(PreviewOutput(SurfaceTexture(false)))
    }
}
