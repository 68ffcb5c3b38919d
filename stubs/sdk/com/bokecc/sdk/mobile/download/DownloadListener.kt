// Stand-in for the CC video SDK's DownloadListener (com.bokecc.sdk.mobile.download), written from
// app.download.cc.CCDownload, which extends it. Status codes seen there: 100 wait, 200 downloading,
// 300 pause, 400 finish.
package com.bokecc.sdk.mobile.download

import com.bokecc.sdk.mobile.exception.HuodeException

abstract class DownloadListener {
    abstract fun handleCancel(videoId: String?)

    abstract fun handleException(exception: HuodeException?, errorCode: Int)

    abstract fun handleProcess(current: Long, total: Long, videoId: String?)

    abstract fun handleStatus(videoId: String?, status: Int)

    abstract fun getFormat(format: String?)
}
