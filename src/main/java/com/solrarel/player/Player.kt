/*
 * Manages one player over a playlist of videos, tied to the activity's lifecycle and network
 * state. start() picks a video and confirm() may ask before playing on mobile data. initPlayer
 * rebuilds the CCPlayer only when the video changes, and startPermission starts it and records
 * startTime. Player callbacks are posted to the main looper and passed to the attached
 * PlayerListener and to currentPlay. Pausing, releasing and completion submit a watch record from
 * startTime, which submitProgress resets to zero so one session is sent once.
 */
package com.solrarel.player

import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.view.Surface
import androidx.activity.ComponentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.solrarel.AppNetwork
import app.common.LiveEvent
import com.solrarel.UserSession
import app.api.RequestLauncher
import app.api.dataOrNull
import learn.api.LearnClient
import app.network.NetworkState
import app.toast.showToast
import app.download.db.DownloadDB
import app.player.cc.CCPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import java.io.File
import video.player.BasePlayer
import video.player.PlaybackHelper
import video.player.PlayerListener
import video.player.PlayerState
import video.player.Position
import video.player.Speed
import video.player.VideoInfo
import video.player.VideoSize

class Player(private val activity: ComponentActivity, private val currentPlay: ((VideoInfo, PlayerState) -> Unit)?) {
    companion object {
        /**
         * Shared by every Player instance; submitProgress sets it to the VideoInfo after a watch
         * record is sent, so observers can refresh.
         */
        private val sharedState = LiveEvent<Any>()
        fun getSharedState() = sharedState
    }

    var isPermission = true
    /**
     * Set to false once the user taps the positive button, so later videos in this Player play on
     * mobile data without asking again.
     */
    private var isShowConfirm = true
    fun setShowConfirm(isShowConfirm: Boolean) { this.isShowConfirm = isShowConfirm }
    private var videoList = ArrayList<VideoInfo>()
    private var playerUI: PlayerListener? = null
    private var player: BasePlayer? = null
    /**
     * Pauses playback when the connection becomes mobile and AppNetwork disallows mobile playback;
     * the callback is registered in onResume and unregistered in onDestroy.
     */
    private val networkState = NetworkState(activity) {
        when {
            it == NetworkState.State.mobile && !AppNetwork.isMobileNetworkPlayOrDownload() -> {
                player?.pause()
            }
        }
    }
    /**
     * Wall-clock milliseconds when playback last started; zero means there is no unreported
     * session, and submitProgress then does nothing.
     */
    private var startTime = 0L

    private val activityObserver = object : DefaultLifecycleObserver {
        override fun onResume(owner: LifecycleOwner) {
            networkState.registerCallback()
        }

        override fun onPause(owner: LifecycleOwner) {
            pause()
        }

        override fun onDestroy(owner: LifecycleOwner) {
            networkState.unregisterCallback()
            release()
        }
    }

    init {
        // Registered at construction so onPause pauses and reports progress, and onDestroy
        // releases the player along with the network callback.
        activity.lifecycle.addObserver(activityObserver)
    }

    private val context get() = activity.applicationContext
    private val coroutineScope: CoroutineScope by lazy { CoroutineScope(Dispatchers.Main) }
    private val mainHandler = Handler(Looper.getMainLooper())

    private fun isLocalVideo(videoId: String): Boolean {
        return File(DownloadDB.getFile(videoId)).exists()
    }

    // 非wifi网络且视频未下载时，先询问是否播放
    private fun confirm(videoId: String, onStart: () -> Unit) {
        // Asks only when mobile playback is disallowed, the current network is mobile, the video
        // has no downloaded file and asking is still enabled; otherwise onStart runs at once.
        // Cancel leaves playback unstarted.
        if (!AppNetwork.isMobileNetworkPlayOrDownload() && NetworkState.getCurrentState(context) == NetworkState.State.mobile && !isLocalVideo(videoId) && isShowConfirm) {
            AlertDialog.Builder(activity)
                .setTitle("提示")
                .setMessage("当前非wifi网络是否播放？")
                .setPositiveButton("播放") { _, _ ->
                    onStart()
                    isShowConfirm = false
                }
                .setNegativeButton("取消", null)
                .create()
                .show()
        } else {
            onStart()
        }
    }

    fun pause() {
        // Progress is reported only when the player's pause() returns true.
        if (player?.pause() == true) {
            player?.videoInfo?.let { submitProgress(it, startTime, System.currentTimeMillis()) }
        }
    }

    fun release() {
        // Reported before release, because player becomes null afterwards and its videoInfo is
        // lost.
        player?.videoInfo?.let { submitProgress(it, startTime, System.currentTimeMillis()) }
        player?.release()
        player = null
    }

    fun initPlayer() = start()

    fun resume() {
        start()
    }

    fun start() {
        val videoInfo = player?.videoInfo
        // 判断是否为空、或者不在视频列表中，播放列表中的最后一个
        val playNext = videoList.firstOrNull { videoInfo == it } ?: videoList.lastOrNull()
        if (playNext != null) {
            start(playNext)
        }
    }

    private val stateCallback: (PlayerState, String, VideoInfo) -> Unit = { state, msg, videoInfo ->
        mainHandler.post {
            playerUI?.onStateChanged(state, msg, videoInfo)
            currentPlay?.invoke(videoInfo, state)
        }
    }

