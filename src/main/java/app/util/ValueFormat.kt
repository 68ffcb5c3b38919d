/*
 * Turns any value, null included, into JSON text through GsonHelper.gson.
 */
package app.util

fun format(value: Any?): String {
    return GsonHelper.gson.toJson(value)
}
