// Stand-in for Umeng share's ShareAction (com.umeng.socialize), written from
// com.solrarel.ui.share.ShareDialog. Nothing can be shared through this stand-in: share() calls the
// app's UMShareListener on the main thread with onStart, then onError saying that the platform is
// not available.
package com.umeng.socialize

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb

class ShareAction(activity: Activity) {
    private var platform: SHARE_MEDIA? = null
    private var callback: UMShareListener? = null

    fun setPlatform(platform: SHARE_MEDIA): ShareAction = apply { this.platform = platform }

    fun setCallback(callback: UMShareListener?): ShareAction = apply { this.callback = callback }

    fun withMedia(web: UMWeb): ShareAction = this

    fun withMedia(image: UMImage): ShareAction = this

    fun withSubject(subject: String): ShareAction = this

    fun withText(text: String): ShareAction = this

    fun share() {
        val platform = platform ?: return
        val callback = callback ?: return
        Handler(Looper.getMainLooper()).post {
            callback.onStart(platform)
            callback.onError(platform, UnsupportedOperationException("$platform: sharing is not available"))
        }
    }
}