    private val videoSizeCallback: (VideoSize) -> Unit = { videoSize ->
        mainHandler.post {
            playerUI?.setVideoSize(videoSize)
        }
    }

    private val positionCallback: (Position) -> Unit = { position ->
        mainHandler.post {
            playerUI?.setPosition(position)
        }
    }

    private val completionCallback: (VideoInfo) -> Unit = {
        mainHandler.post {
            // release() also submits progress for the finished video. For list [A, B, C], A
            // completing gives index 0 and starts B; C completing gives getOrNull(3) = null, so
            // playback stops.
            release()
            val index = videoList.indexOf(it)
            val next = if (index == -1) null else videoList.getOrNull(index + 1)

            if (next != null) {
                start(next)
            }
        }
    }

    private val speedCallback: (List<Speed>) -> Unit = {
        mainHandler.post {
            playerUI?.setSpeed(it)
        }
    }

    private fun initPlayer(videoInfo: VideoInfo) {
        val playVideoInfo = player?.videoInfo

        // Equal VideoInfo keeps the existing player, so resume() or start() on the current video
        // does not recreate it.
        if (playVideoInfo != videoInfo) {
            release()
            player = CCPlayer(
                videoInfo,
                stateCallback,
                videoSizeCallback,
                positionCallback,
                completionCallback,
                speedCallback,
                context
            )
        }
    }

    fun start(videoInfo: VideoInfo) {
        // Nothing plays until setVideoList has supplied a non-empty list.
        if (videoList.isNotEmpty() && videoInfo.videoId.isNotEmpty()) {
            confirm(videoInfo.videoId) {
                initPlayer(videoInfo)
                startPermission(videoInfo)
            }
        }
    }

    private fun startPermission(videoInfo: VideoInfo): Job {
        return RequestLauncher.launch(coroutineScope, {
            player?.start()
            startTime = System.currentTimeMillis()
        }, null, null, null, {
            // Failures from the launched block surface as an error state with the message, through
            // the same path as player events.
            stateCallback(PlayerState.error, it.orEmpty(), videoInfo)
        })
    }

    private fun remindTime(time: Int): Job {
        return RequestLauncher.launch(coroutineScope, {
            if (time <= 0) {
                return@launch
            }
            for (it in 0 until time) {
                delay(1000)
            }
            playerUI?.onError("已观看30分钟，今日已获得10个积分。")
        }, null, null, null, null)
    }

    // 提交本次观看记录，提交后通知观察者
    private fun submitProgress(videoInfo: VideoInfo, startTime: Long, endTime: Long): Job {
        return RequestLauncher.launch(coroutineScope, {
            // Checks the field this.startTime, not the parameter, then clears it so a second
            // submit for the same session returns early.
            if (videoInfo.videoId.isEmpty() || this.startTime == 0L || !UserSession.isLogin() || videoInfo.mealId == 0 || videoInfo.id == 0 || videoInfo.childOne == 0 || videoInfo.childtypeId == 0 || videoInfo.videoName.isEmpty()) {
                return@launch
            } else {
                this.startTime = 0
            }
            val position = PlaybackHelper.getPosition(videoInfo)
            val duration = PlaybackHelper.getDuration(videoInfo)
            // Example: startTime 10_000 and endTime 70_500 give 60_500 ms, sent as 60 seconds;
            // position and duration are also cut to whole seconds.
            val watchTime = endTime - startTime // 播放多久
            // Skips when position or duration is zero or the clock went backwards.
            if (position == 0L || duration == 0L || watchTime < 0L) {
                return@launch
            }
            LearnClient.addVideoRecord(videoInfo.mealId, videoInfo.childOne, videoInfo.childtypeId, videoInfo.id, videoInfo.videoName, (watchTime / 1000).toInt(), (position / 1000).toInt(), (duration / 1000).toInt()).dataOrNull()
            getSharedState().value = videoInfo
        }, null, null, null, {
            // Errors are shown as a toast on the main thread.
            mainHandler.post {
                showToast(context, it)
            }
        })
    }

    /**
     * These forwarders do nothing while no player exists, for example after release().
     */
    fun seek(position: Long) {
        player?.seekTo(position)
    }

    fun setSurface(surface: Surface) {
        player?.setSurface(surface)
    }

    fun setSpeed(speed: Speed) {
        player?.setSpeed(speed.speed)
    }

    fun setPlayerUI(ui: PlayerListener) {
        // The UI gets a back-reference so it can call seek, setSpeed and setSurface.
        ui.setPlayer(this)
        this.playerUI = ui
    }

    fun setVideoList(list: List<VideoInfo>, initIndex: Int = -1) {
        // Copied, so later edits to the caller's list do not change the playlist.
        videoList = ArrayList(list)
        // An initIndex of -1 or out of range falls back to the last item; this only prepares the
        // player, without starting it.
        list.getOrNull(initIndex)?.let {
            initPlayer(it)
        } ?: list.lastOrNull()?.let {
            initPlayer(it)
        }
    }

    fun getVideoList(): ArrayList<VideoInfo> {
        // Returns the internal list itself, so changes made by callers affect start() and
        // next-video selection.
        return videoList
    }
}
