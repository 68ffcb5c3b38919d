/*
 * Ties a DownloadServiceConnection to an activity's lifecycle: it registers with DownloadService
 * when the owner is created and unregisters when the owner is destroyed.
 */
package com.solrarel.service.download

import androidx.core.app.ComponentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

class DownloadServiceBindObserver(
    private val activity: ComponentActivity,
    private val serviceConnection: DownloadServiceConnection
) : DefaultLifecycleObserver {
    override fun onCreate(owner: LifecycleOwner) {
        DownloadService.register(activity, serviceConnection)
    }

    /**
     * Passes the same activity and connection used in onCreate, so registration and unregistration
     * stay paired.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        DownloadService.unregister(activity, serviceConnection)
    }
}
