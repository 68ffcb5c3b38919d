/*
 * Publishes one-shot events through a MutableLiveData of version-stamped wrappers. Each set or
 * post raises a shared counter. Every registered observer is wrapped with its own snapshot of that
 * counter taken at registration, so it only sees events with a higher version. observerMap links
 * each caller's observer to its wrapper so that removeObserver can detach the right one.
 */
package app.common

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import kotlin.jvm.internal.Ref

/**
 * 包装 MutableLiveData 来发布事件，每个观察者只会收到它注册之后发布的新事件。
 */
class LiveEvent<T>(value: T? = null) {

    /**
     * 在带事件的 LiveData 中使用的包装器，通过版本号来区分是否存在新的事件
     */
    private class Event<T>(val version: Int, val value: T)

    /**
     * Last version handed out; it is incremented before each publish, so the first event is 1.
     */
    private var version: Int = 0

    /**
     * An initial value gets version -1, below any registration snapshot, so no observer ever
     * receives it; it can only be read through the value getter.
     */
    private val liveData: MutableLiveData<Event<T>> = MutableLiveData(value?.let { Event<T>(-1, it) })
    private val observerMap: HashMap<Observer<T>, Observer<Event<T>>> = HashMap()
    /**
     * The getter throws if nothing has been set yet, because the wrapped Event is null.
     */
    var value: T
        get() = liveData.value!!.value
        set(value) {
            liveData.value = Event(++version, value)
        }

    fun postValue(value: T) {
        liveData.postValue(Event(++version, value))
    }

    fun value(value: T) {
        liveData.postValue(Event(++version, value))
    }

    /**
     * 用来包装 Observer，以便处理事件的消费。
     * 这个类将会过滤对应的Observer对这个LiveData旧版本数据的响应。
     */
    private class IdFilterObserver<T>(private val lastVersion: Ref.IntRef, private val observer: Observer<T>) :
            Observer<Event<T>> {

        override fun onChanged(event: Event<T>?) {
            // Example: for an observer registered at version 3, an event of version 3 or lower,
            // such as the sticky replay LiveData sends on attach, is dropped; version 4 is
            // delivered and becomes the new floor.
            if (event != null && event.version > lastVersion.element) {
                lastVersion.element = event.version
                event.value?.let {
                    observer.onChanged(it)
                }
            }
        }
    }

    private fun wrapObserver(observer: Observer<T>): Observer<Event<T>> {
        val lastVersion = Ref.IntRef()
        lastVersion.element = version
        val wrapObserver = IdFilterObserver(lastVersion, observer)
        observerMap[observer] = wrapObserver
        return wrapObserver
    }

    private fun addForeverObserver(observer: Observer<T>) {
        liveData.observeForever(wrapObserver(observer))
    }

    fun observe(owner: LifecycleOwner, observer: Observer<T>) {
        liveData.observe(owner, wrapObserver(observer))
        // LiveData drops the wrapper when the owner is destroyed; its entry goes with it.
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) observerMap.remove(observer)
        })
    }

    fun observe(owner: LifecycleOwner, callback: (T) -> Unit) = observe(owner, CallbackObserver(callback))

    fun removeObserver(observer: Observer<T>) {
        observerMap.remove(observer)?.let {
            liveData.removeObserver(it)
        }
    }

    fun observeForever(callback: (T) -> Unit): Observer<T> {
        val observer = ForeverCallbackObserver(callback)
        addForeverObserver(observer)
        return observer
    }

    private class CallbackObserver<T>(val callback: (T) -> Unit) : Observer<T> {
        override fun onChanged(t: T) {
            callback(t)
        }
    }

    private class ForeverCallbackObserver<T>(val callback: (T) -> Unit) : Observer<T> {
        override fun onChanged(t: T) {
            callback(t)
        }
    }
}
