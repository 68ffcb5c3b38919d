/*
 * Extension that writes a bitmap to a file as JPEG.
 */
package app.bitmap

import android.graphics.Bitmap
import java.io.File

fun Bitmap.save(file: File): File {
    return BitmapSaver.saveAsJpeg(file, this)
}
