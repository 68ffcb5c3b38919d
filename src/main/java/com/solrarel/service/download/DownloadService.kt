package com.solrarel.service.download

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.IBinder

/**
 * Bound service that screens register with while they show downloads; the downloads themselves
 * run in app.download.DownloadUtil. Each register binds once and its unregister unbinds it.
 */
class DownloadService : Service() {

    override fun onBind(intent: Intent?): IBinder = Binder()

    companion object {
        private val connections = HashMap<ServiceConnection2, ServiceConnection>()

        fun register(context: Context, connection: ServiceConnection2) {
            val serviceConnection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, service: IBinder?) {}
                override fun onServiceDisconnected(name: ComponentName?) {}
            }
            connections[connection] = serviceConnection
            context.bindService(Intent(context, DownloadService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
        }

        fun unregister(context: Context, connection: ServiceConnection2) {
            connections.remove(connection)?.let { context.unbindService(it) }
        }
    }
}
