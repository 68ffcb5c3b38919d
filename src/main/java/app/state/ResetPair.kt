package app.state

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import app.common.LiveEvent

object ResetPair {
    val firstEvent = LiveEvent<Any?>()
    val secondEvent = LiveEvent<Any?>()
    val instance get() = this
    fun observe(owner: LifecycleOwner, observer: Observer<Any?>) = secondEvent.observe(owner, observer)

    /** 发射的 0 只作触发信号。 */
    fun resetFirst() = firstEvent.postValue(0)

    /**
     * Same as resetFirst: the posted 0 is only a trigger.
     */
    fun resetSecond() = secondEvent.postValue(0)
}
