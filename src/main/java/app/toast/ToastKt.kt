/*
 * Shows centered toasts from a plain Context, a Context receiver or a Fragment; each overload ends
 * in the top-level showToast, which does nothing without a context.
 */
package app.toast

import android.content.Context
import android.view.Gravity
import android.widget.Toast
import androidx.fragment.app.Fragment

/**
 * Toast
 */
fun showToast(context: Context?, msg: CharSequence?, duration: Int = Toast.LENGTH_SHORT) {
    if (context != null) {
        Toast.makeText(context, msg, duration).apply {
            setGravity(Gravity.CENTER, 0, 0)
            show()
        }
    }
}

/**
 * Context
 */
fun Context.showToast(msg: CharSequence?) {
    showToastWithDuration(msg, Toast.LENGTH_SHORT)
}

fun Context.showToastWithDuration(msg: CharSequence?, duration: Int) {
    showToast(this, msg,duration)
}

/**
 * Fragment
 */
fun Fragment.showToast(msg: CharSequence?) {
    showToast(msg, Toast.LENGTH_SHORT)
}

fun Fragment.showToast(msg: CharSequence?, duration: Int) {
    // context is null while the fragment is detached, so no toast shows then.
    showToast(context, msg, duration)
}
