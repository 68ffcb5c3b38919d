/*
 * Shows a roll-call popup with a one-second countdown driven by a main-thread Handler.
 * startCountdown shows the popup and posts the tick runnable, which redraws the time and reposts
 * itself until time runs out, then dismisses and reports time-up. Tapping the button dismisses and
 * reports the roll call instead. dismiss removes pending ticks every time it is called.
 */
package app.learn.live

import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.solrarel.R

/**
 * 随堂点名 就上弹框
 */
class RollCallDialog(context: Context) : Dialog(context) {

    private val rollCallButton: View
    private val timeView: TextView

    private val mainHandler = Handler(Looper.getMainLooper())


    //   -2:03-
    private var onListener: OnListener? = null
    private var remainingMs: Long = 0

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        val view: View = layoutInflater.inflate(R.layout.learn_live_activity_roll_call_dialog, null)
        setContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Back and outside taps cannot close it, so it ends by the button, by timeout or by an
        // explicit dismiss.
        setCancelable(false)
        setCanceledOnTouchOutside(false)

        rollCallButton = view.findViewById<TextView>(R.id.btn_rollCall)
        timeView = view.findViewById(R.id.tv_time)

        rollCallButton.setOnClickListener {
            dismiss()
            onListener?.onRollCall()
        }
    }

    override fun dismiss() {
        mainHandler.removeCallbacks(timeRunnable)
        // The guard keeps a repeated dismiss from reaching Dialog twice.
        if (isShowing) super.dismiss()
    }

    private val timeRunnable = object : Runnable {
        override fun run() {
            updateDisplay(remainingMs)
            remainingMs -= 1000
            // For example, 3000 ms shows 00:03, 00:02, 00:01 and 00:00, then fires time-up one
            // tick later.
            if (remainingMs >= 0) {
                mainHandler.postDelayed(this, 1000)
            } else {
                dismiss()
                onListener?.onTimeUp()
            }
        }
    }

    private fun updateDisplay(ms: Long) {
        timeView.text = "-${formatTime(ms)}-"
    }

    private fun formatTime(ms: Long): String {
        val seconds = ms / 1000 % 60
        val minutes = ms / 1000 / 60 % 60
        val hours = ms / 1000 / 60 / 60


        // For example, 3723000 ms gives 1:02:03 and 123000 ms gives 02:03.
        return if (hours > 0) String.format("%d:%02d:%02d", hours, minutes, seconds)
        else String.format("%02d:%02d", minutes, seconds)
    }

    fun startCountdown(millis: Long, stateListener: OnListener) {
        super.show()
        this.remainingMs = millis
        this.onListener = stateListener
        // Clearing first stops a second call from running two tick chains at double speed.
        mainHandler.removeCallbacks(timeRunnable)
        mainHandler.post(timeRunnable)
    }

    interface OnListener {
        fun onRollCall()

        fun onTimeUp()

        fun onCancel()
    }
}
