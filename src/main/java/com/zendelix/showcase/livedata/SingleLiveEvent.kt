/*
 * Makes LiveData deliver each set value at most once. setValue raises a shared pending flag, and
 * the wrapped observer forwards a value only when it clears that flag.
 */
package com.zendelix.showcase.livedata

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.zendelix.showcase.framework.DebugLog
import java.util.concurrent.atomic.AtomicBoolean

class SingleLiveEvent<T> : MutableLiveData<T>() {

    private val pending = AtomicBoolean(false)

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {

        if (hasActiveObservers()) {
            DebugLog.logWarning("SingleLiveEvent", "Multiple observers registered but only one will be notified of changes.")
        }

        // Only deliver a value once after it was set
        super.observe(owner, Observer { t ->
            if (pending.compareAndSet(true, false)) {
                // Replays after a lifecycle restart find the flag already cleared and are dropped.
                // With several observers, whichever runs first takes the value.
                observer.onChanged(t)
            }
        })

    }

    override fun setValue(value: T?) {
        // The flag is raised before super.setValue dispatches, so the wrapped observers see it as
        // true.
        pending.set(true)
        super.setValue(value)
    }

}
