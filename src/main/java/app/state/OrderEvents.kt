/*
 * Exposes three global events: two reset triggers that post 0, and one carrying the posted order
 * number string.
 */
package app.state

import app.common.LiveEvent

object OrderEvents {
    val firstEvent = LiveEvent<Any?>()
    val secondEvent = LiveEvent<Any?>()
    val orderEvent = LiveEvent<Any?>()

    fun resetFirst() = firstEvent.postValue(0)
    fun resetSecond() = secondEvent.postValue(0)
    fun postOrder(orderNo: String) = orderEvent.postValue(orderNo)
}
