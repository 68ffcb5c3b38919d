/*
 * Wraps a CC DWIjkMediaPlayer behind BasePlayer, turning its listener callbacks into PlayerState
 * changes and position, size, speed and completion callbacks. start() moves the player to loading,
 * picks a downloaded file or an online id and prepares it asynchronously; the prepared listener
 * then restores the saved position and calls startPlay(). While playing, a coroutine on mainScope
 * polls progress once a second and saves it through PlaybackHelper. After release() the scope is
 * cancelled and the player released, so the instance cannot be restarted.
 */
package app.player.cc

import android.content.Context
import android.view.Surface
import com.bokecc.sdk.mobile.exception.HuodeException
import com.bokecc.sdk.mobile.play.DWIjkMediaPlayer
import com.bokecc.sdk.mobile.play.OnDreamWinErrorListener
import app.common.ErrorMessages
import app.download.db.DownloadDB
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.danmaku.ijk.media.player.IMediaPlayer
import video.player.BasePlayer
import video.player.PlaybackHelper
import video.player.PlayerState
import video.player.Position
import video.player.Speed
import video.player.VideoInfo
import video.player.VideoSize
import java.io.File

/**
 * CC视频播放内核封装.
 */
class CCPlayer(
    videoInfo: VideoInfo,
    stateCallback: (PlayerState, String, VideoInfo) -> Unit,
    videoSizeCallback: (VideoSize) -> Unit,
    positionCallback: (Position) -> Unit,
    completionCallback: (VideoInfo) -> Unit,
    speedCallback: (List<Speed>) -> Unit,
    private val context: Context,
) : BasePlayer(videoInfo, stateCallback, videoSizeCallback, positionCallback, completionCallback, speedCallback) {

    private val player: DWIjkMediaPlayer
    private var videoWidth = 0 //视频真实宽
    private var videoHeight = 0
    private var currentPosition: Long = 0 //当期时间
    private var duration: Long = 0 //视频长度
    private var positionJob: Job? = null
    private val mainScope = MainScope()
    /**
     * Every assignment, even of the same value, calls stateCallback with the current errorMsg, so
     * errorMsg must be set before the state changes.
     */
    private var currentState = PlayerState.stop
        set(value) {
            field = value
            stateCallback(value, errorMsg, videoInfo)
        }
    private var errorMsg = ""


    // 当ijk加载完可以开始的时候
    private val onPreparedListener = IMediaPlayer.OnPreparedListener {
        // Only a prepare started by start() begins playback; if pause() ran while loading, the
        // state is pause and playback waits for the next start().
        if (currentState == PlayerState.loading) {
            setStartPosition()
            startPlay()
        }
    }

    // 当视频播放完成回调
    private val onCompletionListener = IMediaPlayer.OnCompletionListener {
        // Saving the duration as the position lets setStartPosition() see the video as finished
        // and restart it from 0 next time.
        PlaybackHelper.saveCurrentPosition(videoInfo, duration)
        currentState = PlayerState.stop
        completionCallback(videoInfo)
    }

    // 视频快进完成时候
    private val onSeekCompleteListener = IMediaPlayer.OnSeekCompleteListener {
        // Ends the loading state set by seekTo(); it also follows the seek made in
        // setStartPosition().
        currentState = PlayerState.play
    }


    //视频尺寸变化回调
    private val onVideoSizeChangedListener =
        IMediaPlayer.OnVideoSizeChangedListener { mp, width, height, sarNum, sarDen ->
            videoWidth = width
            videoHeight = height
            // The width and height are forwarded unchanged, without the sample aspect ratio.
            videoSizeCallback(VideoSize(width, height))
        }

    //视频异常监听
    private val onErrorListener = IMediaPlayer.OnErrorListener { mp, what, extra ->
        errorState("$what$extra")
        // what and extra are joined with no separator, so what 1 and extra 2 give "12"; returning
        // true marks the error as handled.
        true
    }

    private val onDreamWinErrorListener = OnDreamWinErrorListener { huodeException ->
        errorState(ErrorMessages.describeError(huodeException))
    }

    init {
        stateCallback(PlayerState.INIT, "", videoInfo)
        player = DWIjkMediaPlayer()
        player.setOnPreparedListener(onPreparedListener)
        player.setOnCompletionListener(onCompletionListener)
        player.setOnSeekCompleteListener(onSeekCompleteListener)
        player.setOnVideoSizeChangedListener(onVideoSizeChangedListener)
        player.setOnErrorListener(onErrorListener)
        player.setOnDreamWinErrorListener(onDreamWinErrorListener)
    }

    /**
     * 查询本地是否有数据库下载
     */
    private fun getLocalFile(): String? {
        // Returns the path only when the download record is non-empty and the file still exists on
        // disk.
        val file = DownloadDB.getFile(videoInfo.videoId)
        return if (file.isNotEmpty() && File(file).exists()) {
            file
        } else {
            null
        }
    }

    /**
     * 查找缓存的快进记录
     * 若当前播放进度和视频时长一致，则从头开始播放
     */
    private fun setStartPosition() {
        var playProgress = PlaybackHelper.loadCurrentPosition(videoInfo)
        val videoDuration = PlaybackHelper.loadDuration(videoInfo)
        // A saved position equal to the saved duration means the last play finished, so 120000 of
        // 120000 restarts at 0; a position of 0 or with no duration is used as saved.
        if (playProgress > 0 && videoDuration > 0 && playProgress == videoDuration) {
            playProgress = 0
        }

        player.seekTo(playProgress)
    }

    private fun startPlay() {
        currentState = PlayerState.play
        player.start() //开始播放
        // Reapplies the chosen speed after each start, so a speed picked earlier also applies to
        // the new playback.
        setSpeed(currentSpeed)
        startPositionRunnable()
    }

    /**
     * 播放进度监听
     */
    private fun startPositionRunnable() {
        // Cancels any earlier polling job so that resuming never runs two loops.
        positionJob?.cancel()
        positionJob = mainScope.launch {
            // The loop ends as soon as the player stops playing, so pausing stops polling and
            // startPlay() launches a new loop.
            while (player.isPlaying) {
                currentPosition = player.getCurrentPosition()
                duration = player.getDuration()
                positionCallback(Position(currentPosition, duration))
                PlaybackHelper.saveCurrentPosition(videoInfo, currentPosition)
                PlaybackHelper.saveDuration(videoInfo, duration)
                delay(1000)
            }
        }
    }


    //region 播放器内部状态处理
    private fun errorState(msg: String) {
        // Stored before the state change so the callback reports this message.
        errorMsg = msg
        currentState = PlayerState.error
    }

    override fun start() {
        // Calls while loading or playing are ignored; pause resumes without reloading.
        if (currentState != PlayerState.loading && currentState != PlayerState.play) {
            if (currentState == PlayerState.pause) {
                startPlay()
                return
            }

            currentState = PlayerState.loading
            player.reset() // a player used before (an error, a completion) takes a new source only after a reset
            val localPath = getLocalFile()
            // Without a downloaded file the videoId is used; it is passed as an online id unless a
            // file with that name exists.
            val fileName = localPath ?: videoInfo.videoId
            if (File(fileName).exists()) {
                //本地文件地址
                player.setOfflineVideoPath(fileName, context)
            } else {
                //云端地址
                player.setVideoPlayInfo(fileName, "", "", null, context)
            }

            player.prepareAsync()
        }
    }

    override fun pause(): Boolean {
        // Returns true only from play or loading; pausing while loading sets pause before the
        // player is playing.
        if (currentState == PlayerState.play || currentState == PlayerState.loading) {
            if (player.isPlaying) {
                player.pause()
            }
            currentState = PlayerState.pause
            return true
        }

        return false
    }

    override fun release() {
        // Cancelling the scope ends polling, and later launches on it never run.
        mainScope.cancel()
        if (player.isPlaying) {
            player.stop()
        }
        player.reset()
        player.release()
        currentState = PlayerState.stop
    }

    override fun seekTo(position: Long) {
        if (player.isPlaying) {
            currentState = PlayerState.loading
            val videoDuration = player.getDuration()
            var seekPosition = position
            // Seeks only while playing and clamps the target into the duration: with 60000, 70000
            // becomes 60000 and -5 becomes 0.
            if (0 > seekPosition || videoDuration < seekPosition) {
                seekPosition = if (seekPosition < 0) 0 else if (seekPosition > videoDuration) videoDuration else seekPosition
            }

            player.seekTo(seekPosition)
        }
    }

    //region 播放速度
    private val speedList = arrayListOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
    /**
     * Starts at 1x; startPlay() reapplies this value each time playback starts.
     */
    private var currentSpeed = 1f

    override fun setSpeed(speed: Float) {
        currentSpeed = speed
        player.setSpeed(speed)
        // Sends all six options with the chosen one marked; a speed outside the list leaves none
        // marked, e.g. 1.5f marks only 1.5.
        speedCallback(speedList.map { Speed(it, it == currentSpeed) })
    }

    /**
     * 设置渲染器对象
     */
    override fun setSurface(surface: Surface) {
        player.setSurface(surface)
    }

}
