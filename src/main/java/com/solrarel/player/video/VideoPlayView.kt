/*
 * Plays video from a Player onto a TextureView and draws playback controls over it, taking the
 * player's updates as its PlayerListener. The player pushes state, position, speed list, video
 * size and error text into the listener overrides. onStateChanged stores the state, and updateView
 * then applies the matching visibility layout and schedules countDown to hide the controls. User
 * input goes back out through the nullable player: the buttons, the seek bar and the
 * TapScrollListener callbacks call initPlayer, pause, resume, seek and setSpeed, while vertical
 * drags change window brightness or music volume. Full screen is a requested orientation change,
 * after which onConfigurationChanged moves this view between its first parent and the activity's
 * decor view.
 */
package com.solrarel.player.video

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.provider.Settings
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.SeekBar

import com.solrarel.R
import video.player.PlayerListener
import com.solrarel.player.Player
import video.player.Position
import video.player.Speed
import video.player.PlayerState
import video.player.PlayerState.*
import video.player.VideoInfo
import video.player.VideoSize

import app.imageutil.loadUrlWithDefault
import app.viewer.StatusBarHelper
import ui.gesture.TapScrollListener
import kotlinx.android.synthetic.main.media_video_play_view.view.*
import kotlin.math.abs

/**
 * Orientation, brightness, status bar and back handling all go through getActivity, so with a
 * context that is not itself an Activity those calls do nothing and the view always counts as
 * portrait.
 */
