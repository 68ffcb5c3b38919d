package com.solrarel.service.player

import android.view.Surface

/**
 * What a player UI may ask of the player service: play a url, draw on a surface, seek, change
 * speed, pause, resume, release.
 */
interface PlayerControl {
    fun play(url: String)
    fun setSurface(surface: Surface)
    fun seekTo(position: Long)
    fun setSpeed(speed: Float)
    fun resume()
    fun pause()
    fun release()
}
