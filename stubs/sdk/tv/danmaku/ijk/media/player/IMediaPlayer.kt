// Stand-in for ijkplayer's IMediaPlayer (tv.danmaku.ijk.media.player): the player type and the
// listener interfaces that app.player.cc.CCPlayer sets on the CC SDK's DWIjkMediaPlayer.
package tv.danmaku.ijk.media.player

interface IMediaPlayer {
    fun interface OnPreparedListener {
        fun onPrepared(mp: IMediaPlayer)
    }

    fun interface OnCompletionListener {
        fun onCompletion(mp: IMediaPlayer)
    }

    fun interface OnSeekCompleteListener {
        fun onSeekComplete(mp: IMediaPlayer)
    }

    fun interface OnVideoSizeChangedListener {
        fun onVideoSizeChanged(mp: IMediaPlayer, width: Int, height: Int, sarNum: Int, sarDen: Int)
    }

    fun interface OnErrorListener {
        fun onError(mp: IMediaPlayer, what: Int, extra: Int): Boolean
    }
}
