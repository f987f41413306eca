/*
 * Combines other LiveData sources into one value by sending observers and values through an
 * internal ActiveCallbackLiveData mediator. setValue and postValue write both to this object and
 * to the mediator, while getValue, observing and the observer queries read only the mediator.
 * register and unregister are passed on to each source that is a BroadcastLiveData, and update
 * does nothing, so values arrive only through the source callbacks.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import android.content.IntentFilter
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

open class CompositeLiveData<T>(
    application: Application,
    filters: Array<IntentFilter>? = null,
) : BroadcastLiveData<T>(application, filters) {

    /**
     * Kept beside the mediator's own sources so register and unregister can walk them;
     * removeSource keeps both lists in step.
     */
    private val sources: MutableList<LiveData<*>> = arrayListOf()

    private var isActive: Boolean = true

    /**
     * While this callback runs, isActive is false, so the onActive and onInactive overrides return
     * early instead of notifying the mediator again; the flag is set back to true afterwards.
     */
    private val mediator: ActiveCallbackLiveData<T> = ActiveCallbackLiveData { active ->
        isActive = false
        if (active) {
            onActive()
        } else {
            onInactive()
        }
        isActive = true
    }

    fun <S : Any?> addSource(source: LiveData<S>, onChanged: (S) -> Unit) {
        @Suppress("UNCHECKED_CAST")
        mediator.addSource(source) { invokeCallback(onChanged as (Any) -> Unit, it) }
        sources.add(source)
    }

    /** Adds a source, under the name the map content uses. */
    fun <S : Any?> addDependency(source: LiveData<S>, onChanged: (S) -> Unit) = addSource(source, onChanged)

    fun <S : Any?> addSources(source: LiveData<S>, onChanged: (S) -> Unit) = addSource(source, onChanged)

    @Suppress("UNCHECKED_CAST")
    private inline fun <S : Any?> invokeCallback(callback: (S) -> Unit, arg: Any?) {
        callback(arg as S)
    }

    fun <S : Any?> removeSource(source: LiveData<S>) {
        mediator.removeSource(source)
        sources.remove(source)
    }

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        mediator.observe(owner, observer)
    }

    override fun postValue(value: T) {
        super.postValue(value)
        mediator.postValue(value)
    }

    override fun getValue(): T? {
        return mediator.value
    }

    override fun hasActiveObservers(): Boolean {
        return mediator.hasActiveObservers()
    }

    override fun hasObservers(): Boolean {
        return mediator.hasObservers()
    }

    override fun observeForever(observer: Observer<in T>) {
        mediator.observeForever(observer)
    }

    override fun removeObservers(owner: LifecycleOwner) {
        mediator.removeObservers(owner)
    }

    /**
     * The super call keeps the base class's isLoaded and hasLiveValue flags current, and the
     * mediator copy is what getValue and the observers see.
     */
    override fun setValue(value: T?) {
        super.setValue(value)
        mediator.setValue(value)
    }

    override fun removeObserver(observer: Observer<in T>) {
        mediator.removeObserver(observer)
    }

    /**
     * Does not call super, so this object's own filters are not registered here and registered
     * stays false.
     */
    override fun register() {
        for (source in sources) {
            val data = source as? BroadcastLiveData<*>
            data?.register()
        }
    }

    override fun unregister() {
        for (source in sources) {
            val data = source as? BroadcastLiveData<*>
            data?.unregister()
        }
    }

    override fun onInactive() {
        if (!isActive) {
            return
        }
        mediator.notifyInactive()
    }

    override fun onActive() {
        if (!isActive) {
            return
        }
        mediator.notifyActive()
    }

    override fun update() {
        // nothing to do, values come from the added sources
    }
}
