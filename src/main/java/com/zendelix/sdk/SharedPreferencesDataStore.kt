/*
 * Stores string values in SharedPreferences, each under the key DataStore.makeKey builds from a
 * module name and a key. The preferences come either from the instance given to the constructor or
 * from a provider function that is called again on every access. When neither yields preferences,
 * writes and clears do nothing and reads return null.
 */
package com.zendelix.sdk

import android.content.SharedPreferences

/**
 * A [DataStore] backed by the given (or lazily provided) [SharedPreferences].
 */
class SharedPreferencesDataStore private constructor() : DataStore {

    /**
     * Set only by the first public constructor; when present it wins over lazyPreferences.
     */
    private var preferences: SharedPreferences? = null
    private var lazyPreferences: (() -> SharedPreferences?)? = null

    constructor(preferences: SharedPreferences) : this() {
        this.preferences = preferences
    }

    constructor(lazyPreferences: () -> SharedPreferences?) : this() {
        this.preferences = null
        this.lazyPreferences = lazyPreferences
    }

    private fun getSharedPreferences(): SharedPreferences? {
        return preferences ?: lazyPreferences?.invoke()
    }

    override fun setValue(moduleName: String?, key: String, value: String?) {
        // A null value removes the key instead of storing null, so getValue then returns null,
        // just as for a key never set.
        if (value == null) {
            getSharedPreferences()?.edit()?.remove(DataStore.makeKey(moduleName, key))?.apply()
        } else {
            getSharedPreferences()?.edit()?.putString(DataStore.makeKey(moduleName, key), value)?.apply()
        }
    }

    override fun setValues(moduleName: String?, keyValuePairs: Map<String, String?>) {
        // All pairs go through one editor and one apply, so the whole batch is written together.
        getSharedPreferences()?.edit().let { editor ->
            keyValuePairs.forEach {
                val key = DataStore.makeKey(moduleName, it.key)
                if (it.value == null) {
                    editor?.remove(key)
                } else {
                    editor?.putString(key, it.value)
                }
            }
            editor?.apply()
        }
    }

    override fun clear() {
        getSharedPreferences()?.edit()?.clear()?.apply()
    }

    override fun clear(moduleName: String?) {
        // A null module name clears every stored key, not just a prefix.
        moduleName ?: let {
            clear()
            return
        }

        // makeKey with an empty key gives the prefix shared by this module's keys; each stored key
        // starting with it is removed.
        val key = DataStore.makeKey(moduleName, "")

        getSharedPreferences()?.edit().let { editor ->
            getSharedPreferences()?.all?.keys?.filter { it.startsWith(key) }?.forEach {
                editor?.remove(it)
            }
            editor?.apply()
        }
    }

    override fun getValue(moduleName: String?, key: String): String? {
        return getSharedPreferences()?.getString(DataStore.makeKey(moduleName, key), null)
    }

}
