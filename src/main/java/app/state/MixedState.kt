/*
 * Pairs a posted trigger event with an Int count that setCount assigns directly.
 */
package app.state

import app.common.LiveEvent

object MixedState {
    val objectEvent = LiveEvent<Any?>()
    val countEvent = LiveEvent<Int>()

    /** 发射的 0 只作触发信号。 */
    fun resetObject() = objectEvent.postValue(0)

    fun setCount(value: Int) { countEvent.value = value }
}
