package app.state

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import app.common.LiveEvent

/**
 * Two independent Int events; setting one never emits on the other.
 */
object IntHolder {
    val first = LiveEvent<Int>()
    val second = LiveEvent<Int>()
    val secondState get() = second
    val instance get() = this
    fun firstEvent() = first
    fun secondEvent() = second
    fun observe(owner: LifecycleOwner, observer: Observer<Int>) = second.observe(owner, observer)

    fun setFirst(value: Int) = first.postValue(value)
    fun setSecond(value: Int) = second.postValue(value)
}
