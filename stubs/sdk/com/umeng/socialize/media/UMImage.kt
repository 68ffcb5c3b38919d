// Stand-in for Umeng share's UMImage (com.umeng.socialize.media), written from
// com.solrarel.ui.share.ShareDialog: an image to share, from a file, a URL or a bitmap (the bitmap
// may be null where decoding failed). The image is only held; source gives it back.
package com.umeng.socialize.media

import android.content.Context
import android.graphics.Bitmap
import java.io.File

class UMImage private constructor(val source: Any?) {
    enum class CompressStyle {
        SCALE
    }

    var compressFormat: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG
    var compressStyle: CompressStyle = CompressStyle.SCALE
    private var thumbImage: UMImage? = null

    constructor(context: Context, file: File) : this(file)

    constructor(context: Context, url: String) : this(url)

    constructor(context: Context, bitmap: Bitmap?) : this(bitmap)

    fun setThumb(thumb: UMImage) {
        thumbImage = thumb
    }
}
