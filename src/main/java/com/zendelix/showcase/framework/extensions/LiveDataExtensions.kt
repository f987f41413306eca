/*
 * Adds LiveData observation helpers: a batched observer that turns all changes within a delay into
 * one delivery of the value current at that point, and one-shot observers that remove themselves
 * after the first value. The functions at the end only re-expose these helpers under other names
 * or argument orders.
 */
@file:JvmName("LiveDataExtensionsKt")

package com.zendelix.showcase.framework.extensions

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

// Delivers the latest value at most once per delay, and only if the owner is still
// at least in the lifecycle state it had when the first change arrived.
fun <T> LiveData<T>.observeBatched(lifecycleOwner: LifecycleOwner, delayMillis: Long, observer: Observer<T>) {
    // The wrapper is what gets registered, not the caller's observer, so calling removeObserver
    // with the caller's observer does not stop these deliveries.
    this.observe(lifecycleOwner, object : Observer<T> {

        // Posting to the main looper means every delivery runs on the main thread.
        private val handler: Handler = Handler(Looper.getMainLooper())
        private var pending: Boolean = false

        override fun onChanged(data: T) {
            // Changes arriving while a delivery is pending are ignored, but the delayed run reads
            // liveData.value and so sees the newest one. For example, with a 100 ms delay, changes
            // at 0, 50 and 90 ms produce one delivery at about 100 ms carrying the 90 ms value.
            if (!pending) {
                pending = true
                val previousState: Lifecycle.State = lifecycleOwner.lifecycle.currentState
                // The posted runnable runs even if the owner has stopped meanwhile;
                // deliverIfResumed then decides whether to deliver.
                handler.postDelayed(Runnable { deliverIfResumed(lifecycleOwner, previousState, observer, this@observeBatched) }, delayMillis)
            }
        }

        private fun deliverIfResumed(
            lifecycleOwner: LifecycleOwner,
            previousState: Lifecycle.State,
            observer: Observer<T>,
            liveData: LiveData<T>
        ) {
            // The flag is cleared before the state check, so a skipped delivery still lets the
            // next change schedule a new one.
            pending = false
            if (lifecycleOwner.lifecycle.currentState.isAtLeast(previousState)) {
                @Suppress("UNCHECKED_CAST")
                observer.onChanged(liveData.value as T)
            }
        }

    })
}

fun <T> LiveData<T>.observeOnce(lifecycleOwner: LifecycleOwner, observer: Observer<T>) {
    this.observe(lifecycleOwner, object : Observer<T> {
        // If the LiveData already holds a value, that value is the one delivered once the owner
        // becomes active, and then the wrapper removes itself.
        override fun onChanged(t: T) {
            observer.onChanged(t)
            this@observeOnce.removeObserver(this)
        }
    })
}

fun <T> LiveData<T>.observeForeverOnce(observer: Observer<T>) {
    // With no owner, the wrapper stays registered until the first value; a value already held is
    // delivered at once.
    this.observeForever(object : Observer<T> {
        override fun onChanged(t: T) {
            observer.onChanged(t)
            this@observeForeverOnce.removeObserver(this)
        }
    })
}

/**
 * [observeBatched] under the name the recorder uses.
 */
fun <T> LiveData<T>.batched(lifecycleOwner: LifecycleOwner, delayMillis: Long, observer: Observer<T>) =
    observeBatched(lifecycleOwner, delayMillis, observer)

/**
 * Delivers the next value once, without a lifecycle owner.
 */
fun <T> LiveData<T>.observeOnce(observer: Observer<T>) = observeForeverOnce(observer)

/**
 * The Java-facing names keep these argument-first variants apart from the extension forms.
 */
@JvmName("observeOnceWith")
fun <T> observeOnce(liveData: LiveData<T>, lifecycleOwner: LifecycleOwner, observer: Observer<T>) =
    liveData.observeOnce(lifecycleOwner, observer)

@JvmName("observeOnceForever")
fun <T> observeOnce(liveData: LiveData<T>, observer: Observer<T>) = liveData.observeForeverOnce(observer)

@JvmName("observeForeverOnceOf")
fun <T> observeForeverOnce(liveData: LiveData<T>, observer: Observer<T>) = liveData.observeForeverOnce(observer)
