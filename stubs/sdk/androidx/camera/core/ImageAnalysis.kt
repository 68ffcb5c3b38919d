// Stand-in for CameraX's ImageAnalysis (androidx.camera.core, pre-1.0 API, used by
// app.scan.ScanFragment and app.scan.QrCodeAnalyzer). It holds the analyzer and its executor and
// runs the analyzer on that executor for each frame that CameraX.see delivers.
package androidx.camera.core

import java.util.concurrent.Executor

class ImageAnalysis(val config: ImageAnalysisConfig) : UseCase() {
    enum class ImageReaderMode {
        ACQUIRE_LATEST_IMAGE
    }

    interface Analyzer {
        fun analyze(image: ImageProxy?, rotationDegrees: Int)
    }

    private var analyzer: Analyzer? = null
    private var executor: Executor? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    internal fun deliver(frame: ImageProxy) {
        val analyzer = analyzer ?: return
        executor?.execute { analyzer.analyze(frame, 0) }
    }

    fun removeAnalyzer() {
        executor = null
        analyzer = null
    }
}
