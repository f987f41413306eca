/*
 * Persists object JSON in a CouchbaseStore database and reads a row back only when its stored
 * timestamp equals the one the inherited timestampMapping holds for that backend id. cache writes
 * each object inside one batch, under an id that combines the display option and the backend id.
 * It then trims the store and, at times, compacts it. load looks rows up by backend id and decodes
 * each one as OoiSnippet or OoiDetailed according to the display option. If the store cannot be
 * opened, or the policy is DONT_CACHE, both methods do nothing.
 */
package com.zendelix.sdk.api.sync

import android.content.Context

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.TimestampObjectCache
import com.zendelix.sdk.api.contents.DisplayOption
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.store.CouchbaseStore
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.TimestampUtils

import java.util.concurrent.TimeUnit

class LocalObjectCache(context: Context) : TimestampObjectCache() {

    /**
     * Any exception while opening the store leaves this null. For the object's lifetime, cache
     * then returns at once and load returns an empty list.
     */
    private val couchbaseStore: CouchbaseStore? = try {
        CouchbaseStore(context, DB_LOCAL_OBJECT_CACHE_DATA_SOURCE)
    } catch (ex: Exception) {
        null
    }

    private val dbJson = DbJson()

    @Synchronized
    override fun <T : OoiSnippet?> cache(
        objects: List<T>?,
        displayOption: DisplayOption,
        cachingOptions: CachingOptions?
    ) {

        // A null cachingOptions counts as caching allowed; only the DONT_CACHE policy skips.
        if (couchbaseStore == null ||
            objects == null ||
            cachingOptions?.policy == CachingOptions.Policy.DONT_CACHE
        ) return

        couchbaseStore.inBatch {

            objects.forEach { ooi ->

                val backendId = SyncUtils.getBackendId(ooi!!)
                // Elements must be non-null: the !! on the preceding line throws
                // NullPointerException on a null entry.
                val localId = cacheId(backendId, displayOption)

                val jsonSnippet: ObjectNode? = dbJson.asJson(ooi)
                val jsonDetailed: ObjectNode? = dbJson.asJson(ooi)

                // Use the timestamp mapping, if available, instead of just relying on the ooi's last modified timestamp.

                val lastModifiedAt = timestampMapping[backendId] ?: ooi.meta?.timestamp?.lastModifiedAt

                // Works as an upsert keyed by localId: addObject runs only when updateObject
                // returns false.
                if (!couchbaseStore.updateObject(
                        localId,
                        jsonSnippet,
                        jsonDetailed,
                        lastModifiedAt
                    )
                ) {

                    couchbaseStore.addObject(
                        backendId,
                        localId,
                        null,
                        jsonSnippet,
                        jsonDetailed,
                        lastModifiedAt
                    )
                }
            }

            // Runs after every batch, capping the store at CACHE_MAX_OBJECT_COUNT objects.
            couchbaseStore.trimToObjectCount(CACHE_MAX_OBJECT_COUNT, false)

            // Compact DB if store hasn't been compacted recently

            val lastCompactDbTimestamp = couchbaseStore.getTimestamp(KEY_LAST_COMPACT_DB)

            // Holds the millisecond value parsed from the stored ISO 8601 compaction time, or 0
            // when none has been stored.
            val millisSinceLastCompaction: Long =
                if (lastCompactDbTimestamp == null) 0
                else TimestampUtils.millisFromIso8601Timestamp(lastCompactDbTimestamp)

            // Compacts only when a time is recorded and more than five days separate it from now.
            // For example, a stamp six days old triggers compaction and a fresh stamp. The first
            // run never compacts; it only records the time.
            if (millisSinceLastCompaction > 0 &&
                System.currentTimeMillis() - millisSinceLastCompaction > TimeUnit.DAYS.toMillis(5)
            ) {

                couchbaseStore.compactDb()
                couchbaseStore.putTimestamp(KEY_LAST_COMPACT_DB, TimestampUtils.iso8601Timestamp())
            }

            // The timestamp is written when compaction ran or when none has been recorded yet.
            if (millisSinceLastCompaction == 0L) couchbaseStore.putTimestamp(KEY_LAST_COMPACT_DB, TimestampUtils.iso8601Timestamp())
        }
    }

    /**
     * Prefixes the backend id with the display option's rawValue, so the same object gets a
     * separate local id per display option.
     */
    private fun cacheId(backendId: String, displayOption: DisplayOption): String {

        return displayOption.rawValue + "-" + backendId
    }

    override fun <T : OoiSnippet?> load(
        ids: List<String>,
        displayOption: DisplayOption,
        cachingOptions: CachingOptions?
    ): List<T> {

        if (couchbaseStore == null ||
            cachingOptions?.policy == CachingOptions.Policy.DONT_CACHE
        ) return emptyList<T>()

        val backendIds: MutableList<String> = ArrayList()
        val timestamps: MutableMap<String, String?> = LinkedHashMap()

        // Wanted timestamps are keyed by local id so they can be matched against each returned
        // row's localId.
        ids.forEach { id ->

            backendIds.add(id)
            timestamps[cacheId(id, displayOption)] = timestampMapping[id]
        }

        val dbObjects = couchbaseStore.getObjectsByBackendIds(backendIds, false)

        return if (dbObjects.isEmpty()) {
            emptyList<T>()
        } else {
            dbObjects.mapNotNull { dbObject ->

                val wantedTimestamp = timestamps[dbObject.localId]

                // A row is kept only when its timestamp is non-null and equals the mapping's value
                // for its local id. A backend id missing from timestampMapping therefore yields
                // nothing. So does a row whose local id was built with another display option,
                // since that id is not in the map.
                if (dbObject.timestamp == null || dbObject.timestamp != wantedTimestamp) {

                    // The cached object is newer or older than the timestamp mapping requires.

                    return@mapNotNull null

                } else {

                    // The display option picks the decoding class, OoiSnippet for SNIPPET and
                    // OoiDetailed for VERBOSE. Null results are dropped by mapNotNull.
                    when (displayOption) {
                        DisplayOption.SNIPPET -> {
                            return@mapNotNull safeCast<OoiSnippet>(
                                dbJson.fromJson(
                                    dbObject.json,
                                    OoiSnippet::class.java, true
                                )
                            )
                        }

                        DisplayOption.VERBOSE -> {
                            return@mapNotNull safeCast<OoiSnippet>(
                                dbJson.fromJson(
                                    dbObject.json,
                                    OoiDetailed::class.java, true
                                )
                            )
                        }
                    }
                }
            } as List<T>
        }
    }

    private fun <T> safeCast(from: Any?): T? {
        return try {
            from as? T
        } catch (ex: ClassCastException) {
            null
        }
    }

    companion object {

        private const val DB_LOCAL_OBJECT_CACHE_DATA_SOURCE = "local_object_cache_data_source"

        private const val CACHE_MAX_OBJECT_COUNT = 1000

        /**
         * Store key holding the ISO 8601 time of the last compaction.
         */
        private const val KEY_LAST_COMPACT_DB = "last_compact_db"
    }

}
