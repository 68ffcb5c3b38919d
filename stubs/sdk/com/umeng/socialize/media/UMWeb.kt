// Stand-in for Umeng share's UMWeb (com.umeng.socialize.media), written from
// com.solrarel.ui.share.ShareDialog: a web page to share. The share stand-in sends nothing, so
// the page's fields are only held.
package com.umeng.socialize.media

class UMWeb(val url: String) {
    private var title = ""
    private var description = ""
    private var thumb: UMImage? = null

    fun setTitle(title: String) {
        this.title = title
    }

    fun setDescription(description: String) {
        this.description = description
    }

    fun setThumb(thumb: UMImage) {
        this.thumb = thumb
    }
}
