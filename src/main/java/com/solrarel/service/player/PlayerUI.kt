package com.solrarel.service.player

import video.player.PlayerState
import video.player.Position
import video.player.VideoSize

/**
 * A view that shows the player service's state; PlayerService.Connection forwards each update and
 * the url of each finished playback.
 */
interface PlayerUI {
    fun setPlayer(player: PlayerControl?)
    fun setState(state: PlayerState)
    fun setVideoSize(size: VideoSize)
    fun setPosition(position: Position)
    fun completion(url: String)
}
