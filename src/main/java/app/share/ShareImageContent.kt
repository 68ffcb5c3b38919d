/*
 * Share payload for an image given as a bitmap, a remote URL or a local file, together with a
 * title, a description and a subject that defaults to a fixed tag string. Each secondary
 * constructor fills exactly one image source and sets the others to null or an empty string. A
 * consumer can therefore find the source by checking bitmap, file and imageUrl.
 */
package app.share

import android.graphics.Bitmap
import java.io.File

/**
 * 图片
 */
class ShareImageContent(
    val title: String,
    val description: String,
    val bitmap: Bitmap?,
    val imageUrl: String,
    val file: File?,
    val sinaSubject : String = "#示例课堂# #日语#"
) : ShareContent() {

    constructor(title: String, description: String, bitmap: Bitmap, sinaSubject : String = "#示例课堂# #日语#") : this(
        title,
        description,
        bitmap,
        "",
        null,
        sinaSubject
    )

    constructor(title: String, description: String, imageUrl: String, sinaSubject : String = "#示例课堂# #日语#") : this(
        title,
        description,
        null,
        imageUrl,
        null,
        sinaSubject
    )

    /**
     * 本地图片文件
     */
    constructor(title: String, description: String, file: File,sinaSubject : String = "#示例课堂# #日语#") : this(
        title,
        description,
        null,
        "",
        file,
        sinaSubject
    )
}
