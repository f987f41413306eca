/*
 * Keeps module-scoped values in process memory, in a map shared by every instance created with the
 * same name and kept for the life of the process.
 */
package com.zendelix.sdk

internal class MemoryDataStore(
    private val name: String
) : DataStore {

    override fun setValue(moduleName: String?, key: String, value: String?) {
        map()[DataStore.makeKey(moduleName, key)] = value
    }

    override fun setValues(moduleName: String?, keyValuePairs: Map<String, String?>) {
        map().putAll(keyValuePairs.mapKeys { DataStore.makeKey(moduleName, it.key) })
    }

    override fun getValue(moduleName: String?, key: String): String? {
        return map()[DataStore.makeKey(moduleName, key)]
    }

    override fun clear() {
        map().clear()
    }

    /**
     * A null module clears all values under this name; maps for other names stay untouched.
     */
    override fun clear(moduleName: String?) {
        moduleName?.let { module ->
            val map = map()
            // filter builds a separate list, so removing entries while walking it never touches
            // the live key set.
            map.keys
                .filter {
                    it.startsWith(DataStore.makeKey(module, ""))
                }
                .forEach {
                    map.remove(it)
                }
        } ?: clear()
    }

    private fun map(): MutableMap<String, String?> {
        return store.getOrPut(name) { mutableMapOf() }
    }

    companion object {

        private val store = mutableMapOf<String, MutableMap<String, String?>>()
    }
}
