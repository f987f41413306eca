/*
 * Caches OoiSnippet objects in an LruMemoryCache sized by cacheSize, in memory only. Each key
 * combines the display option's raw value, the object id and the timestamp that the parent
 * TimestampObjectCache keeps in timestampMapping for that id. So a changed timestamp or a
 * different display option misses the older entry.
 */
package com.zendelix.sdk

import androidx.annotation.NonNull
import androidx.annotation.Nullable
import com.zendelix.sdk.api.contents.DisplayOption
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.utils.LruMemoryCache

/**
 * A simple [OoiSnippet] cache implementation that stores its values in memory only, without any disk backed persistence.
 */
class EphemeralObjectCache @JvmOverloads constructor(
        @NonNull cacheSize: Int = 100
) : TimestampObjectCache() {

    private val cache: LruMemoryCache<String, OoiSnippet> = LruMemoryCache(cacheSize)

    @NonNull
    override fun <T : OoiSnippet> load(@NonNull ids: List<String>,
                                       @NonNull displayOption: DisplayOption,
                                       @Nullable cachingOptions: CachingOptions?): List<T> {
        // Under DONT_CACHE, load returns nothing, although cache() still stores objects under that
        // policy.
        if (cachingOptions?.policy == CachingOptions.Policy.DONT_CACHE) {
            return emptyList()
        }

        // Ids with no entry are dropped, so the result can be shorter than ids and no longer lines
        // up with it by index.
        return ids.mapNotNull { id ->
            cache.get(cacheId(id, timestampMapping[id], displayOption))?.safeCast<T>()
        }
    }

    override fun <T : OoiSnippet> cache(@Nullable objects: List<T>?,
                                        @NonNull displayOption: DisplayOption,
                                        @Nullable cachingOptions: CachingOptions?) {
        objects?.forEach {
            cache[cacheId(it.id, timestampMapping[it.id], displayOption)] = it
        }
    }

    @NonNull
    private fun cacheId(@NonNull id: String, @Nullable timestamp: String?, @NonNull displayOption: DisplayOption): String {
        // For example, id "a1" with no timestamp and raw value R gives "R-a1-"; a missing
        // timestamp becomes an empty segment.
        return "${displayOption.rawValue}-$id-${timestamp ?: ""}"
    }

    @Nullable
    private fun <T> Any.safeCast(): T {
        @Suppress("UNCHECKED_CAST")
        return this as T
    }
}
