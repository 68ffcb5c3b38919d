/*
 * Commands a player by attaching a surface, source and listener, and by driving prepare, seek,
 * speed, pause and release.
 */
package video.player

import android.view.Surface

interface PlayerController {
    fun setSurface(surface: Surface)
    fun setSource(source: String)
    fun prepare()
    fun seekTo(position: Long)
    fun setSpeed(speed: Speed)
    fun pause()
    fun setListener(listener: PlayerListener)
    fun release()
}
