package com.zendelix.sdk.utils

/**
 * Thread-safe least-recently-used cache, bounded by the sum of its entry sizes rather than its
 * entry count.
 */
@Suppress("PropertyName", "unused")
public class LruMemoryCache<K, V>(
    /**
     * The maximum sum of the sizes of the entries in this cache.
     */
    private val maxSize: Int
) {

    /**
     * The current sum of the sizes of the entries in this cache.
     */
    private var size: Int = 0

    private val map: LinkedHashMap<K, V>

    init {
        if (maxSize <= 0) {
            throw IllegalArgumentException("maxSize <= 0")
        }
        // Access order makes get move an entry to the end, so the iterator's first entry is the
        // least recently used and is evicted first.
        this.map = LinkedHashMap(0, 0.75f, true)
    }

    /**
     * Returns the value for `key` if it exists in the cache, or null.
     * If a value was returned, it is marked as most recently used.
     */
    public fun get(key: K): V? {
        synchronized(this) {
            return map[key]
        }
    }

    /**
     * Caches `value` for `key`. The value is moved to the head of
     * the queue.
     *
     * This calls [put].
     */
    public operator fun set(key: K, value: V): V? = this.put(key, value)

    public fun put(key: K, value: V): V? {
        val previous: V?
        synchronized(this) {
            // The new entry's size is added and any replaced value's size subtracted, so
            // overwriting a key leaves the total unchanged.
            size += safeSizeOf(key, value)
            previous = map.put(key, value)
            if (previous != null) {
                size -= safeSizeOf(key, previous)
            }
        }

        // Trimming runs after the lock is released and retakes it for each eviction, so other
        // threads may interleave between evictions.
        trimToSize(maxSize)

        return previous
    }

    public fun trimToSize(maxSize: Int) {
        // Trim until we reach the maxSize or no further value could be removed.
        while (true) {
            synchronized(this) {
                // Fails fast when the total goes negative, or when the map is empty while the
                // total is non-zero.
                check(!(size < 0 || map.isEmpty() && size != 0)) { "${javaClass.name}.sizeOf() is reporting inconsistent results!" }

                if (size <= maxSize || map.isEmpty()) {
                    return
                }

                val (key, value) = map.entries.iterator().next()
                map.remove(key)
                size -= safeSizeOf(key, value)
            }
        }
    }

    /**
     * Removes the entry for `key` if it exists.
     */
    public fun remove(key: K): V? {
        val previous: V?
        synchronized(this) {
            previous = map.remove(key)
            if (previous != null) {
                size -= safeSizeOf(key, previous)
            }
        }

        return previous
    }

    private fun safeSizeOf(key: K, value: V): Int {
        val result = sizeOf(key, value)
        check(!(result < 0)) { "Negative size: $key=$value" }

        return result
    }

    /**
     * Returns the size of the entry for `key` and `value`. It is always 1,
     * so maxSize is the maximum number of entries in the cache.
     *
     * An entry's size must not change while it is in the cache.
     */
    protected fun sizeOf(key: K, value: V): Int {
        return 1
    }

    /**
     * Clear the cache.
     */
    public fun evictAll() {
        // No total can fall to -1 or below, so the loop runs until the map is empty.
        trimToSize(-1) // -1 will evict 0-sized elements
    }

    /**
     * Returns the current sum of the sizes of the entries in this cache.
     */
    @Synchronized
    public fun size(): Int {
        return size
    }

    /**
     * Returns the maximum sum of the sizes of the entries in this cache.
     */
    @Synchronized
    public fun maxSize(): Int {
        return maxSize
    }

    /**
     * Returns a copy of the current contents of the cache, ordered from least
     * recently accessed to most recently accessed.
     */
    @Synchronized
    public fun snapshot(): Map<K, V> {
        return LinkedHashMap(map)
    }
}
