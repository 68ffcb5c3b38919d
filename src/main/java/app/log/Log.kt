/*
 * Thin wrappers that send info-level messages to Logcat, printing null messages as "null".
 */
package app.log

import android.util.Log

 fun info(s: String?, tag:String) = Log.i(tag, s ?: "null")

 fun Throwable.logThrowable(tag:String, msg: String) = Log.i(tag, msg, this)
