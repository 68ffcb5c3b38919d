/*
 * Renders a video on a TextureView and drives it through a PlayerControl, while the player pushes
 * state, position, size and completion back through the PlayerUI callbacks. A list of video ids
 * comes in through setUrl. The start button plays a downloaded copy straight away, and otherwise
 * checks the network, asking first on a non-WiFi connection. A tap toggles a control overlay that
 * hides itself after six seconds, and a vertical drag changes the music volume. Starting can be
 * requested before a player exists: setUrl records the request and setPlayer carries it out.
 */
package com.solrarel.view.player.video

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.SeekBar

import androidx.appcompat.app.AlertDialog

import app.network.NetworkState
import app.android.dimens.DensityUtils
import com.solrarel.R
import com.solrarel.AppNetwork
import app.download.db.DownloadDB
import com.solrarel.service.player.PlayerControl
import video.player.PlayerState
import com.solrarel.service.player.PlayerUI
import video.player.Position
import video.player.VideoSize

import kotlinx.android.synthetic.main.video_play_view.view.*

import java.io.File

class VideoPlayView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs), PlayerUI {

    /**
     * Null until setPlayer is called; every call through it is skipped while it is null, so the
     * buttons do nothing then.
     */
    private var player: PlayerControl? = null
    /**
     * Set by setUrl and cleared by setPlayer, so a start requested before any player arrives runs
     * once a player is attached.
     */
    private var isStartPlay: Boolean = false
    /**
     * Kept so that onSizeChanged can reapply the video layout whenever the view is resized.
     */
    private var videoSize: VideoSize? = null
    /**
     * An empty value means nothing is selected, and the start button then ignores clicks. The id
     * is both the DownloadDB key and the argument to player.play.
     */
    private var currentVideoId: String = ""
    private var urlList = ArrayList<String>()
    /**
     * Set only when the user confirms the dialog, and never reset, so later non-WiFi starts in
     * this view play without asking again.
     */
    private var isIgnoreNet = false
    /**
     * Mirrors the last setState value; showControlView and selectPlayUrl depend on it.
     */
    private var state: PlayerState = PlayerState.stop
    /**
     * Built once, on the first non-WiFi start; its positive button is set again before each show.
     */
    private val dialog by lazy {
        val alertDialogBuilder = AlertDialog.Builder(context)
        alertDialogBuilder.setTitle("提示")
                .setMessage("非WiFi网络是否播放？")
                .setNegativeButton("取消", null)
        alertDialogBuilder.create()
    }

    /**
     * Either this listener or the start click attaches the surface, whichever sees the texture
     * available once a player exists, so the order in which surface and playback arrive does not
     * matter.
     */
    private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureSizeChanged(
            surfaceTexture: SurfaceTexture?,
            width: Int,
            height: Int
        ) {
        }

