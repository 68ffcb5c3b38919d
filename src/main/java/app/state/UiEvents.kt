/*
 * postTrue and postFalse post to loginStatus, while resetValue and resetObject post the trigger
 * value 0 to their events.
 */
package app.state

import app.common.LiveEvent

/**
 * 全局通知事件：一个布尔状态事件，以及两个只作触发信号用的事件。
 */
object UiEvents {

    val loginStatus = LiveEvent<Boolean>()

    fun postTrue() = loginStatus.postValue(true)
    fun postFalse() = loginStatus.postValue(false)
    /** 发射的 0 只作触发信号，没有任何语义。 */
    val valueEvent = LiveEvent<Any?>()
    fun resetValue() = valueEvent.postValue(0)
    /** 与 [valueEvent] 同理。 */
    val objectEvent = LiveEvent<Any?>()
    fun resetObject() = objectEvent.postValue(0)
}
