// Stand-in for Umeng share's ShareAction (com.umeng.socialize), written from
// com.solrarel.ui.share.ShareDialog. No platform is reached: share() keeps what the action was
// handed (platform, media, subject, text) in [shared], then calls the app's UMShareListener on the
// main thread with onStart and onResult, as a platform does once the share has gone out.
package com.umeng.socialize

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb

class ShareAction(activity: Activity) {
    /** One share as it was handed over: media is the UMWeb or UMImage. */
    class Shared(val platform: SHARE_MEDIA, val media: Any?, val subject: String, val text: String)

    private var platform: SHARE_MEDIA? = null
    private var callback: UMShareListener? = null
    private var media: Any? = null
    private var subject = ""
    private var text = ""

    fun setPlatform(platform: SHARE_MEDIA): ShareAction = apply { this.platform = platform }

    fun setCallback(callback: UMShareListener?): ShareAction = apply { this.callback = callback }

    fun withMedia(web: UMWeb): ShareAction = apply { media = web }

    fun withMedia(image: UMImage): ShareAction = apply { media = image }

    fun withSubject(subject: String): ShareAction = apply { this.subject = subject }

    fun withText(text: String): ShareAction = apply { this.text = text }

    fun share() {
        val platform = platform ?: return
        shared += Shared(platform, media, subject, text)
        val callback = callback ?: return
        Handler(Looper.getMainLooper()).post {
            callback.onStart(platform)
            callback.onResult(platform)
        }
    }

    companion object {
        /** Every share made in this process, oldest first. */
        val shared = ArrayList<Shared>()
    }
}