class VideoPlayView
constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), PlayerListener {

    // Set only by setPlayer; until then every control action is a no-op through the safe calls.
    private var player: Player? = null

    // True while the user drags the seek bar or swipes horizontally; setPosition skips player
    // updates during that time so the thumb is not pulled back.
    private var isDragSeekBar: Boolean = false

    // Kept so that onSizeChanged can rescale the texture to the new view size after a later layout
    // change.
    private var size: VideoSize? = null

    private var videoInfo: VideoInfo? = null

    // The parent at the first attach; portrait mode puts the view back here after full screen.
    private var playerParent: ViewGroup? = null

    // The Surface currently given to the player.
    private var playerSurface: Surface? = null

    // 播放器的初始状态为 stop
    private var state: PlayerState = PlayerState.stop

    // Applies the visibility at once, but the per-state layouts recompute btn_back themselves and
    // show it in landscape whatever this value is.
    var isPortraitBack: Boolean = true
        set(value) {
            btn_back.visibility = if (value) {
                View.VISIBLE
            } else {
                View.GONE
            }
            field = value
        }

    private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(
            surface: SurfaceTexture?,
            width: Int,
            height: Int
        ) {
            // A new Surface is passed to the player each time a texture becomes available; the one
            // before it is released.
            val old = playerSurface
            // The new Surface is handed over before the old one is released, so the player never
            // holds a released Surface.
            playerSurface = Surface(surface).also { player?.setSurface(it) }
            old?.release()
        }

        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture?, width: Int, height: Int) {
        }

        // Returning true lets the TextureView release the SurfaceTexture; playerSurface itself is
        // released only when the next texture arrives.
        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture?) = true

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture?) {
        }
    }

    private val onSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {

        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            // Runs for every progress change, from setPosition, a seek bar drag or a horizontal
            // swipe, so the labels follow the thumb; for example progress 65000 shows "01:05".
            tv_progress.text = stringForTime(progress.toLong())
            tv_duration.text = stringForTime(seekBar?.max?.toLong() ?: 0)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
            isDragSeekBar = true
            // Keeps the controls up while the finger is on the bar.
            removeCallbacks(countDown)
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
            isDragSeekBar = false
            // updateView restarts the hide timer; the seek then goes to the thumb position in
            // milliseconds, or 0 if seekBar is null.
            updateView()
            player?.seek(seekBar?.progress?.toLong() ?: 0)
        }
    }

    private val countDown = Runnable {
        hideControlView()
    }

    // AudioManagerProvider is used as the lazy initializer, so the audio service is looked up only
    // on the first volume change.
    private val audioManager: AudioManager by lazy(AudioManagerProvider(context))

    // The four lambdas are, in order: toggle the controls, toggle pause, vertical drag for
    // brightness or volume, and horizontal drag for seeking.
    private val gestureControl: TapScrollListener by lazy {
        TapScrollListener(context,
            this,
            {
                // Toggling only works in states other than loading, stop, error and INIT, whose
                // layouts must stay fixed.
                if (state != loading &&
                    state != stop &&
                    state != error &&
                    state != PlayerState.INIT
                ) {
                    if (v_shade.visibility != View.VISIBLE) {
                        updateView()
                    } else {
                        hideControlView()
                    }
                }
            },
            {
                // From pause this calls initPlayer, in any other state pause.
                if (state == pause) {
                    player?.initPlayer()
                } else {
                    player?.pause()
                }
            },
            { isLeft: Boolean, distanceY: Float, isEnd: Boolean ->
                if (state == play) {
                    // Int.MAX_VALUE marks "no previous step": a drag end leaves value at it, so
                    // the first event of the next drag only sets a baseline and changes nothing.
                    var value = Int.MAX_VALUE
                    if (isLeft) {
                        // 是左侧滑动，调节亮度
                        if (!isEnd) {
                            // One step is a tenth of the view height, and a negative distanceY
                            // gives positive steps; with height 1000 and distanceY -250, value is
                            // 0 - (-2) = 2.
                            value = 0 - (distanceY / (this.height / 10f)).toInt()
                            if (lastScreenBrightness != Int.MAX_VALUE && lastScreenBrightness != value) {
                                // Applies the difference from the previous step one unit at a
                                // time, so with last 1 and value 2 brightness rises once by 10 of
                                // 255; nothing changes until a step boundary is crossed.
                                for (i in 0 until abs(value - lastScreenBrightness)) {
                                    setScreenBrightness(value > lastScreenBrightness)
                                }
                            }
                        }
                        lastScreenBrightness = value
                    } else {
                        // 是右侧滑动，调节音量
                        if (!isEnd) {
                            // Volume uses finer steps, a twentieth of the height, and each step is
                            // one system volume raise or lower.
                            value = 0 - (distanceY / (this.height / 20f)).toInt()
                            if (lastVolumeNum != Int.MAX_VALUE && lastVolumeNum != value) {
                                for (i in 0 until abs(value - lastVolumeNum)) {
                                    setVolume(value > lastVolumeNum)
                                }
                            }
                        }
                        lastVolumeNum = value
                    }
                }
            },
            { distanceX: Float, isEnd: Boolean ->
                if (state == play) {
                    /** 一秒滑动距离 */
                    val second = width / 1000f
                    // -1 marks no swipe in progress; the first event records the starting thumb
                    // and blocks setPosition the way a seek bar drag does.
                    if (startDragProgress == -1) {
                        startDragProgress = seekBar.progress
                        updateView()
                        removeCallbacks(countDown)
                        isDragSeekBar = true
                    }
                    /** 本次滑动持续的秒数 */
                    val x = (distanceX / second).toInt()
                    val value = startDragProgress + 1000 * x
                    // The offset is always taken from the starting progress, not added up per
                    // event, and SeekBar clamps the shown progress to its range.
                    seekBar.progress = value
                    // The last event restores the controls, resets the marker and seeks to the
                    // computed position.
                    if (isEnd) {
                        updateView()
                        isDragSeekBar = false
                        startDragProgress = -1
                        player?.seek(value.toLong())
                    }
                }
            })
    }

    init {
        // Inflates the layout into this view; the synthetic view references below work only after
        // this.
        View.inflate(context, R.layout.media_video_play_view, this)
        btn_start.setOnClickListener {
            player?.initPlayer()
        }
        // The button label is not changed here; it follows when the player calls setSpeed back
        // with the new list.
        selectSpeedView.onClickItem = {
            player?.setSpeed(it)
        }
        // While the speed list is open the hide timer is cancelled; closing it restarts the timer
        // through updateView.
        btn_speed.setOnClickListener {
            if (selectSpeedView.visibility == View.VISIBLE) {
                selectSpeedView.visibility = View.GONE
                updateView()
            } else {
                selectSpeedView.visibility = View.VISIBLE
                removeCallbacks(countDown)
            }
        }
        btn_resume.setOnClickListener {
            player?.resume()
        }
        btn_pause.setOnClickListener {
            player?.pause()
        }
        // Only the requested orientation changes here; moving the view happens in
        // onConfigurationChanged.
        btn_fullScreen.setOnClickListener {
            if (isPortrait()) {
                landscapeView()
            } else {
                portraitView()
            }
        }
        // In portrait back finishes the activity, in landscape it only leaves full screen.
        btn_back.setOnClickListener {
            if (isPortrait()) {
                getActivity()?.finish()
            } else {
                portraitView()
            }
        }
        btn_closeHint.setOnClickListener {
            v_hint.visibility = View.GONE
        }

        textureView.surfaceTextureListener = surfaceTextureListener

        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener)

        // The initial layout matches the initial stop state.
        stopView()
    }

    /*region --- 打开、关闭、暂停、加载等状态时 播放器的 view 视图更新 ---*/

    /**
     * 加载时，俩个按钮不可点击
     */
    private fun loadView() {
        // Each per-state layout sets every control explicitly, so the result does not depend on
        // the layout shown before it.
        v_shade.visibility = View.VISIBLE
        btn_back.visibility = View.GONE
        v_bottom.visibility = View.GONE
        btn_start.visibility = View.GONE
        btn_pause.visibility = View.GONE
        btn_resume.visibility = View.GONE
        selectSpeedView.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        v_hint.visibility = View.GONE
        tv_errorMsg.visibility = View.GONE
        iv_preview.visibility = View.GONE
    }

    /**
     * 暂停时，显示 btn_resume 按钮
     */
    private fun pauseView() {
        v_shade.visibility = View.VISIBLE
        // The back button is hidden only in portrait with isPortraitBack false.
        btn_back.visibility = if (isPortrait() && !isPortraitBack) View.GONE else View.VISIBLE
        v_bottom.visibility = View.VISIBLE
        btn_start.visibility = View.GONE
        btn_pause.visibility = View.GONE
        btn_resume.visibility = View.VISIBLE
        selectSpeedView.visibility = View.GONE
        progressBar.visibility = View.GONE
        v_hint.visibility = View.GONE
        tv_errorMsg.visibility = View.GONE
        iv_preview.visibility = View.GONE
    }

    /**
     * 播放时：
     * 竖屏时按 isPortraitBack 决定是否显示返回按钮
     * 横屏时候，都显示返回按钮
     */
    private fun startView() {
        v_shade.visibility = View.VISIBLE
        btn_back.visibility = if (isPortrait() && !isPortraitBack) View.GONE else View.VISIBLE
        v_bottom.visibility = View.VISIBLE
        btn_start.visibility = View.GONE
        btn_pause.visibility = View.VISIBLE
        btn_resume.visibility = View.GONE
        selectSpeedView.visibility = View.GONE
        progressBar.visibility = View.GONE
        v_hint.visibility = View.GONE
        tv_errorMsg.visibility = View.GONE
        iv_preview.visibility = View.GONE
    }

    /**
     * 停止时，显示封面图
     */
    private fun stopView() {
        // No shade in stop, so the preview image and the start button show without a dimmed
        // overlay.
        v_shade.visibility = View.GONE
        btn_back.visibility = if (isPortrait() && !isPortraitBack) View.GONE else View.VISIBLE
        v_bottom.visibility = View.GONE
        btn_start.visibility = View.VISIBLE
        btn_pause.visibility = View.GONE
        btn_resume.visibility = View.GONE
        selectSpeedView.visibility = View.GONE
        progressBar.visibility = View.GONE
        v_hint.visibility = View.GONE
        tv_errorMsg.visibility = View.GONE
        iv_preview.visibility = View.VISIBLE
    }

    /**
     * 初始化时候，显示封面图
     */
    private fun initView() {
        stopView()
        // Loads the preview from the videoInfo last stored by onStateChanged.
        iv_preview.loadUrlWithDefault(this, videoInfo?.preview ?: "")
    }

    /**
     * 出错时可以重新播放，显示开始按钮和错误信息
     */
    private fun errorView() {
        v_shade.visibility = View.GONE
        btn_back.visibility = if (isPortrait() && !isPortraitBack) View.GONE else View.VISIBLE
        v_bottom.visibility = View.GONE
        btn_start.visibility = View.VISIBLE
        btn_pause.visibility = View.GONE
        btn_resume.visibility = View.GONE
        selectSpeedView.visibility = View.GONE
        progressBar.visibility = View.GONE
        v_hint.visibility = View.GONE
        tv_errorMsg.visibility = View.VISIBLE
        iv_preview.visibility = View.GONE
    }

    // Hides the overlays but leaves iv_preview and the video as they are, and cancels any pending
    // hide.
    private fun hideControlView() {
        removeCallbacks(countDown)
        v_shade.visibility = View.GONE
        btn_back.visibility = View.GONE
        v_bottom.visibility = View.GONE
        btn_pause.visibility = View.GONE
        btn_resume.visibility = View.GONE
        selectSpeedView.visibility = View.GONE
        v_hint.visibility = View.GONE
        progressBar.visibility = View.GONE
        btn_start.visibility = View.GONE
        tv_errorMsg.visibility = View.GONE
    }

    // Picks the layout from the stored state; any state outside these six keeps the current
    // layout.
    private fun updateView() {
        when (state) {
            INIT -> initView()
            loading -> loadView()
            play -> startView()
            pause -> pauseView()
            stop -> stopView()
            error -> errorView()
            else -> {
            }
        }
        // Every refresh of the controls schedules them to hide 6 seconds after it, in place of an
        // earlier one. updateState cancels this for states whose controls must stay visible.
        removeCallbacks(countDown)
        postDelayed(countDown, 6000)
    }

    /*endregion*/

    private fun getActivity(): Activity? {
        // Only a direct Activity context counts; a wrapped context gives null.
        return context as? Activity
    }

    private fun isPortrait(): Boolean {
        val activity = getActivity()
        // The requested orientation decides this, not the current configuration: anything but the
        // full-screen landscape, unset included, is portrait. Without an Activity context the view
        // counts as portrait.
        return activity == null || activity.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private fun landscapeView() {
        getActivity()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private fun portraitView() {
        getActivity()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Clears the brightness override so the system brightness returns when leaving full
        // screen.
        setScreenBrightness()
    }

    /**
     * 把 textureView 重新添加到父布局的最底层
     */
    private fun setPlayerSurface() {
        // Moves the textureView to index 0 so it draws beneath the overlay controls;
        // onStateChanged does this on each play.
        val parent = textureView.parent as ViewGroup
        parent.removeView(textureView)
        parent.addView(textureView, 0)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Skips zero sizes and unchanged sizes, then rescales with the stored VideoSize if one has
        // arrived.
        if (w > 0 && h > 0) {
            if (w != oldw || h != oldh) {
                size?.resize(textureView, w, h)
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Only the first parent is kept, because re-adding into the decor view attaches the view
        // again under another parent.
        if (playerParent == null) {
            playerParent = parent as ViewGroup
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        getActivity()?.apply {
            // Reads the orientation that landscapeView or portraitView just requested, hides the
            // status bar in landscape, and moves the view to the decor view or back to
            // playerParent.
            val isPortrait = isPortrait()
            setSystemUI(!isPortrait)
            val parent = this@VideoPlayView.parent as ViewGroup
            parent.removeView(this@VideoPlayView)
            if (isPortrait) {
                playerParent?.addView(this@VideoPlayView)
            } else {
                (this@apply.window.decorView as ViewGroup).addView(this@VideoPlayView)
            }
        }
    }

    private fun setSystemUI(isFullScreen: Boolean) {
        getActivity()?.apply {
            if (isFullScreen) {
                StatusBarHelper.hideStatusBar(this)
            } else {
                StatusBarHelper.showStatusBar(this)
            }
        }
    }

    private fun setKeepScreenLongLight(isLongLight: Boolean) {
        // onStateChanged keeps the screen on only while loading or playing.
        keepScreenOn = isLongLight
    }

    // With the default BRIGHTNESS_OVERRIDE_NONE the window follows the system brightness; other
    // values are fractions from 0 to 1.
    private fun setScreenBrightness(screenBrightness: Float = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE) {
        getActivity()?.window?.apply {
            val params = attributes
            params.screenBrightness = screenBrightness
            attributes = params
        }
    }

    // Starts at the system brightness setting, or 0 if it can't be read, and then tracks the level
    // the gestures have applied.
    private var initScreenBrightness = try {
        Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
    } catch (e: Exception) {
        e.printStackTrace()
        0
    }

    private fun setScreenBrightness(isAdd: Boolean) {
        // Each step moves 10 units and clamps to 0..255, for example 250 + 10 = 260 becomes 255,
        // giving 1.0.
        initScreenBrightness += if (isAdd) 10 else -10
        if (initScreenBrightness < 0) {
            initScreenBrightness = 0
        } else if (initScreenBrightness > 255) {
            initScreenBrightness = 255
        }
        setScreenBrightness(initScreenBrightness.toFloat() / 255f)
    }

    /**
     * 上一次调节的音量
     */
    private var lastVolumeNum = Int.MAX_VALUE

    /**
     * 上一次的 Screen Brightness
     */
    private var lastScreenBrightness = Int.MAX_VALUE

    /**
     * 拖动开始时候的视频进度
     */
    private var startDragProgress = -1

    private fun setVolume(isAdd: Boolean) {
        // One step on the music stream per call, showing the system volume UI and playing the
        // feedback sound.
        audioManager.adjustStreamVolume(
            AudioManager.STREAM_MUSIC,
            if (isAdd) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER,
            AudioManager.FLAG_SHOW_UI or AudioManager.FLAG_PLAY_SOUND
        )
    }

    override fun setVideoSize(size: VideoSize) {
        this.size = size
        // Rescales at once with the current view size, which is still 0 before the first layout;
        // onSizeChanged handles later sizes.
        size.resize(textureView, width, height)
    }

    override fun setPlayer(player: Player) {
        this.player = player
    }

    override fun onStateChanged(state: PlayerState, msg: String, videoInfo: VideoInfo) {
        this.state = state
        this.videoInfo = videoInfo
        if (state == play) {
            // Re-stacks the textureView under the controls each time playback starts.
            setPlayerSurface()
        }
        setKeepScreenLongLight(state == loading || state == play)
        tv_errorMsg.text = msg
        updateView()
        // Runs after updateView's scheduling, so these states keep their controls on screen with
        // no auto-hide.
        if (state == loading || state == error || state == stop || state == PlayerState.INIT) {
            removeCallbacks(countDown)
        }
    }

    override fun setPosition(position: Position) {
        // Ignores updates while a drag or swipe owns the thumb.
        if (isDragSeekBar) return
        // Duration and position are milliseconds narrowed to Int for the SeekBar.
        seekBar.max = position.duration.toInt()
        seekBar.progress = position.currentPosition.toInt()
    }

    override fun setSpeed(speedList: List<Speed>) {
        selectSpeedView.setData(speedList)
        // The button shows the selected speed, such as "1.5X", or the fixed label for exactly 1f;
        // with no selected entry the label is left as it is.
        speedList.firstOrNull { it.isSelect }?.let { speed ->
            btn_speed.text = if (speed.speed == 1f) {
                "倍速"
            } else {
                "${speed.speed}X"
            }
        }
    }

    override fun onError(text: String) {
        v_hint.visibility = View.VISIBLE
        tv_hint.text = text
        updateView()
    }

    private fun stringForTime(timeMs: Long): String {
        // Splits milliseconds into h:mm:ss, dropping hours when zero; 3725000 ms gives 1, 2, 5 and
        // "1:02:05".
        var totalSeconds = timeMs / 1000
        val seconds = totalSeconds % 60
        totalSeconds /= 60
        val minutes = totalSeconds % 60
        totalSeconds /= 60
        val hours = totalSeconds
        return if (hours > 0) {
            "%d:%02d:%02d".format(hours, minutes, seconds)
        } else {
            "%02d:%02d".format(minutes, seconds)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Stops ancestors from intercepting the gesture and always consumes the event, so every
        // touch reaches gestureControl.
        parent.requestDisallowInterceptTouchEvent(true)
        gestureControl.handleEvent(event)
        return true
    }

    // A function object used as the lazy initializer for audioManager.
    private class AudioManagerProvider(private val context: Context) : () -> AudioManager {
        override fun invoke(): AudioManager {
            return context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        }
    }
}
