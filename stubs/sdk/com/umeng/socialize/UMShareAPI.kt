// Stand-in for Umeng share's UMShareAPI (com.umeng.socialize), written from
// com.solrarel.ui.share.ShareDialog. No share platform client is reachable through this stand-in,
// so every platform reports as not installed, and no share is ever in flight for onActivityResult.
package com.umeng.socialize

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.umeng.socialize.bean.SHARE_MEDIA

class UMShareAPI private constructor() {
    fun isInstall(activity: Activity, platform: SHARE_MEDIA): Boolean = false

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    companion object {
        private val instance = UMShareAPI()

        fun get(context: Context): UMShareAPI = instance
    }
}
