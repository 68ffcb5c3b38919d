/*
 * Wraps one MediaPlayer for a single url, moving through stop, loading, play and pause and
 * reporting each change, the video size, the position and completion through the constructor's
 * callbacks. The first start prepares asynchronously and the prepared listener begins playback;
 * starts on an already prepared player play at once. release frees the MediaPlayer and returns the
 * state to stop.
 */
package com.solrarel.service.player.impl

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Surface
import app.download.db.DownloadDB
import video.player.PlayerState
import video.player.Position
import video.player.VideoSize
import java.io.File

/**
 * Plays one url with the platform MediaPlayer; a finished download of the url plays from its file.
 * Made and driven on the main thread, so every callback arrives there.
 */
class SimplePlayer(
    private val url: String,
    private val stateCallback: (PlayerState) -> Unit,
    private val videoSizeCallback: (VideoSize) -> Unit,
    private val positionCallback: (Position) -> Unit,
    private val completionCallback: (String) -> Unit,
    private val context: Context
) {
    private val player = MediaPlayer()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set once preparation finishes and cleared on error or release; while true, start and seek
     * act on the player directly.
     */
    private var isPrepared = false
    private var speed = 1f
    /**
     * Every assignment, even of the same value, calls stateCallback, so the UI sees each
     * transition as it happens.
     */
    private var state = PlayerState.stop
        set(value) {
            field = value
            stateCallback(value)
        }

    // Reports the position once a second while playing.
    private val positionTask = object : Runnable {
        override fun run() {
            if (player.isPlaying) {
                positionCallback(Position(player.currentPosition.toLong(), player.duration.toLong()))
                // Reposts itself only while playing, so the chain stops on pause or completion and
                // startPlay has to post it again.
                handler.postDelayed(this, 1000)
            }
        }
    }

    init {
        player.setOnPreparedListener {
            isPrepared = true
            // A pause while loading keeps it paused until the next start.
            if (state == PlayerState.loading) startPlay()
        }
        player.setOnVideoSizeChangedListener { _, width, height -> videoSizeCallback(VideoSize(width, height)) }
        player.setOnCompletionListener {
            handler.removeCallbacks(positionTask)
            state = PlayerState.stop
            completionCallback(url)
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener.
        player.setOnErrorListener { _, _, _ ->
            isPrepared = false
            state = PlayerState.stop
            true
        }
    }

    fun getUrl() = url

    fun start() {
        if (isPrepared) {
            startPlay()
            return
        }
        // A second start while preparing does nothing, so prepareAsync is never queued twice.
        if (state == PlayerState.loading) return
        state = PlayerState.loading
        try {
            // reset returns the player to idle so a data source can be set, including after an
            // earlier error.
            player.reset()
            val file = DownloadDB.getFile(url)
            // An empty stored path or a missing file falls back to streaming the url itself.
            if (file.isNotEmpty() && File(file).exists()) player.setDataSource(file)
            else player.setDataSource(context, Uri.parse(url))
            player.prepareAsync()
        } catch (e: Exception) {
            e.printStackTrace()
            state = PlayerState.stop
        }
    }

    private fun startPlay() {
        player.start()
        // A speed chosen while not playing takes effect here, e.g. 1.5 set during a pause applies
        // on resume.
        if (speed != 1f) applySpeed()
        state = PlayerState.play
        // Removing first keeps a single position chain when start is called while already playing.
        handler.removeCallbacks(positionTask)
        handler.post(positionTask)
    }

    fun pause() {
        if (player.isPlaying) player.pause()
        // Only play and loading move to pause, so pausing a stopped player reports nothing.
        if (state == PlayerState.play || state == PlayerState.loading) state = PlayerState.pause
    }

    fun release() {
        handler.removeCallbacks(positionTask)
        player.release()
        isPrepared = false
        state = PlayerState.stop
    }

    fun seek(position: Long) {
        // Seeks before preparation are dropped, not queued; the Long position is narrowed to
        // MediaPlayer's Int milliseconds.
        if (isPrepared) player.seekTo(position.toInt())
    }

    /** Applied now while playing, else on the next start. */
    fun setSpeed(speed: Float) {
        this.speed = speed
        if (player.isPlaying) applySpeed()
    }

    // Playback speed needs Android 6.0; older systems keep normal speed.
    private fun applySpeed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) player.playbackParams = player.playbackParams.setSpeed(speed)
    }

    fun setSurface(surface: Surface) = player.setSurface(surface)
}
