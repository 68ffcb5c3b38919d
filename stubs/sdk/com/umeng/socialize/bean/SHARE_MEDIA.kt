// Stand-in for Umeng share's platform enum SHARE_MEDIA (com.umeng.socialize.bean): the platforms
// that com.solrarel.ui.share.ShareDialog and app.share.ShareTarget name.
package com.umeng.socialize.bean

enum class SHARE_MEDIA {
    WEIXIN,
    WEIXIN_CIRCLE,
    QQ,
    SINA
}
