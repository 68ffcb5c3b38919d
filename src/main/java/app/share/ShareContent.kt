package app.share

import java.io.Serializable

/**
 * 分享内容
 */
open class ShareContent : Serializable
