/*
 * Holds one global LiveEvent<Int>; setValue assigns it directly instead of posting.
 */
package app.state

import app.common.LiveEvent

object IntValue {
    val value = LiveEvent<Int>()
    fun setValue(v: Int) { value.value = v }
}
