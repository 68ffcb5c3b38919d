package com.solrarel.service.download

import app.download.db.DownloadInfo as CachedVideo

class ServiceConnection2 {
    /** The download service's binder while bound. */
    var binder: DownloadService.DownloadBinder? = null

    /**
     * Adapts a plain callback to a lifecycle Observer, forwarding each CachedVideo unchanged.
     */
    class Observer(private val callback: (CachedVideo) -> Unit) : androidx.lifecycle.Observer<CachedVideo> {
        override fun onChanged(t: CachedVideo) {
            callback(t)
        }
    }
}
