/*
 * Decodes QR codes from camera frames: each YUV_420_888 frame has its luminance plane copied into
 * a byte array, which is wrapped as a full-frame luminance source, binarized and passed to a QR
 * reader. Decoded text reaches the callback only when it is non-empty and differs from the last
 * delivered text, so a code held in view fires once. Frames with no readable code are dropped
 * without error.
 */
package app.scan

import android.graphics.ImageFormat
import app.log.info
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.zxing.BinaryBitmap
import com.google.zxing.FormatException
import com.google.zxing.ChecksumException
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer

/**
 * 二维码图像分析器
 */
class QrCodeAnalyzer(private val onCallback: (text: String) -> Unit) : ImageAnalysis.Analyzer {
    private val reader = com.google.zxing.qrcode.QRCodeReader()
    /**
     * Starts empty, so the first non-empty result always passes the check below; duplicates are
     * suppressed only against the most recently delivered text.
     */
    private var lastText = ""

    override fun analyze(image: ImageProxy?, rotationDegrees: Int) {
        image?.let {
            if (ImageFormat.YUV_420_888 != it.format) {
                return
            }
            // 获取YUV中Y分量所在的buffer及长度
            val planes = it.planes[0]
            val bs = ByteArray(planes.buffer.remaining())
            val row = it.height
            val col = it.width
            // Y分量数据拷贝到数组中
            planes.buffer.get(bs)
            /**
             * 底层通过解析Y分量的像素数据来得到二维码信息
             * 参数依次为：原始数据，数据宽高，裁剪区域的左上角坐标及宽高，是否需要镜像翻转
             */
            val source = PlanarYUVLuminanceSource(bs, col, row, 0, 0, col, row, false)
            val bm = BinaryBitmap(HybridBinarizer(source))
            try {
                // 解析失败会抛出异常
                val result = reader.decode(bm)
                val text = result.text
                if (text.isNotEmpty() && text != lastText) {
                    lastText = text
                    info(text, javaClass.name)
                    onCallback.invoke(lastText)
                }
            } catch (fe: FormatException) {
                // 本帧未识别到二维码，忽略
            } catch (me: NotFoundException) {
                // 本帧未识别到二维码，忽略
            } catch (ce: ChecksumException) {
                // 本帧未识别到二维码，忽略
            } finally {
                // Runs in finally so the reader is cleared after both successful and failed
                // decodes, before the next frame arrives.
                reader.reset()
            }
        }
    }
}
