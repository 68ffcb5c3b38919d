package video.player

import com.solrarel.player.Player

interface PlayerListener {
    fun setPlayer(player: Player)
    fun setPosition(position: Position)
    fun setVideoSize(size: VideoSize)
    fun setSpeed(speedList: List<Speed>)
    /**
     * Same argument order as BasePlayer.stateCallback: state, message, then video.
     */
    fun onStateChanged(state: PlayerState, msg: String, videoInfo: VideoInfo)
    fun onError(message: String)
}
