/*
 * Switches an activity's window between an immersive full-screen mode and a normal mode in which a
 * transparent status bar is drawn over the content. It also toggles the light-status-bar
 * appearance. Showing and hiding both go through one routine that picks flag sets by Android
 * version, while setLightStatusBar changes a single bit of the current system UI flags. The
 * routine assigns systemUiVisibility outright, which replaces any earlier light-status-bar choice,
 * so setLightStatusBar must be called after showStatusBar or hideStatusBar for its setting to
 * last.
 */
package app.viewer

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import android.view.WindowManager

/**
 * StatusBarHelper.kt
 * @des 状态栏相关
 */
object StatusBarHelper {

    /**
     * 显示状态栏
     */
    fun showStatusBar(activity: Activity) {
        setFullScreen(activity, false)
    }

    /**
     * 隐藏状态栏
     */
    fun hideStatusBar(activity: Activity) {
        setFullScreen(activity, true)
    }

    /**
     * 设置全屏状态
     * @param fullScreen 是否是全屏
     */
    private fun setFullScreen(activity: Activity, fullScreen: Boolean) {
        val window = activity.window
        if (window != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // android8.0以上
                if (fullScreen) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                    // Immersive sticky with hidden navigation lets a swipe reveal the bars
                    // briefly, after which they hide again.
                    window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN)
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                    // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for the statusBarColor and
                    // navigationBarColor set below to be drawn by the window.
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    // Layout stable plus layout fullscreen lets content extend under the
                    // transparent status bar, and the light flags request dark icons to suit the
                    // light bars.
                    window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
                    window.statusBarColor = Color.TRANSPARENT
                    window.navigationBarColor = Color.WHITE
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // android6.0以上
                if (fullScreen) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                    window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN)
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
                    window.statusBarColor = Color.TRANSPARENT
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // android5.0以上
                if (fullScreen) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                    // No bar color is set at this level; instead, normal mode uses
                    // FLAG_TRANSLUCENT_STATUS, which full screen clears.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                    window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN)
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                    window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                    window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                }
            }
            // Applied on every call and on every version, including those below Lollipop, where no
            // other flag changes.
            window.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        }
    }

    /**
     * 设置状态栏字体颜色
     * @param light 设置状态栏字体颜色时,只有当light为true时字体颜色变成灰色,其余情况都是白色
     */
    fun setLightStatusBar(activity: Activity, light: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decor = activity.window.decorView
            val ui = decor.systemUiVisibility
            // Only the light-status-bar bit changes: flags LAYOUT_STABLE|LIGHT_STATUS_BAR with
            // light false become LAYOUT_STABLE. Below Android 6.0 nothing happens.
            decor.systemUiVisibility = if (light) ui or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else ui and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }
}
