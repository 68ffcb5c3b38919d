/*
 * Prepares a picture file for upload-sized storage: decode the file, turn it upright from its EXIF
 * orientation, scale it down, and write it as a JPEG. compressImage is the only public entry and
 * runs these steps in order on the calling thread. Output goes to a new timestamp-named file under
 * filesDir/ImageCompress, so the source file is never changed.
 */
package app.imageutil

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.Rect
import android.graphics.RectF
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream

/**
 * @Description 图片压缩
 */
object ImageCompressor {
    /**
     * 图片预处理
     * imageFile : 需要压缩的图片
     */
    fun compressImage(context: Context, imageFile: File): File {
        val compressedFile = createOutputFile(context)
        // The whole image is decoded at full size; if it cannot be decoded, the null result fails
        // the non-null Bitmap declaration and throws here.
        val bitmap: Bitmap = BitmapFactory.decodeFile(imageFile.path)
        val rotatedBitmap = rotateBitmap(bitmap, imageFile.path)
        return saveBitmap(compressedFile, rotatedBitmap)
    }

    private fun rotateBitmap(src: Bitmap, path: String): Bitmap {
        try {
            val exifInterface = ExifInterface(path)
            // Only the three pure rotations are mapped; mirrored or transposed orientations and a
            // missing tag fall to 0 and leave the bitmap as is.
            val orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            val rotationAngle = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
            return if (rotationAngle != 0) {
                val matrix = Matrix().apply {
                    setRotate(rotationAngle.toFloat())
                }
                // The matrix turns the pixels so the saved JPEG looks upright without needing an
                // EXIF tag; filter=true smooths the rotated pixels.
                Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true)
            } else {
                src
            }
        } catch (e: Exception) {
            // Any failure reading EXIF or rotating is logged and the unrotated source is returned
            // instead.
            e.printStackTrace()
        }
        return src
    }

    private fun saveBitmap(file: File, bitmap: Bitmap): File {
        // Scales so the shorter side is at most 720 px, then writes at JPEG quality 80.
        return file.writeJpeg(bitmap.scaleCompress(720), 80)
    }

    private fun createOutputFile(context: Context): File {
        val uniqueOutFileName = "${context.filesDir.path}/ImageCompress/${System.currentTimeMillis()}.jpg"
        val file = File(uniqueOutFileName)
        file.parentFile?.mkdirs()
        // Names come from the current millisecond, so a clash retries until the clock yields an
        // unused name.
        return if (file.exists()) {
            createOutputFile(context)
        } else file
    }

    private fun File.writeJpeg(bitmap: Bitmap, quality: Int): File {
        val out = FileOutputStream(this)
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        out.flush()
        out.close()
        return this
    }

    private fun Bitmap.scaleCompress(maxSize: Int): Bitmap {
        // Picks the size from the shorter side: if either side is under maxSize, the size stays
        // the same; otherwise the shorter side becomes maxSize and the longer keeps the ratio, for
        // example 1080x1920 becomes 720x1280 and 4000x3000 becomes 960x720, while 600x2000 stays
        // unchanged.
        val (newWidth, newHeight) = when {
            (width < maxSize || height < maxSize) -> width to height
            (width < height) -> maxSize to (maxSize.toFloat() / width * height).toInt()
            (height < width) -> (maxSize.toFloat() / height * width).toInt() to maxSize
            else -> maxSize to maxSize
        }
        return resizeBitmap(newWidth, newHeight)
    }

    private fun Bitmap.resizeBitmap(w: Int, h: Int): Bitmap {
        val width = this.width
        val height = this.height
        val newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(newBitmap)
        // The whole source rect is stretched onto this target rect, so the aspect ratio is
        // whatever w and h give.
        val scaledRect = RectF(0F, 0F, w + 0F, 0 + h.toFloat())
        val paint = Paint()
        paint.isAntiAlias = true
        paint.isFilterBitmap = true

        // Forces anti-aliasing and bitmap filtering on the canvas as well as the paint, for
        // smoother downscaling.
        canvas.drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

        canvas.drawBitmap(
            this,
            Rect(0, 0, width, height),
            scaledRect,
            paint
        )

        canvas.save()
        canvas.restore()
        return newBitmap
    }
}
