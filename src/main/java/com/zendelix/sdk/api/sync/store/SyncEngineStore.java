/*
 * Combines the blob, media, key-value, object, queue and settings store contracts into one
 * interface, so a single implementation serves all of the sync engine's local storage, and adds
 * two store-wide operations.
 */
package com.zendelix.sdk.api.sync.store;

import com.zendelix.sdk.api.sync.store.blobs.SyncEngineBlobStore;
import com.zendelix.sdk.api.sync.store.images.SyncEngineMediaStore;
import com.zendelix.sdk.api.sync.store.keyvalue.SyncEngineKeyValueStore;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStore;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.api.sync.store.settings.SyncEngineSettingsStore;

/**
 * All-in-one interface for the sync engine store implementations
 */
public interface SyncEngineStore extends
        SyncEngineBlobStore,
        SyncEngineMediaStore,
        SyncEngineKeyValueStore,
        SyncEngineObjectStore,
        SyncEngineQueueStore,
        SyncEngineSettingsStore {

    /**
     * Will reset the store
     */
    boolean resetAll(boolean dropTables);

    /**
     * Declared with no return value, so callers get no success flag, unlike resetAll.
     */
    void deleteUnusedMediaAndBlobs();

}
