/*
 * Runs video playback in an Android service that is both started and bound, and holds at most one
 * SimplePlayer at a time. The player's callbacks write into LiveData fields. An activity calls
 * bind, which binds when the activity is created and unbinds when it is destroyed. Its Connection
 * observes those LiveData with the activity as the lifecycle owner and forwards each value to a
 * PlayerUI. When playback completes, the player is released before its url is published. A network
 * callback, registered for the service's lifetime, pauses playback on mobile data.
 */
package com.solrarel.service.player

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.view.Surface

import androidx.core.app.ComponentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import app.network.NetworkState

import com.solrarel.service.player.impl.SimplePlayer
import com.solrarel.AppNetwork
import video.player.PlayerState
import video.player.Position
import video.player.VideoSize

class PlayerService : Service(), PlayerControl {

    /**
     * Observers are tied to the owner's lifecycle, so they stop delivering once the activity is
     * destroyed, even if onServiceDisconnected never runs.
     */
    class Connection(private val owner: LifecycleOwner) : ServiceConnection {

        private var binder: Binder? = null

        /**
         * setPlayer is only called from the connect and disconnect callbacks, so a PlayerUI
         * assigned after connecting sees values but gets no setPlayer call until the next
         * connection.
         */
        var playerUI: PlayerUI? = null

        val player: PlayerControl?
            get() = binder?.service

        /**
         * LiveData replays the latest value when observation starts, so a newly connected UI first
         * receives the current state, size and position.
         */
        private val stateObserver = Observer<PlayerState> {
            playerUI?.setState(it)
        }

        private val videoSizeObserver = Observer<VideoSize> {
            playerUI?.setVideoSize(it)
        }

        private val positionObserver = Observer<Position> {
            playerUI?.setPosition(it)
        }

        // Only non-empty urls signal a finished playback
        private val completionObserver = Observer<String> {
            // The completion LiveData starts as an empty string, so this check also drops the
            // value replayed right after connecting.
            if (it.length > 0) {
                playerUI?.completion(it)
            }
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // A binder of another type leaves binder null, so nothing is observed and setPlayer
            // receives null.
            binder = service as? Binder
            binder?.service?.let {
                it.state.observe(owner, stateObserver)
                it.videoSize.observe(owner, videoSizeObserver)
                it.position.observe(owner, positionObserver)
                it.completion.observe(owner, completionObserver)
            }

            playerUI?.setPlayer(binder?.service)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            binder?.service?.let {
                it.state.removeObserver(stateObserver)
                it.videoSize.removeObserver(videoSizeObserver)
                it.position.removeObserver(positionObserver)
                it.completion.removeObserver(completionObserver)
            }

            binder = null

            playerUI?.setPlayer(null)
        }
    }

    /**
     * Created once per service instance and returned to every client that binds.
     */
    private val binder: Binder by lazy { Binder(this) }

    override fun onBind(intent: Intent?): IBinder? = binder

    class Binder(val service: PlayerService) : android.os.Binder()

    private val state = MutableLiveData(PlayerState.stop)
    private val videoSize = MutableLiveData(VideoSize(0, 0))
    private val position = MutableLiveData(Position(0, 0))
    private val completion = MutableLiveData("")

    /**
     * Kept as fields so each new SimplePlayer receives the same callback instances.
     */
    private val stateCallback: (PlayerState) -> Unit = { state.value = it }
    private val videoSizeCallback: (VideoSize) -> Unit = { videoSize.value = it }
    private val positionCallback: (Position) -> Unit = { position.value = it }

    // The finished player is released before its url is published
    private val completionCallback: (String) -> Unit = {
        release()
        completion.value = it
    }

    private var player: SimplePlayer? = null

    companion object {
        private fun bindService(context: Context, connection: Connection) {
            // Starting the service as well as binding it means the unbind in onDestroy does not by
            // itself destroy the service.
            context.startService(Intent(context, PlayerService::class.java))

            context.bindService(Intent(context, PlayerService::class.java), connection, Context.BIND_AUTO_CREATE)
        }

        private fun unbindService(context: Context, connection: Connection) {
            context.unbindService(connection)
        }

        fun bind(activity: ComponentActivity): Connection {
            val connection = Connection(activity)
            // If the activity is already past onCreate when this observer is added, the lifecycle
            // replays onCreate, so binding still happens.
            activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onCreate(owner: LifecycleOwner) {
                    bindService(activity, connection)
                }

                override fun onDestroy(owner: LifecycleOwner) {
                    unbindService(activity, connection)
                }
            })

            return connection
        }
    }

    override fun onCreate() {
        super.onCreate()

        networkState.registerCallback()
    }

    override fun onDestroy() {
        super.onDestroy()
        networkState.unregisterCallback()

        player?.release()
        player = null
    }

    override fun pause() {
        player?.pause()
    }

    override fun release() {
        player?.release()
        player = null
    }

    override fun setSurface(surface: Surface) {
        player?.setSurface(surface)
    }

    override fun play(url: String) {
        // Ignoring an empty url also makes resume do nothing when no player exists.
        if (url.isEmpty()) return

        // A new url replaces the current player
        if (player?.getUrl() != url) {
            // Example: with a player on url a, play(a) only calls start again, while play(b)
            // releases player a and builds a new one for b.
            player?.release()
            player = SimplePlayer(
                url,
                stateCallback,
                videoSizeCallback,
                positionCallback,
                completionCallback,
                application
            )
        }

        player?.start()
    }

    override fun resume() {
        // After a completion, completionCallback has already set player to null, so resume plays
        // nothing until play is called with a url.
        play(player?.getUrl() ?: "")
    }

    override fun seekTo(position: Long) {
        player?.seek(position)
    }

    override fun setSpeed(speed: Float) {
        player?.setSpeed(speed)
    }

    // Pauses playback on mobile data unless AppNetwork.isMobileNetworkPlayOrDownload() holds
    private val networkState: NetworkState by lazy {
        NetworkState(this) {
            // Only pauses; when the network changes back, playback is not resumed here.
            if (it == NetworkState.State.mobile && !AppNetwork.isMobileNetworkPlayOrDownload()) {
                player?.pause()
            }
        }
    }
}