        override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture?) {
        }

        override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture?): Boolean {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true
        }

        override fun onSurfaceTextureAvailable(
            surfaceTexture: SurfaceTexture?, width: Int,
            height: Int
        ) {
            player?.setSurface(Surface(surfaceTexture))
        }
    }

    private val seekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        // Fires both for user drags and for setPosition updates, so both labels follow either
        // source; the values are milliseconds.
        override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
            tv_progress.text = stringForTime(progress.toLong())
            tv_duration.text = stringForTime(bar?.max?.toLong() ?: 0L)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
            // Stops the auto-hide timer so the controls stay visible while the user drags.
            removeCallbacks(countDown)
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
            // Restarts the six-second hide timer, then seeks to the released position, or to 0
            // when no bar is given.
            showControlView()
            player?.seekTo(seekBar?.progress?.toLong() ?: 0L)
        }
    }

    init {
        // Must run before any synthetic view reference below, because those views exist only after
        // inflation.
        View.inflate(context, R.layout.video_play_view, this)

        btn_start.setOnClickListener {
            if (currentVideoId.isEmpty()) {
                return@setOnClickListener
            }
            // A downloaded copy plays without any network check; the player is still given the id,
            // not the path.
            val file = getLocalFile()
            if (file != null) {
                player?.play(currentVideoId)
            } else {
                val type = NetworkState.getCurrentState(context)
                // Plays at once on WiFi, after an earlier confirmation, or when mobile playback is
                // allowed by AppNetwork.
                if (isIgnoreNet || type == NetworkState.State.wifi || AppNetwork.isMobileNetworkPlayOrDownload()) {
                    player?.play(currentVideoId)
                } else {
                    // Ask before playing over a non-WiFi connection
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, "播放", DialogInterface.OnClickListener { _, _ ->
                        isIgnoreNet = true
                        // Reads currentVideoId at tap time, so it plays whatever is selected when
                        // the user confirms.
                        player?.play(currentVideoId)
                    })
                    dialog.show()
                }
            }

            // Attaches the surface after play is requested; if the texture is not ready yet, the
            // listener attaches it later.
            if (textureView.isAvailable) {
                player?.setSurface(Surface(textureView.surfaceTexture))
            }
            // Fires on every start click that has an id, even while the dialog is still open or no
            // player is set.
            onPlayUrl(currentVideoId)
        }

        selectSpeedView.visibility = View.GONE
        selectSpeedView.onClickItem = { speed ->
            btn_speed.text = if (speed == 1f) "倍速" else "${speed}X"
            player?.setSpeed(speed)
        }

        btn_speed.setOnClickListener {

            // The right padding is 48dp while the fullscreen button is shown, and 0 after
            // setFullscreen has hidden it.
            if (btn_fullScreen.visibility == View.VISIBLE) {
                val dp48 = DensityUtils.dp2px(context, 48)
                selectSpeedView.setPadding(
                    selectSpeedView.paddingLeft, selectSpeedView.paddingTop,
                    dp48, selectSpeedView.paddingBottom
                )
            } else {
                selectSpeedView.setPadding(
                    selectSpeedView.paddingLeft, selectSpeedView.paddingTop,
                    0, selectSpeedView.paddingBottom
                )
            }

            if (selectSpeedView.visibility == View.VISIBLE) {
                selectSpeedView.visibility = View.GONE
            } else {
                selectSpeedView.visibility = View.VISIBLE
            }
        }
        btn_resume.setOnClickListener { player?.resume() }
        btn_pause.setOnClickListener { player?.pause() }

        btn_fullScreen.setOnClickListener {
            orientationSwitch()
        }
        // The initial visibility below matches the stop state, with only the start button visible.
        btn_fullScreen.visibility = View.VISIBLE

        btn_back.setOnClickListener(BackClickListener(context))
        btn_back.visibility = View.GONE

        textureView.surfaceTextureListener = surfaceTextureListener
        seekBar.setOnSeekBarChangeListener(seekBarChangeListener)

        controlView.visibility = View.GONE
        progressBar.visibility = View.GONE
        btn_pause.visibility = View.GONE
        btn_resume.visibility = View.GONE
        btn_start.visibility = View.VISIBLE
    }

    /**
     * A press released before this timeout and moved less than the touch slop counts as a tap.
     */
    private val tapTimeout = ViewConfiguration.getTapTimeout()
    private var scaledTouchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downTime = System.currentTimeMillis()
    private var downX: Float = 0f
    private var downY: Float = 0f
    private var isDrag = false
    /**
     * MAX_VALUE marks that no step has been recorded in this gesture, so the first drag sample
     * only sets a baseline and changes no volume.
     */
    private var lastVolumeNum: Int = Integer.MAX_VALUE
    /**
     * Posted by showControlView and cancelled by hideControlView and by seek-bar tracking.
     */
    private val countDown = Runnable {
        hideControlView()
    }
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private fun getCurrentVolume(): Int = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
    /**
     * Each call moves the music stream by one step, shows the system volume UI and plays the
     * feedback sound.
     */
    private fun setVolume(isAdd: Boolean) = audioManager.adjustStreamVolume(
        AudioManager.STREAM_MUSIC,
        if (isAdd) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER,
        AudioManager.FLAG_SHOW_UI or AudioManager.FLAG_PLAY_SOUND
    )

    private fun getMaxVolume() = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

    private fun getLocalFile(): String? {
        val path = DownloadDB.getFile(currentVideoId)
        // Returns null when DownloadDB has no path or the file no longer exists on disk.
        return if (path.isNotEmpty() && File(path).exists()) path else null
    }

    private fun hideControlView() {
        // Also closes the speed menu, so hiding the controls never leaves it floating.
        removeCallbacks(countDown)
        controlView.visibility = View.GONE
        selectSpeedView.visibility = View.GONE
    }

    private fun orientationSwitch() {
        val activity =
            if (context is Activity) context as Activity else null
        activity?.let {
            // Toggles only between portrait and sensor landscape. Any other requested orientation,
            // unset included, switches to landscape. A non-Activity context does nothing.
            val o = if (it.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            activity.requestedOrientation = o
        }
    }

    /**
     * Only while playing, paused or loading; in the stop state a tap shows nothing. Each call
     * restarts the six-second (6000 ms) hide timer.
     */
    private fun showControlView() {
        if (state == PlayerState.play ||
            state == PlayerState.pause ||
            state == PlayerState.loading
        ) {
            controlView.visibility = View.VISIBLE
            removeCallbacks(countDown)
            postDelayed(countDown, 6000)
        }

    }

    private fun switchControlView() {
        if (controlView.visibility != View.VISIBLE) {
            showControlView()
        } else {
            hideControlView()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Reapplies the layout only for a real, non-zero size change and only after a video size
        // is known.
        if (w > 0 && h > 0 && (w != oldw || h != oldh)) {
            videoSize?.applyTo(textureView, w, h)
        }
    }

    /**
     * Always returns true so the view receives the whole gesture. CANCEL is handled like UP, so a
     * short cancelled press also toggles the controls.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downTime = System.currentTimeMillis()
                downX = event.x
                downY = event.y
                isDrag = false
                lastVolumeNum = Integer.MAX_VALUE
            }
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_UP -> {
                val x = event.x
                val y = event.y
                // Straight-line distance from the press point, compared against the touch slop.
                val move = Math.hypot((x - downX).toDouble(), (y - downY).toDouble())
                val time = System.currentTimeMillis()
                if (time - downTime < tapTimeout && move < scaledTouchSlop) {
                    switchControlView()
                }
            }
            MotionEvent.ACTION_MOVE -> {
                val x = event.x
                val y = event.y
                val xDiff = x - downX
                val yDiff = y - downY
                val move = Math.hypot(xDiff.toDouble(), yDiff.toDouble())
                // A drag begins once the movement passes the slop and is mostly vertical; after
                // that it stays a drag until the next press, even if the finger turns sideways.
                if (isDrag || (move > scaledTouchSlop && Math.abs(yDiff) > Math.abs(xDiff))) {
                    isDrag = true
                    // A vertical drag changes the volume by one step per 1/20 of the view height
                    val tempVolumeNum = 0 - (yDiff / (height / 20f)).toInt()
                    // Worked example: with a height of 800 each step is 40px, and yDiff -100 gives
                    // 2. Going from a last value of 1 to 3 issues two raise steps, and dragging
                    // back issues lower steps.
                    if (lastVolumeNum != Integer.MAX_VALUE && lastVolumeNum != tempVolumeNum) {
                        for (i in 0 until Math.abs(tempVolumeNum - lastVolumeNum)) {
                            setVolume(tempVolumeNum > lastVolumeNum)
                        }
                    }
                    lastVolumeNum = tempVolumeNum
                }
            }
        }
        return true
    }

    /**
     * Carries out a start request that setUrl made before any player existed.
     */
    override fun setPlayer(player: PlayerControl?) {
        this.player = player
        if (isStartPlay) {
            isStartPlay = false
            selectPlayUrl(currentVideoId)
        }
    }

    override fun setPosition(position: Position) {
        // The Long millisecond values are truncated to Int; setting them fires onProgressChanged,
        // which refreshes the time labels.
        seekBar.max = position.duration.toInt()
        seekBar.progress = position.currentPosition.toInt()
    }

    /**
     * Play and loading keep the screen on; loading shows the spinner alongside the pause button.
     * Any other state is stored, but the buttons are left as they are.
     */
    override fun setState(state: PlayerState) {
        this.state = state
        when (state) {
            PlayerState.play -> {
                progressBar.visibility = View.GONE
                btn_start.visibility = View.GONE
                btn_pause.visibility = View.VISIBLE
                btn_resume.visibility = View.GONE
                keepScreenLongLight(true)
            }
            PlayerState.pause -> {
                progressBar.visibility = View.GONE
                btn_start.visibility = View.GONE
                btn_pause.visibility = View.GONE
                btn_resume.visibility = View.VISIBLE
                keepScreenLongLight(false)
            }
            PlayerState.loading -> {
                progressBar.visibility = View.VISIBLE
                btn_start.visibility = View.GONE
                btn_pause.visibility = View.VISIBLE
                btn_resume.visibility = View.GONE
                keepScreenLongLight(true)
            }
            PlayerState.stop -> {
                progressBar.visibility = View.GONE
                btn_start.visibility = View.VISIBLE
                btn_pause.visibility = View.GONE
                btn_resume.visibility = View.GONE
                keepScreenLongLight(false)
            }
            else -> {}
        }
    }

    override fun setVideoSize(size: VideoSize) {
        videoSize = size
        // Uses the current view size, which may still be zero before layout; onSizeChanged applies
        // it again later.
        size.applyTo(textureView, width, height)
    }

    override fun completion(url: String) {
        hideControlView()
        // Goes by currentVideoId rather than the url argument. When episodic, it advances to the
        // next id; it stops at the last item or when the id is not in the list.
        if (AppNetwork.isEpisodic()) {
            val index = urlList.indexOf(currentVideoId)
            if (index != -1) {
                urlList.getOrNull(index + 1)?.let {
                    selectPlayUrl(it)
                }
            }
        }
    }

    fun selectPlayUrl(videoId: String) {
        // Ignored when the same id is already playing, and ignored for ids not in the list.
        // Without a player only currentVideoId changes. The posted click runs later and goes
        // through the same checks as a user tap.
        if (currentVideoId == videoId && state == PlayerState.play) return
        if (urlList.contains(videoId)) {
            currentVideoId = videoId
            player?.let { btn_start.post { btn_start.callOnClick() } }
        }
    }

    fun setUrl(list: MutableList<String>, isStartPlay: Boolean = false) {
        // Copies the list, so later changes to the caller's list have no effect. An empty list
        // keeps the previous currentVideoId.
        urlList = ArrayList(list)
        this.isStartPlay = isStartPlay
        urlList.firstOrNull()?.let {
            currentVideoId = it
            if (isStartPlay) selectPlayUrl(it)
        }
    }

    fun setFullscreen() {
        // This toggles rather than forces landscape, so calling it while already in sensor
        // landscape switches to portrait.
        orientationSwitch()
        btn_back.visibility = View.VISIBLE
        btn_fullScreen.visibility = View.GONE
    }

    /**
     * Called with the selected id on each start click; by default it does nothing.
     */
    var onPlayUrl: (String) -> Unit = NoOpUrlCallback

    private fun stringForTime(timeMs: Long): String {
        // Worked example: 3725000 ms gives "1:02:05", and 65000 ms gives "01:05"; hours appear
        // only when they are non-zero.
        val totalSeconds = timeMs / 1000

        val seconds = totalSeconds % 60
        val minutes = totalSeconds / 60 % 60
        val hours = totalSeconds / 3600
        return if (hours > 0) String.format(
            "%d:%02d:%02d",
            *arrayOf(
                hours,
                minutes,
                seconds
            )
        ) else String.format(
            "%02d:%02d", *arrayOf(
                minutes, seconds
            )
        )
    }

    private fun keepScreenLongLight(isLongLight: Boolean) {
        // Keeps the display on while playing or loading, and lets it sleep when paused or stopped.
        this.keepScreenOn = isLongLight
    }
}
