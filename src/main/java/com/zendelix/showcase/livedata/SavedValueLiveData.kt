package com.zendelix.showcase.livedata

import android.app.Application
import android.content.IntentFilter

/**
 * A BroadcastLiveData with the special ability to temporarily modify its value,
 * i.e. saving the original value for later, and restore it to the original state.
 */
abstract class SavedValueLiveData<T>(application: Application, intentFilters: Array<out IntentFilter>?) :
    BroadcastLiveData<T>(application, intentFilters) {

    /**
     * The value saved before the first temporary change.
     * NULL if no value has been saved yet.
     */
    private var savedValue: T? = null

    /**
     * true if there are unsaved changes.
     */
    var isModified = false
        /**
         * Only the methods of this class change the flag, so it stays consistent with savedValue.
         */
        private set

    /**
     * Whether we have a "saved" value.
     */
    val hasSavedValue: Boolean
        get() = savedValue != null

    fun hasSavedValue(): Boolean = savedValue != null

    /**
     * Discard the "saved" value (if any) without restoring it.
     * Marks this live data as not modified (anymore).
     */
    open fun discardChanges() {
        savedValue = null
        isModified = false
    }

    /**
     * Temporarily set a new value for manipulation.
     * The last original value will be saved if it hasn't been saved yet.
     * Marks this live data as modified.
     * Use [restoreSaved] to undo the changes.
     */
    open fun setTemporaryValue(t: T?) {
        isModified = true
        // Only the first temporary change saves the value; later calls keep that first original,
        // so restoreSaved always returns to the state before any editing began.
        if (savedValue == null) {
            savedValue = value
        }

        value = t
    }

    /**
     * Restore the saved value, if one exists.
     * Marks this live data as not modified (anymore).
     */
    fun restoreSaved() {
        // A null savedValue means nothing was saved, so restore leaves the current value as it is;
        // a saved null original cannot be told apart from no save and is never restored.
        val saved = savedValue
        if (saved != null) {
            value = saved
        }
        savedValue = null
        isModified = false
    }

    /**
     * Discard the "saved" value (if any), including this live data's "modified" state.
     * @see [restoreSaved]
     */
    fun discardSaved() {
        // Unlike discardChanges this cannot be overridden, so subclass cleanup in discardChanges
        // does not run here.
        isModified = false
        savedValue = null
    }

    /**
     * Return the saved value, not the current value. It is up to the caller to modify the value locally.
     * The value will not be set automatically.
     *
     * @return The saved value
     */
    protected fun getSavedValue(): T? = savedValue

    /** The saved value, i.e. the one before the current changes. */
    protected fun getPreviousValue(): T? = savedValue

    protected val previousValue: T?
        @JvmName("previousValue") get() = savedValue

}
