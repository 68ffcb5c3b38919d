// Stand-in for Umeng share's WeChat callback screen WXCallbackActivity
// (com.umeng.socialize.weixin.view), which com.solrarel.wxapi.WXEntryActivity extends. No share
// goes out through the Umeng stand-in, so no WeChat reply is waiting here: the screen closes.
package com.umeng.socialize.weixin.view

import android.app.Activity
import android.os.Bundle

open class WXCallbackActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
