package app.state

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import app.common.LiveEvent

object OrderEvents {
    val firstEvent = LiveEvent<Any?>()
    val secondEvent = LiveEvent<Any?>()
    val orderEvent = LiveEvent<Any?>()
    val instance get() = this
    fun observe(owner: LifecycleOwner, observer: Observer<Any?>) = orderEvent.observe(owner, observer)

    /**
     * Both resets post 0 only as a trigger; postOrder carries the order number.
     */
    fun resetFirst() = firstEvent.postValue(0)
    fun resetSecond() = secondEvent.postValue(0)
    fun postOrder(orderNo: String) = orderEvent.postValue(orderNo)
}
