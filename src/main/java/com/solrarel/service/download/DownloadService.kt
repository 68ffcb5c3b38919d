package com.solrarel.service.download

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.IBinder
import androidx.core.app.ComponentActivity
import app.download.DownloadUtil
import app.download.db.DownloadInfo

/**
 * Bound service that screens register with while they show downloads; its binder starts
 * downloads in app.download.DownloadUtil. Each register binds once and its unregister unbinds it.
 */
class DownloadService : Service() {

    override fun onBind(intent: Intent?): IBinder = DownloadBinder()

    class DownloadBinder : Binder() {
        /** [dir] is the meal name and its parents' names joined by "-", e.g. "A-B-C". */
        fun download(url: String, name: String, dir: String, type: Int) =
            DownloadUtil.startDownload(dir.substringBefore("-"), dir.split("-").drop(1), name, url, type)
    }

    /** A screen's connection: the binder once bound, null before. */
    class Connection(private val connection: DownloadServiceConnection) {
        val binder: DownloadBinder? get() = connection.binder
    }

    companion object {
        private val connections = HashMap<DownloadServiceConnection, ServiceConnection>()

        /** Binds while [activity] lives and hands it each download update through [callback]. */
        fun connect(activity: ComponentActivity, callback: (DownloadInfo) -> Unit): Connection {
            val connection = DownloadServiceConnection()
            activity.lifecycle.addObserver(DownloadServiceBindObserver(activity, connection))
            DownloadUtil.callbackData.observe(activity, DownloadServiceConnection.Observer(callback))
            return Connection(connection)
        }

        fun register(context: Context, connection: DownloadServiceConnection) {
            val serviceConnection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                    connection.binder = service as? DownloadBinder
                }
                override fun onServiceDisconnected(name: ComponentName?) {
                    connection.binder = null
                }
            }
            connections[connection] = serviceConnection
            context.bindService(Intent(context, DownloadService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
        }

        fun unregister(context: Context, connection: DownloadServiceConnection) {
            connections.remove(connection)?.let { context.unbindService(it) }
        }
    }
}
