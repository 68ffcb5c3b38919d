// Stand-in for the CC video SDK's DWIjkMediaPlayer (com.bokecc.sdk.mobile.play), written from
// app.player.cc.CCPlayer. It decodes nothing and draws nothing on the surface: it keeps the
// player's state (source, prepared, playing or paused, position moving with the clock at the set
// speed, seeks, in ms) and calls the listeners the app sets, on the main thread.
// Duration and video size come from the media's metadata where it can be read: the offline file's,
// or for a cloud video id what the platform's MediaMetadataRetriever gives for that id (under
// Robolectric, what a test registers for it). Without it the duration is 0: the position runs on
// and no completion comes. Media the reader refuses, or a missing file, is an error; as in
// ijkplayer, an error the error listener leaves unhandled (returns false) ends in completion, and
// a source is taken only by a new or reset player.
package com.bokecc.sdk.mobile.play

import android.content.Context
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import com.bokecc.sdk.mobile.exception.ErrorCode
import com.bokecc.sdk.mobile.exception.HuodeException
import tv.danmaku.ijk.media.player.IMediaPlayer
import java.io.File

class DWIjkMediaPlayer : IMediaPlayer {
    private val handler = Handler(Looper.getMainLooper())
    private var offlinePath: String? = null
    private var videoId: String? = null
    private var prepared = false
    private var playing = false
    private var positionMs = 0L // position when playback last started, paused or sought
    private var startedAt = 0L // uptime when playback last started
    private var durationMs = 0L
    private var speed = 1f

    private var onPrepared: IMediaPlayer.OnPreparedListener? = null
    private var onCompletion: IMediaPlayer.OnCompletionListener? = null
    private var onSeekComplete: IMediaPlayer.OnSeekCompleteListener? = null
    private var onVideoSizeChanged: IMediaPlayer.OnVideoSizeChangedListener? = null
    private var onError: IMediaPlayer.OnErrorListener? = null
    private var onDreamWinError: OnDreamWinErrorListener? = null

    private val completion = Runnable {
        positionMs = durationMs
        playing = false
        onCompletion?.onCompletion(this)
    }

    val isPlaying: Boolean
        get() = playing

    fun setOnPreparedListener(listener: IMediaPlayer.OnPreparedListener?) {
        onPrepared = listener
    }

    fun setOnCompletionListener(listener: IMediaPlayer.OnCompletionListener?) {
        onCompletion = listener
    }

    fun setOnSeekCompleteListener(listener: IMediaPlayer.OnSeekCompleteListener?) {
        onSeekComplete = listener
    }

    fun setOnVideoSizeChangedListener(listener: IMediaPlayer.OnVideoSizeChangedListener?) {
        onVideoSizeChanged = listener
    }

    fun setOnErrorListener(listener: IMediaPlayer.OnErrorListener?) {
        onError = listener
    }

    fun setOnDreamWinErrorListener(listener: OnDreamWinErrorListener?) {
        onDreamWinError = listener
    }

    fun setOfflineVideoPath(path: String, context: Context) {
        check(offlinePath == null && videoId == null) { "setDataSource in a used state" }
        offlinePath = path
        videoId = null
    }

    fun setVideoPlayInfo(videoId: String, userId: String, apiKey: String, verificationCode: String?, context: Context) {
        check(offlinePath == null && this.videoId == null) { "setDataSource in a used state" }
        this.videoId = videoId
        offlinePath = null
    }

    fun prepareAsync() {
        val path = offlinePath
        val id = videoId
        handler.post {
            when {
                path != null && !File(path).isFile -> error(MediaPlayer.MEDIA_ERROR_IO)
                path == null && id.isNullOrBlank() ->
                    onDreamWinError?.onDreamWinError(HuodeException(ErrorCode.NO_PLAY_SOURCE, "no video id"))
                !readMetadata(path ?: id!!) -> error(MediaPlayer.MEDIA_ERROR_MALFORMED)
                else -> {
                    prepared = true
                    onPrepared?.onPrepared(this)
                }
            }
        }
    }

    private fun error(extra: Int) {
        if (onError?.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, extra) != true) onCompletion?.onCompletion(this)
    }

    private fun readMetadata(path: String): Boolean {
        var width = 0
        var height = 0
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(path)
            durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0
            width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
            height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
        } catch (e: Exception) {
            return false // not a media file the platform can read
        } finally {
            try { retriever.release() } catch (e: Exception) { }
        }
        if (width > 0 && height > 0) onVideoSizeChanged?.onVideoSizeChanged(this, width, height, 1, 1)
        return true
    }

    fun start() {
        if (!prepared || playing) return
        playing = true
        startedAt = SystemClock.uptimeMillis()
        scheduleCompletion()
    }

    fun pause() {
        positionMs = getCurrentPosition()
        playing = false
        handler.removeCallbacks(completion)
    }

    fun stop() {
        pause()
        prepared = false
    }

    fun reset() {
        handler.removeCallbacksAndMessages(null)
        offlinePath = null
        videoId = null
        prepared = false
        playing = false
        positionMs = 0
        durationMs = 0
    }

    fun release() {
        reset()
        onPrepared = null
        onCompletion = null
        onSeekComplete = null
        onVideoSizeChanged = null
        onError = null
        onDreamWinError = null
    }

    fun seekTo(msec: Long) {
        positionMs = if (durationMs > 0) msec.coerceIn(0, durationMs) else msec.coerceAtLeast(0)
        startedAt = SystemClock.uptimeMillis()
        scheduleCompletion()
        handler.post { onSeekComplete?.onSeekComplete(this) }
    }

    fun getCurrentPosition(): Long {
        if (!playing) return positionMs
        val now = positionMs + ((SystemClock.uptimeMillis() - startedAt) * speed).toLong()
        return if (durationMs > 0) now.coerceAtMost(durationMs) else now
    }

    fun getDuration(): Long = durationMs

    fun setSpeed(speed: Float) {
        positionMs = getCurrentPosition()
        startedAt = SystemClock.uptimeMillis()
        this.speed = speed
        scheduleCompletion()
    }

    fun setSurface(surface: Surface?) {
        // no frames are decoded, so nothing is drawn on the surface
    }

    private fun scheduleCompletion() {
        handler.removeCallbacks(completion)
        if (playing && durationMs > 0 && speed > 0) {
            handler.postDelayed(completion, ((durationMs - positionMs) / speed).toLong())
        }
    }
}
