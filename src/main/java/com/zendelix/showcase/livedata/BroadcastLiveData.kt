package com.zendelix.showcase.livedata

import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zendelix.sdk.OAX

/**
 * A [LiveData] implementation that registers a [BroadcastReceiver]
 * and triggers updates to the attached live data when the broadcast
 * receiver receives the matching [Intent] bound to events from the
 * [LocalBroadcastManager].
 */
abstract class BroadcastLiveData<T>(
    @get:JvmName("application") val application: Application,
    private val filters: Array<out IntentFilter>? = null,
) : MutableLiveData<T>() {

    /** The form with the filters as trailing arguments (an array goes to the primary constructor). */
    constructor(application: Application, filter: IntentFilter, vararg filters: IntentFilter) : this(application, arrayOf(filter, *filters))

    /**
     * Created only when filters are non-empty; one receiver instance is registered for every
     * filter, so a single unregister call removes it from all of them.
     */
    private var receiver: LiveDataChangeReceiver? = null

    var registered: Boolean = false
        private set

    val isRegistered: Boolean
        get() = registered
    private var valueSet: Boolean = false
    private var hasValue: Boolean = false

    val client: OAX = OAX(application)
        @JvmName("client") get

    /** The SDK client, under the other names the subclasses call it by. */
    val oa: OAX
        get() = client

    fun getClient(): OAX = client

    fun getApplication(): Application = application

    fun getApplication2(): Application = application
    private val broadcastManager: LocalBroadcastManager = LocalBroadcastManager.getInstance(application)

    val hasLiveValue: Boolean
        get() = hasValue

    fun hasLiveValue(): Boolean = hasValue

    override fun setValue(value: T?) {
        if (!valueSet) {
            valueSet = true
        }
        // Sticky once true: a later null value does not clear it, so hasLiveValue reports whether
        // any non-null value was ever set.
        hasValue = hasValue || value != null
        super.setValue(value)
    }

    open fun register() {
        if (registered) {
            return
        }
        // Set before update() so a subclass whose update calls register again returns early
        // instead of recursing.
        registered = true
        if (filters?.isNotEmpty() == true) {
            receiver = LiveDataChangeReceiver(this)
            for (filter in filters) {
                receiver?.let {
                    broadcastManager.registerReceiver(it, filter)
                }
            }
        }
        update()
    }

    open fun unregister() {
        if (!registered) {
            // While observers remain, the receivers stay registered and the client keeps running.
            return
        } else if (hasObservers()) {
            // while observers remain, the receivers stay registered
            return
        }
        registered = false
        receiver?.let {
            broadcastManager.unregisterReceiver(it)
        }
        // Cancels the client's pending work after the receiver is removed, so no broadcast can
        // start a request after this point.
        client.cancel()
    }

    /**
     * Called by the [receiver] when an intent has been received.
     */
    open fun onIntentReceived(intent: Intent) {
        update()
    }

    open fun refreshData() {
        update()
    }

    /** Loads the data again; each live data overrides update or reload. */
    open fun reload() {
        update()
    }

    /** Whether a value has been set since the data started loading. */
    fun isLoaded(): Boolean = valueSet

    /**
     * Publishes a result; subclasses may drop results they cannot take.
     */
    open fun deliver(result: T?) {
        value = result
    }

    /**
     * Called to peform the update to this live data source.
     */
    open fun update() {
        reload()
    }
}
