package com.zendelix.showcase.livedata

import androidx.lifecycle.MediatorLiveData

/**
 * A live data that reports changes of its active state to [callback];
 * [notifyActive] and [notifyInactive] change the state without reporting it.
 */
internal class ActiveCallbackLiveData<T>(
    private val callback: (active: Boolean) -> Unit,
) : MediatorLiveData<T>() {

    /**
     * These overrides report to the callback. The notify methods below skip the callback and only
     * change the state of the base class.
     */
    public override fun onInactive() {
        super.onInactive()
        callback(false)
    }

    public override fun onActive() {
        super.onActive()
        callback(true)
    }

    fun notifyInactive() {
        super.onInactive()
    }

    fun notifyActive() {
        super.onActive()
    }
}
