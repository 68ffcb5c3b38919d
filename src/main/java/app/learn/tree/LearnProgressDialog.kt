/*
 * Shows a full-width popup at the bottom of the activity window with a video's name, its end point
 * as a time, and close and watch buttons. The constructor inflates the layout and wires both
 * buttons. show stores the video, fills the two text views and displays the popup. The watch
 * button hands the stored video to the callback, so show must run first.
 */
package app.learn.tree

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import learn.bean.MealBean
import com.solrarel.R

class LearnProgressDialog(private val activity: Activity, watch: (MealBean.WatchVideo) -> Unit) : PopupWindow(activity) {

    private val view = LayoutInflater.from(activity).inflate(R.layout.learn_progress_dialog_view, null)
    private lateinit var watchVideo: MealBean.WatchVideo

    // Allows the popup to be shown only once per instance
    private var canShow = false

    init {
        contentView = view
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        isFocusable = false
        isOutsideTouchable = false
        setBackgroundDrawable(ColorDrawable())
        view.findViewById<ImageView>(R.id.btn_close).setOnClickListener {
            dismiss()
        }
        // watchVideo is lateinit and set only in show, so this tap needs show to have run already.
        view.findViewById<TextView>(R.id.btn_watch).setOnClickListener {
            watch(watchVideo)
        }
        canShow = true
    }


    fun show(watchVideo: MealBean.WatchVideo) {
        if (!canShow) {
            return
        }
        // Cleared before displaying and never set back, so later calls on this instance return
        // early even after dismiss.
        canShow = false
        this.watchVideo = watchVideo
        val desc: TextView = view.findViewById(R.id.tv_desc)
        desc.text = watchVideo.videoName
        val time: TextView = view.findViewById(R.id.tv_time)
        // endPoint is scaled to milliseconds here, and stringForTime divides it back to whole
        // seconds.
        time.text = "" + stringForTime(watchVideo.endPoint * 1000L)
        showAtLocation(activity.window.decorView, Gravity.BOTTOM, 0, 0)
    }

    private fun stringForTime(timeMs: Long): String {
        // Splits into hours, minutes under 60 and seconds under 60: 3725000 ms gives 1 h, 2 min, 5
        // s. The largest non-zero unit picks the format branch.
        val totalSeconds = timeMs / 1000
        val seconds = totalSeconds % 60
        val minutes = totalSeconds / 60 % 60
        val hours = totalSeconds / 3600
        return if (hours > 0) String.format("", hours, minutes, seconds) else if (minutes > 0)
            String.format("", minutes, seconds)
        else
            String.format("", seconds)
    }
}
