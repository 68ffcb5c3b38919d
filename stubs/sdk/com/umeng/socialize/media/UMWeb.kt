// Stand-in for Umeng share's UMWeb (com.umeng.socialize.media), written from
// com.solrarel.ui.share.ShareDialog: a web page to share. It keeps the page's fields, which read
// back through getTitle, getDescription and getThumbImage as in the SDK.
package com.umeng.socialize.media

class UMWeb(val url: String) {
    private var webTitle = ""
    private var webDescription = ""
    private var thumb: UMImage? = null

    fun setTitle(title: String) {
        webTitle = title
    }

    fun setDescription(description: String) {
        webDescription = description
    }

    fun setThumb(thumb: UMImage) {
        this.thumb = thumb
    }

    fun getTitle(): String = webTitle

    fun getDescription(): String = webDescription

    fun getThumbImage(): UMImage? = thumb
}
