// Stand-in for CameraX's ImageAnalysisConfig and its Builder (androidx.camera.core, pre-1.0 API,
// used by app.scan.ScanFragment).
package androidx.camera.core

class ImageAnalysisConfig private constructor(val imageReaderMode: ImageAnalysis.ImageReaderMode?) {
    class Builder {
        private var mode: ImageAnalysis.ImageReaderMode? = null

        fun setImageReaderMode(mode: ImageAnalysis.ImageReaderMode): Builder = apply { this.mode = mode }

        fun build(): ImageAnalysisConfig = ImageAnalysisConfig(mode)
    }
}
