/*
 * Writes a bitmap to a file as JPEG at quality 100 and returns that file.
 */
package app.bitmap

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream

object BitmapSaver {
    fun saveAsJpeg(file: File, bitmap: Bitmap): File {
        // use closes the stream even if compress throws.
        FileOutputStream(file).use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
        }

        return file
    }
}
