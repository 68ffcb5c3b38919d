/*
 * Two global trigger events; each reset function posts 0 to its own event.
 */
package app.state

import app.common.LiveEvent

object ResetPair {
    val firstEvent = LiveEvent<Any?>()
    val secondEvent = LiveEvent<Any?>()

    /** 发射的 0 只作触发信号。 */
    fun resetFirst() = firstEvent.postValue(0)

    fun resetSecond() = secondEvent.postValue(0)
}
