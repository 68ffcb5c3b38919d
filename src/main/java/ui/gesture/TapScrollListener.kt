/*
 * Turns raw touch events into taps and single-axis drags. handleEvent feeds a
 * GestureDetectorCompat that calls back into this listener, and it also ends a drag on release or
 * cancel. Each gesture locks to vertical or horizontal on its first decisive move and reports the
 * total displacement from the touch-down point, with a final report when the finger lifts.
 */
package ui.gesture

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.core.view.GestureDetectorCompat
import kotlin.math.abs

/**
 * 监听单击、双击、上下滑动、左右滑动的手势，并将滑动的距离反馈给回调
 * @param context 上下文
 * @param view 手势所在的视图，用来判断手势是否从左半部开始
 * @param singleTapCallback 单击回调
 * @param doubleTapCallback 双击回调
 * @param onScrollVertical 竖向滚动回调
 * @param onScrollHorizontal 横向滚动回调
 */
class TapScrollListener(private val context: Context,
                        val view: View,
                        val singleTapCallback: () -> Unit,
                        val doubleTapCallback: () -> Unit,
                        val onScrollVertical: (isLeftHalf: Boolean, distanceY: Float, finished: Boolean) -> Unit,
                        val onScrollHorizontal: (distanceX: Float, finished: Boolean) -> Unit): GestureDetector.SimpleOnGestureListener() {

    /**
     * Axis locks: at most one of these becomes true per gesture, and onDown resets both.
     */
    private var verticalScrolling = false
    private var horizontalScrolling = false
    private var deltaX = 0F
    private var deltaY = 0F
    private var startedOnLeftHalf = false // 手势是否从视图的左半部开始
    private var downX = 0F
    private var downY = 0F
    private val gestureDetector = GestureDetectorCompat(context, this)

    /**
     * 使用这个方法来传递触摸事件
     */
    fun handleEvent(event: MotionEvent) {
        val action = event.action
        gestureDetector.onTouchEvent(event)
        if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // The detector gives no end-of-scroll callback, so the end of a drag is detected here.
            finishScroll()
        }
    }

    override fun onDoubleTap(e: MotionEvent?): Boolean {
        doubleTapCallback()
        return super.onDoubleTap(e)
    }

    override fun onDown(e: MotionEvent): Boolean {
        verticalScrolling = false
        horizontalScrolling = false
        downX = e.x
        downY = e.y
        // With a view width of 1080 and a touch at x 500, the gesture counts as starting on the
        // left half.
        startedOnLeftHalf = downX < view.width / 2f
        return super.onDown(e)
    }

    override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        val currentX = e2.x
        val currentY = e2.y
        // Uses the total displacement since onDown, not the per-step distances. Down at (100,200)
        // and a move to (110,260) give deltaX 10 and deltaY 60, so vertical is locked and receives
        // 60, and later moves stay vertical even if the horizontal distance grows. When both
        // magnitudes are equal, neither branch runs.
        deltaX = currentX - downX
        deltaY = currentY - downY
        if(!horizontalScrolling && (verticalScrolling || abs(deltaY) > abs(deltaX))) { // 如果一开始就在竖向滑动，或者竖向滑动的距离比横向滑动的大
            verticalScrolling = true
            onScrollVertical(startedOnLeftHalf, deltaY, false)
        } else if(!verticalScrolling && (horizontalScrolling || abs(deltaX) > abs(deltaY))) { // 如果一开始就在横向滑动，或者横向滑动的距离比竖向滑动的大
            horizontalScrolling = true
            onScrollHorizontal(deltaX, false)
        }
        return super.onScroll(e1, e2, distanceX, distanceY)
    }

    /**
     * The detector confirms a single tap only after the double-tap timeout, so one double tap does
     * not also fire the single-tap callback.
     */
    override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
        singleTapCallback()
        return super.onSingleTapConfirmed(e)
    }

    private fun finishScroll() {
        // A plain tap leaves both flags false after onDown, so nothing is reported.
        if(verticalScrolling) {
            onScrollVertical(startedOnLeftHalf, deltaY, true)
        }
        if(horizontalScrolling) {
            onScrollHorizontal(deltaX, true)
        }
    }
}
