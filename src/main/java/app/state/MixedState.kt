package app.state

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import app.common.LiveEvent

object MixedState {
    val objectEvent = LiveEvent<Any?>()
    val countEvent = LiveEvent<Int>()
    val instance get() = this
    fun observe(owner: LifecycleOwner, observer: Observer<Int>) = countEvent.observe(owner, observer)

    /** 发射的 0 只作触发信号。 */
    fun resetObject() = objectEvent.postValue(0)

    /**
     * Unlike resetObject, this goes through setValue rather than postValue.
     */
    fun setCount(value: Int) { countEvent.value = value }
}
