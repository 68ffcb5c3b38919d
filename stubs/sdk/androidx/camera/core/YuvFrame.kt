// Part of the CameraX stand-in (no such class in CameraX): a camera frame in YUV_420_888 made from
// a picture, as a camera's image reader gives it; Y is the pixels' luma (BT.601), U and V are neutral.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.ImageFormat
import java.nio.ByteBuffer

internal class YuvFrame(picture: Bitmap) : ImageProxy {
    override val format = ImageFormat.YUV_420_888
    override val width = picture.width
    override val height = picture.height
    override val planes: Array<ImageProxy.PlaneProxy>

    init {
        val pixels = IntArray(width * height).also { picture.getPixels(it, 0, width, 0, 0, width, height) }
        val y = ByteArray(pixels.size) { i ->
            val p = pixels[i]
            ((299 * (p shr 16 and 0xFF) + 587 * (p shr 8 and 0xFF) + 114 * (p and 0xFF)) / 1000).toByte()
        }
        val chroma = ByteArray(((width + 1) / 2) * ((height + 1) / 2)) { 128.toByte() }
        planes = arrayOf(plane(y), plane(chroma), plane(chroma.copyOf()))
    }

    private fun plane(bytes: ByteArray) = object : ImageProxy.PlaneProxy {
        override val buffer: ByteBuffer = ByteBuffer.wrap(bytes)
    }
}
