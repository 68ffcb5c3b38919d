/*
 * Base for concrete players: subclasses implement the abstract playback controls and report back
 * through the constructor callbacks, which cover state, video size, position, completion and
 * available speeds.
 */
package video.player

import android.view.Surface

abstract class BasePlayer(
    val videoInfo: VideoInfo,
    val stateCallback: (PlayerState, String, VideoInfo) -> Unit,
    val videoSizeCallback: (VideoSize) -> Unit,
    val positionCallback: (Position) -> Unit,
    val completionCallback: (VideoInfo) -> Unit,
    val speedCallback: (List<Speed>) -> Unit
) {
    abstract fun setSpeed(speed: Float)
    abstract fun setSurface(surface: Surface)
    abstract fun release()
    abstract fun pause(): Boolean
    abstract fun seekTo(position: Long)
    abstract fun start()
}
