/*
 * Shows a back-camera preview and scans its frames for a QR code, stopping after the first result.
 * onInitView calls initCamera, which binds a Preview and a lazily built ImageAnalysis to the
 * fragment's lifecycle. Frames are analyzed on a single-thread executor, and each decoded result
 * is posted to the main thread. There, the isScan flag and the isAdded check let only one result
 * through, remove the analyzer and invoke the callback. The executor is shut down in onDestroy.
 */
package app.scan

import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.viewer.BaseFragment
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.CameraX
import androidx.camera.core.ImageAnalysisConfig
import androidx.camera.core.Preview
import androidx.camera.core.PreviewConfig
import com.solrarel.R
import java.util.concurrent.Executors
import kotlinx.android.synthetic.main.scan_fragment.*

/**
 * 扫描二维码的界面
 */
class ScanFragment(private val callback: (text: String) -> Unit) : BaseFragment() {
    private val mainHandler = Handler(Looper.getMainLooper())

    // One worker thread, so frames are analyzed one at a time and off the main thread.
    private val ioThread = Executors.newSingleThreadExecutor()
    // Read and written only inside main-thread posts, so its changes need no extra
    // synchronization.
    private var isScan = true

    // Built on first access, which happens when initCamera binds it to the lifecycle.
    private val qrCodeAnalyzer by lazy {
        val analyzerConfig = ImageAnalysisConfig.Builder()
            .setImageReaderMode(ImageAnalysis.ImageReaderMode.ACQUIRE_LATEST_IMAGE)
            .build()
        ImageAnalysis(analyzerConfig).apply {
            //分析器设置回调
            setAnalyzer(ioThread, QrCodeAnalyzer { qrCode ->
                mainHandler.post {
                    /**
                     * 识别到二维码，更改扫描的状态，
                     * 结束扫描
                     */
                    if (isScan && this@ScanFragment.isAdded) {
                        isScan = false
                        this.removeAnalyzer()
                        this@ScanFragment.callback.invoke(qrCode)
                    }
                }
            })
        }
    }

    override fun onInitView() {
        initCamera()
    }

    override fun onLazyLoad() {
    }

    override fun getContentView(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): View? {
        return inflater.inflate(R.layout.scan_fragment, container, false)
    }

    private fun initCamera() {
        // 获取分辨率
        val metrics = resources.displayMetrics
        // The display size in pixels is requested as the preview target; CameraX may choose a
        // nearby supported resolution.
        val screenSize = Size(metrics.widthPixels, metrics.heightPixels)
        // 构建PreviewConfig
        val previewConfig = PreviewConfig.Builder()
            // 前置or后置摄像头
            .setLensFacing(CameraX.LensFacing.BACK)
            // 目标分辨率
            .setTargetResolution(screenSize)
            .build()
        // 构建预览
        val preview = Preview(previewConfig).apply {
            setOnPreviewOutputUpdateListener(object : Preview.OnPreviewOutputUpdateListener {
                override fun onUpdated(output: Preview.PreviewOutput) {
                    val parent = textureView.parent as ViewGroup
                    parent.removeView(textureView)
                    textureView.apply {
                        this.surfaceTexture = output.surfaceTexture
                    }
                    // 重新添加到父布局，使新的SurfaceTexture生效
                    parent.addView(textureView, 0)
                }
            })
        }
        /**
         * 将实时预览和图像分析（解析二维码）绑定到生命周期
         */
        CameraX.bindToLifecycle(this, preview, qrCodeAnalyzer)
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdown lets any queued analysis task finish and then ends the worker thread.
        ioThread.shutdown()
    }
}
