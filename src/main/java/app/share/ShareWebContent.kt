/*
 * Share payload for a web link with a title, a description and a thumbnail given either as a
 * bitmap or as an image URL. Each secondary constructor sets one thumbnail source and leaves the
 * other null or empty. The subject defaults to an empty string.
 */
package app.share

import android.graphics.Bitmap

/**
 * 网页
 */
class ShareWebContent(
    val url: String,
    val title: String,
    val description: String,
    val bitmap: Bitmap?,
    val imageUrl: String,
    val sinaSubject : String = ""
) : ShareContent() {

    constructor(
        url: String,
        title: String,
        description: String,
        bitmap: Bitmap,
        sinaSubject : String = ""
    ) : this(
        url,
        title,
        description,
        bitmap,
        "",
        sinaSubject
    )

    constructor(
        url: String,
        title: String,
        description: String,
        imageUrl: String,
        sinaSubject : String = ""
    ) : this(
        url,
        title,
        description,
        null,
        imageUrl,
        sinaSubject
    )
}
