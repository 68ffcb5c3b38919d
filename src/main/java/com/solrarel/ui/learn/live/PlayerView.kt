/*
 * A live-lesson player widget shows either a document view or a video view, plus a bottom control
 * bar that hides itself five seconds after being shown. Buttons swap document and video, flip the
 * hosting activity between portrait and sensor landscape, close the microphone and raise or lower
 * a hand through the attached Player. The Player is assigned from outside and may be null, in
 * which case those calls are skipped. A raised hand is lowered on its own after about ten minutes
 * by a ticking runnable posted on this view.
 */
package com.solrarel.ui.learn.live

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.util.AttributeSet
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.gensee.doc.OnDocViewEventListener
import com.gensee.pdu.IGSDocView
import com.gensee.player.Player
import com.gensee.view.GSDocViewGx
import com.gensee.view.GSVideoViewEx
import com.solrarel.R

class PlayerView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    /**
     * The non-null assertion throws if the inflated layout has no view with this id.
     */
    fun getGSDocViewGx(): GSDocViewGx = findViewById<GSDocViewGx>(R.id.gsDocViewGx)!!

    fun getGSVideoViewEx(): GSVideoViewEx = findViewById<GSVideoViewEx>(R.id.gsVideoViewEx)!!

    /**
     * Yields null when the view was built from a non-Activity context, so fullscreen then does
     * nothing.
     */
    private val activity: Activity?
        get() {
            val ctx = context
            return if (ctx is Activity) ctx else null
        }

    /**
     * Declared above init because properties and init run in declaration order, and init registers
     * these listeners.
     */
    private val onDocViewEventListener = DocViewListener()
    private val handClickListener = HandClickListener()
    var player: Player? = null

    init {
        View.inflate(context, R.layout.learn_live_activity_player_view, this)

        findViewById<ImageView>(R.id.btn_switch).setOnClickListener {
            switchView()
        }
        findViewById<ImageView>(R.id.btn_fullscreen).setOnClickListener {
            fullscreen()
        }
        findViewById<GSDocViewGx>(R.id.gsDocViewGx).setOnDocViewClickedListener(onDocViewEventListener)
        findViewById<GSVideoViewEx>(R.id.gsVideoViewEx).setOnClickListener {
            switchBottomView()
        }
        findViewById<ImageView>(R.id.btn_hand).setOnClickListener(handClickListener)
        // The close-mic button stays hidden until showCloseMic(true) is called.
        findViewById<ImageView>(R.id.btn_closeMic).setVisibility(View.INVISIBLE)
        findViewById<ImageView>(R.id.btn_closeMic).setOnClickListener {
            val player = player
            player?.openMic(context, false, null)
        }

        showDoc()
        switchBottomView()
    }

    private val hideRunnable = Runnable {
        val layout = findViewById<FrameLayout>(R.id.v_bottom)
        layout.setVisibility(View.GONE)
    }

    private fun showDoc() {
        val gx = findViewById<GSDocViewGx>(R.id.gsDocViewGx)
        gx.setVisibility(View.VISIBLE)

        val video = findViewById<TextureView>(R.id.gsVideoViewEx)
        video.setVisibility(View.GONE)
        findViewById<ImageView>(R.id.btn_switch).setImageResource(R.drawable.learn_live_activity_player_view_doc)
    }

    private fun showVideo() {
        val gx = findViewById<GSDocViewGx>(R.id.gsDocViewGx)
        gx.setVisibility(View.GONE)

        val video = findViewById<TextureView>(R.id.gsVideoViewEx)
        video.setVisibility(View.VISIBLE)
        findViewById<ImageView>(R.id.btn_switch).setImageResource(R.drawable.learn_live_activity_player_view_video)
    }

    private fun switchBottomView() {
        val layout = findViewById<FrameLayout>(R.id.v_bottom)
        if (layout.getVisibility() == View.VISIBLE) {
            findViewById<FrameLayout>(R.id.v_bottom).setVisibility(View.GONE)
        } else {
            findViewById<FrameLayout>(R.id.v_bottom).setVisibility(View.VISIBLE)
            // Removing first restarts the five-second countdown, so an earlier pending hide cannot
            // cut a new showing short.
            removeCallbacks(hideRunnable)
            postDelayed(hideRunnable, 5000L)
        }
    }

    /**
     * Any state other than VISIBLE, including INVISIBLE, counts as hidden and brings the document
     * back.
     */
    private fun switchView() {
        val layout = findViewById<GSDocViewGx>(R.id.gsDocViewGx)
        if (layout.getVisibility() == View.VISIBLE) {
            showVideo()
        } else {
            showDoc()
        }
    }

    private fun fullscreen() {
        val activity = activity
        if (activity != null) {
            // isPortrait reads the requested orientation, not the actual one, so an unset
            // orientation counts as not portrait and the first tap requests portrait.
            activity.requestedOrientation = if (isPortrait()) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    private fun isPortrait(): Boolean {
        val activity = activity
        return if (activity != null) {
            activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else false
    }

    /**
     * Lets the caller show or hide the close-mic button, for example when the microphone state
     * changes.
     */
    fun showCloseMic(isShow: Boolean) {
        findViewById<ImageView>(R.id.btn_closeMic).setVisibility(if (isShow) View.VISIBLE else View.INVISIBLE)
    }

    private inner class HandClickListener : View.OnClickListener {
        /**
         * Milliseconds counted since the hand was raised, advanced by TimeRunnable.
         */
        private var time = 0

        private val timeRunnable = TimeRunnable()
        /**
         * 1000 * 60 * 10 = 600000 milliseconds, ten minutes.
         */
        private val maxTime = 1000 * 60 * 10

        override fun onClick(view: View?) {
            // Cancelling any pending tick keeps a lowered or re-raised hand from running two
            // counters at once.
            removeCallbacks(timeRunnable)
            // The button's selected state records whether the hand is raised; a null view is
            // treated as a lower request.
            if (view != null && !view.isSelected()) {
                handUp()
                time = 0
                post(timeRunnable)
            } else {
                handDown()
            }
        }

        private fun handUp() {
            findViewById<ImageView>(R.id.btn_hand).setSelected(true)
            findViewById<ImageView>(R.id.btn_hand).setImageResource(R.drawable.learn_live_activity_hand_1)

            player?.handUp(true, null)
        }

        private fun handDown() {
            findViewById<ImageView>(R.id.btn_hand).setSelected(false)
            findViewById<ImageView>(R.id.btn_hand).setImageResource(R.drawable.learn_live_activity_hand_0)

            player?.handUp(false, null)
        }

        // Lowers the hand automatically once maxTime has passed
        private inner class TimeRunnable : Runnable {
            /**
             * The first run is posted at once and sets time to 1000. Each later run comes a second
             * after the previous one. On the 601st run, about 600 seconds in, time reaches 601000
             * > 600000 and the hand is lowered.
             */
            override fun run() {
                time += 1000
                if (time > maxTime) {
                    handDown()
                } else {
                    postDelayed(this, 1000L)
                }
            }
        }
    }

    private inner class DocViewListener : OnDocViewEventListener {
        /**
         * A single tap on the document toggles the bottom bar; all three callbacks return false.
         */
        override fun onSingleClicked(docView: IGSDocView?): Boolean {
            switchBottomView()
            return false
        }

        override fun onDoubleClicked(docView: IGSDocView?): Boolean {
            return false
        }

        override fun onEndHDirection(docView: IGSDocView?, i: Int, i1: Int): Boolean {
            return false
        }
    }
}
