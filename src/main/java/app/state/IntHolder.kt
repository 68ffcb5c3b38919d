/*
 * Holds two global LiveEvent<Int> streams, each set by posting through its own setter.
 */
package app.state

import app.common.LiveEvent

object IntHolder {
    val first = LiveEvent<Int>()
    val second = LiveEvent<Int>()

    fun setFirst(value: Int) = first.postValue(value)
    fun setSecond(value: Int) = second.postValue(value)
}
