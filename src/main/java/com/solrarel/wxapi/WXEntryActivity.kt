/*
 * Reuses the social library's WeChat callback handling without adding any behaviour.
 */
package com.solrarel.wxapi

import com.umeng.socialize.weixin.view.WXCallbackActivity

class WXEntryActivity : WXCallbackActivity()
