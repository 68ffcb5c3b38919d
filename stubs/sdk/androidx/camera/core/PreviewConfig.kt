// Stand-in for CameraX's PreviewConfig and its Builder (androidx.camera.core, pre-1.0 API, imported
// by app.scan.ScanFragment).
package androidx.camera.core

import android.util.Size

class PreviewConfig private constructor(val lensFacing: CameraX.LensFacing?, val targetResolution: Size?) {
    class Builder {
        private var lensFacing: CameraX.LensFacing? = null
        private var targetResolution: Size? = null

        fun setLensFacing(lensFacing: CameraX.LensFacing): Builder = apply { this.lensFacing = lensFacing }

        fun setTargetResolution(resolution: Size): Builder = apply { targetResolution = resolution }

        fun build(): PreviewConfig = PreviewConfig(lensFacing, targetResolution)
    }
}
