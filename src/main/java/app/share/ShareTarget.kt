package app.share

import com.umeng.socialize.bean.SHARE_MEDIA

/**
 * 分享目标
 */
class ShareTarget(
    val iconRes: Int, val labelRes: Int,
    val channel: SHARE_MEDIA,
    val notInstallRes: Int
)
