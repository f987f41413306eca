package com.zendelix.sdk.api.sync.store.objects;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.IdListResponse;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Main store for the sync data
 */
public interface SyncEngineObjectStore {

    /**
     * Stores json and originalServerJson side by side, so local edits can be told apart from the
     * server copy.
     */
    boolean addObject(String id, String backendId, String parentId, ObjectNode json, ObjectNode originalServerJson, String timestamp);

    /**
     * Also takes the original local json and timestamp next to the server version.
     */
    boolean setSyncObject(String backendId, String id, ObjectNode json, ObjectNode originalServerJson, String timestamp, ObjectNode originalLocalJson, String originalLocalTimestamp);

    boolean updateObject(String localId, ObjectNode json, ObjectNode originalServerJson, String timestamp);

    boolean updateSyncObjectState(String localId, SyncObject.State state);

    boolean updateSyncObjectBackendId(String localId, String backendId);

    List<ResultIdObject> getLocalSyncIds();

    List<String> getBackendIds();

    List<String> getLocalIds();

    SyncObject getSyncObject(String localId);

    Map<String, SyncObject> getSyncObjects(Collection<String> localIds);

    /**
     * Looks up by backend id, not local id, because it targets objects marked as deleted.
     */
    SyncObject getDeletedSyncObject(String backendId);

    /**
     * Only the ids in localIds are mapped.
     */
    Map<String, String> getBackendLocalIdMapping(Collection<String> localIds);

    Map<String, String> getMappedLocalIds(List<String> backendIds);

    Map<String, String> getMappedBackendIds(List<String> localIds);

    /**
     * includeDeleted decides whether objects marked deleted are returned.
     */
    List<SyncDatabaseObject> getObjectsByLocalIds(List<String> localIds, boolean includeDeleted);

    List<SyncDatabaseObject> getObjectsByBackendIds(List<String> backendIds, boolean includeDeleted);

    List<SyncDatabaseObject> getSnippetObjectsByLocalIds(List<String> localIds, boolean includeDeleted);

    List<SyncDatabaseObject> getSnippetObjectsByBackendIds(List<String> backendIds, boolean includeDeleted);

    /**
     * Runs a search query
     *
     * @param query search query
     * @return List of {@link SyncEngineObjectStoreQueryResult}
     */
    List<SyncEngineObjectStoreQueryResult> query(SyncEngineObjectStoreQuery query);

    /**
     * Returns only local ids from a search query
     *
     * @param query search query and options
     * @return A list of internal ids
     */
    IdListResponse queryLocalIds(SyncEngineObjectStoreQuery query);

    /**
     * Returns unsynced items only
     *
     * @return List of unsynced item ids
     */
    List<String> getUnsyncedObjectIds();

    boolean restoreObjects(List<String> localIds);

    /**
     * Deletes the objects and their related media in one call, so no media is left behind for
     * those objects.
     */
    boolean deleteObjectsAndRelatedMediaByLocalIds(List<String> localIds);

    boolean deleteObjectsAndRelatedMediaByBackendIds(List<String> backendIds);

    boolean hasBackendId(String backendId);

    /**
     * Runs the runnable as one batch in the store.
     */
    void inBatch(Runnable runnable);

    /**
     * Compacts the database file
     */
    void compactDb();

}
