package com.solrarel.service.download

import app.download.db.DownloadInfo

class DownloadServiceConnection {
    /** The download service's binder while bound. */
    var binder: DownloadService.DownloadBinder? = null

    /**
     * Adapts a plain callback to a lifecycle Observer, forwarding each DownloadInfo unchanged.
     */
    class Observer(private val callback: (DownloadInfo) -> Unit) : androidx.lifecycle.Observer<DownloadInfo> {
        override fun onChanged(t: DownloadInfo) {
            callback(t)
        }
    }
}
