/*
 * Keeps the objects, media and blobs of one repository type in a local store and reconciles them
 * with a server through the repository's callbacks. Local edits go through create, update and the
 * media and blob methods. sync runs a fixed sequence: the pre-sync queue, an id comparison against
 * the last synced base, then downloads, uploads, merges and deletions, then media uploads with a
 * second object pass, and finally the post-sync queue. The base is the store's key-value pairs of
 * backend id to timestamp, written in the same store batch as the objects they describe. An atomic
 * flag shared with cancelSync is checked between steps, so a running sync can stop early with
 * SYNC_CANCELLED.
 */
package com.zendelix.sdk.api.sync;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.core.util.Pair;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.sync.diff.JsonDiffTool;
import com.zendelix.sdk.api.sync.diff.JsonWithTimestamp;
import com.zendelix.sdk.api.sync.diff.MergeResult;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.MediaResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.store.CouchbaseStore;
import com.zendelix.sdk.api.sync.store.SyncEngineStore;
import com.zendelix.sdk.api.sync.store.blobs.SyncBlob;
import com.zendelix.sdk.api.sync.store.images.SyncMedia;
import com.zendelix.sdk.api.sync.store.keyvalue.KeyValuePair;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.objects.SyncDatabaseObject;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQueryResult;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.api.sync.store.queue.FifoQueueObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.api.util.StreamUtils;
import com.zendelix.sdk.objects.filter.FilterSuggestion;
import com.zendelix.sdk.objects.search.SearchIdListAnswer;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class SyncEngine {

    private final Context mContext;
    private final Repository<?> mRepository;
    private final SyncEngineStore mSyncEngineStore;
    /**
     * Cleared at the start of every sync and set by cancelSync. The sync steps poll it between
     * network calls and inside store batches, so a cancel takes effect at the next check, not at
     * once.
     */
    private AtomicBoolean mSyncCancelled;

    /**
     * Optional. When set, it is told about successful creates, updates and state changes made
     * through this engine's public methods. The sync steps write through the store directly and do
     * not notify it.
     */
    private ObjectListener mObjectListener;

    /**
     * Tag written to both the sync logger and the configuration logger when a server id list comes
     * back empty after the last accepted list had ids.
     */
    public static final String LOG_TAG_SYNC_SERVERSTATE_IDS_VANISHED = "sync_serverstate_ids_vanished";

    public SyncEngine(@NonNull Context context, @NonNull Repository<?> repository) {
        this.mContext = context;
        this.mRepository = repository;
        // The store is created with the repository type's identifier, and every read and write of
        // this engine goes through it.
        this.mSyncEngineStore = new CouchbaseStore(context, repository.getType().mIdentifier);
        this.mSyncCancelled = new AtomicBoolean(false);
    }

    public final Context getContext() {
        return mContext;
    }

    public void setObjectListener(ObjectListener listener) {
        this.mObjectListener = listener;
    }

    public static String generateId(Repository.Type type, String uuid) {
        // Ids take the form "<type identifier>:<uuid>". For a type whose identifier is "note",
        // this gives "note:" followed by the 36 characters of the UUID string.
        return type.mIdentifier.concat(":").concat(uuid);
    }

    public String generateId() {
        // New local ids are a random UUID prefixed with this engine's repository type.
        // processRemoteOnlyUpdates can reuse a server id of exactly this form as a local id.
        return generateId(mRepository.getType(), UUID.randomUUID().toString());
    }

    // Settings

    public String getTimestamp(@NonNull SyncTimestamp identifier) {
        // Timestamps are kept as ISO-8601 strings under the enum's key. sync and
        // checkIfServerIdsAreCorrect parse them back into milliseconds for comparison with the
        // current time.
        return mSyncEngineStore.getTimestamp(identifier.mKey);
    }

    public boolean putTimestamp(@NonNull SyncTimestamp identifier, @Nullable String timestamp) {
        // Passing null is how the engine clears EMPTY_SERVER_IDS_FOUND once an id list is accepted
        // or the base becomes empty.
        return mSyncEngineStore.putTimestamp(identifier.mKey, timestamp);
    }

    private String getString(@NonNull SyncSettingsKey key) {
        return mSyncEngineStore.getString(key.mKey);
    }

    private boolean putString(@NonNull SyncSettingsKey key, @Nullable String value) {
        return mSyncEngineStore.putString(key.mKey, value);
    }

    /**
     * checkIfServerIdsAreCorrect passes -1 here, so a count that was never stored fails its
     * greater-than-zero test and an empty list is accepted.
     */
    private int getInt(@NonNull SyncSettingsKey key, int defaultValue) {
        return mSyncEngineStore.getInt(key.mKey, defaultValue);
    }

    private boolean putInt(@NonNull SyncSettingsKey key, int value) {
        return mSyncEngineStore.putInt(key.mKey, value);
    }

    /**
     * Called at the end of syncObjects to forget the remembered server id count once no base
     * entries remain.
     */
    private boolean remove(@NonNull SyncSettingsKey key) {
        return mSyncEngineStore.removeSetting(key.mKey);
    }

    // Accessors

    @NonNull
    protected List<String> loadUnsyncedObjectIds() {
        // Reads the store's list of object ids that have not been synced yet; the list is passed
        // through unchanged.
        return mSyncEngineStore.getUnsyncedObjectIds();
    }

    @NonNull
    public List<String> loadBackendIds() {
        return mSyncEngineStore.getBackendIds();
    }

    @NonNull
    public List<String> loadLocalIds() {
        return mSyncEngineStore.getLocalIds();
    }

    /**
     * Accepts either kind of id. A backend id is first mapped to its local id, and a backend id
     * with no mapping yields false without loading the local id list. The membership check loads
     * the full local id list, so its cost grows with the size of the repository.
     */
    boolean doesObjectExist(@NonNull String localIdOrBackendId) {
        String localId;
        if (SyncUtils.isLocalId(localIdOrBackendId)) {
            localId = localIdOrBackendId;
        } else {
            localId = mapBackendIdToLocalId(localIdOrBackendId);
        }

        return localId != null && loadLocalIds().contains(localId);
    }

    @NonNull
    public IdListResponse queryLocalIds(@NonNull RepositoryQuery repositoryQuery) {
        // The repository query is converted into the store's query form; the generic ids and
        // counts come from the store, and only suggestion handling happens here.
        SyncEngineObjectStoreQuery serviceQuery = QueryConverter.asObjectStoreQuery(repositoryQuery);
        IdListResponse result = queryLocalIds(serviceQuery);
        // Suggestions are only generated when the store returned ids and the query asks for them.
        // Otherwise the store's answer is returned as it is.
        if (result != null && result.getIds() != null && repositoryQuery != null && repositoryQuery.mGenerateSuggestions) {
            List<FilterSuggestion> filterSuggestions = mRepository.generateSuggestions(result, repositoryQuery);
            if (filterSuggestions != null && !filterSuggestions.isEmpty()) {
                // Active suggestions sort before inactive ones, and active ones keep their
                // relative order because the sort is stable and they compare as equal. Inactive
                // ones sort by count, highest first, with each count parsed from its string form.
                // Example: inactive B "5", active A "3", inactive C "9" sort as A, C, B.
                Collections.sort(
                        filterSuggestions,
                        new Comparator<FilterSuggestion>() {

                            @Override
                            public int compare(FilterSuggestion lhs, FilterSuggestion rhs) {
                                if (lhs.isActive()) {
                                    return (rhs.isActive() ? 0 : -1);
                                }
                                if (rhs.isActive()) {
                                    return 1;
                                }
                                return -Integer.compare(Integer.parseInt(lhs.getCount()), Integer.parseInt(rhs.getCount()));
                            }
                        });

                // The answer is rebuilt as a SearchIdListAnswer so the sorted suggestions travel
                // with the same ids, total count and start index. When no suggestions come back,
                // the store's original answer is kept.
                result = SearchIdListAnswer.builder()
                        .contents(CollectionUtils.asIdObjectList(result.getIds()))
                        .numFound(result.getTotalCount())
                        .startIndex(result.getStartIndex())
                        .filterSuggestions(filterSuggestions)
                        .build();
            }
        }

        return result;
    }

    @Nullable
    private IdListResponse queryLocalIds(@NonNull SyncEngineObjectStoreQuery query) {
        return mSyncEngineStore.queryLocalIds(query);
    }

    @NonNull
    public List<SyncEngineObjectStoreQueryResult> query(@NonNull SyncEngineObjectStoreQuery query) {
        return mSyncEngineStore.query(query);
    }

    @NonNull
    public List<SyncDatabaseObject> loadJsonsByBackendIds(@NonNull List<String> ids, boolean loadAttachments) {
        // Objects are looked up by backend id, and loadAttachments is handed to the store
        // unchanged. The local-id and snippet variants below follow the same pattern.
        return mSyncEngineStore.getObjectsByBackendIds(ids, loadAttachments);
    }

    @NonNull
    public List<SyncDatabaseObject> loadJsonsByLocalIds(@NonNull List<String> ids, boolean loadAttachments) {
        return mSyncEngineStore.getObjectsByLocalIds(ids, loadAttachments);
    }

    @NonNull
    public List<SyncDatabaseObject> loadSnippetsJsonsByBackendIds(@NonNull List<String> ids, boolean loadAttachments) {
        return mSyncEngineStore.getSnippetObjectsByBackendIds(ids, loadAttachments);
    }

    @NonNull
    public List<SyncDatabaseObject> loadSnippetsJsonsByLocalIds(@NonNull List<String> ids, boolean loadAttachments) {
        return mSyncEngineStore.getSnippetObjectsByLocalIds(ids, loadAttachments);
    }

    // CRUD-Logic Objects

    /**
     * creates a new object; a missing localId gets generated, a missing id is set to the localId
     *
     * @return the stored json or null if storing failed
     */
    @Nullable
    public ObjectNode create(@NonNull String repository,
                             @NonNull ObjectNode objectJson,
                             @NonNull ObjectNode snippetJson,
                             @NonNull String timestamp) {
        // Example: a json with neither field gets a fresh local id of the form "<type>:<uuid>" and
        // uses the same string as its id. A json that already carries a server id keeps it and
        // only receives a local id. Both values are written back into the json, and the local id
        // into the snippet, so the returned node carries the ids that the store received.
        String localId = objectJson.path("localId").textValue();
        if (localId == null) {
            Log.d("SyncEngine", "No localId preset found");
            localId = generateId();
        } else {
            Log.d("SyncEngine", "localId preset found: " + localId);
        }

        String id = objectJson.path("id").textValue();
        if (id == null) {
            Log.d("SyncEngine", "No id preset found");
            id = localId;
        } else {
            Log.d("SyncEngine", "id preset found: " + id);
        }

        objectJson.put("id", id);
        objectJson.put("localId", localId);
        snippetJson.put("localId", localId);

        // The timestamp is the caller's, unlike update and createMedia, which stamp the current
        // time. The listener hears only about stores that succeeded, and a failed store returns
        // null.
        boolean success = mSyncEngineStore.addObject(id, localId, repository, objectJson, snippetJson, timestamp);

        if (success) {
            if (mObjectListener != null) {
                mObjectListener.onCreateObject(mRepository.getType(), objectJson);
            }

            return objectJson;
        }

        return null;
    }

    /**
     * updates the json, following sync operations will try to sync the newest version
     */
    @Nullable
    public ObjectNode update(@NonNull String localId,
                             @NonNull ObjectNode json,
                             @NonNull ObjectNode snippetJson) {
        // sanity checks
        if (json.path("localId").textValue() == null
                || snippetJson.path("localId").textValue() == null) {
            // Both the full json and the snippet must already carry a local id. A missing one is
            // logged and thrown as an unchecked exception, so a null return from this method only
            // means the store refused the write. The localId parameter is used as the store key
            // and is not compared with the json's value.
            mRepository.getSyncLogger().e(getClass().getSimpleName(), "localId must not be null");

            throw new RuntimeException("localId must not be null");
        }

        // The object is written with the current time in ISO-8601 form as its new local timestamp.
        boolean success = mSyncEngineStore.updateObject(localId, json, snippetJson, TimestampUtils.iso8601Timestamp());

        if (success) {
            if (mObjectListener != null) {
                mObjectListener.onUpdateObject(mRepository.getType(), json);
            }

            // The listener receives the same json node that was stored, and only after the store
            // reported success.
            return json;
        }

        return null;
    }

    // Create
    @Nullable
    public ObjectNode createMedia(@NonNull SyncMedia.Type type,
                                  @NonNull String parentId,
                                  @NonNull ObjectNode mediaJson,
                                  @Nullable InputStream dataInputStream) {
        // Uses the same id rules as create: a missing local id is generated with this repository's
        // type prefix, and a missing id falls back to the local id. The media is tied to parentId
        // and stored with the current time; the stream, when given, is handed to the store along
        // with it.
        String localId = mediaJson.path("localId").textValue();
        if (localId == null) {
            localId = generateId();
        }

        String id = mediaJson.path("id").textValue();
        if (id == null) {
            id = localId;
        }

        mediaJson.put("id", id);
        mediaJson.put("localId", localId);

        boolean success = mSyncEngineStore.addMedia(type, id, localId, parentId, mediaJson, dataInputStream, TimestampUtils.iso8601Timestamp());

        if (success) {
            return mediaJson;
        }

        return null;
    }

    // Update
    @Nullable
    public ObjectNode updateMedia(@NonNull String localId,
                                  @NonNull ObjectNode mediaJson) {
        // Passes a null backend id and state NEW, which is the state that syncImages and
        // syncDocuments act on when they upload.
        boolean success = mSyncEngineStore.updateMedia(localId, null, mediaJson, SyncMedia.State.NEW, TimestampUtils.iso8601Timestamp());

        if (success) {
            return mediaJson;
        }

        return null;
    }

    @Nullable
    public SyncMedia getMedia(@NonNull String localId) {
        return mSyncEngineStore.getMedia(localId);
    }

    @NonNull
    public List<SyncMedia> getMediaByBackendId(@NonNull String id) {
        return mSyncEngineStore.getMediaByBackendId(id);
    }

    /**
     * The objects' backend ids are dropped from the recently-remote-deleted list first.
     * syncObjects subtracts that list from the local deletions, so without this step a local
     * delete of an id the server had once reported deleted would not be sent. Local ids without a
     * backend id map to null, and those nulls are removed before the call.
     */
    public boolean deleteObjectsAndRelatedMedia(@NonNull List<String> localIds) {
        // remove the related ids
        List<String> backendIds = new ArrayList<>(mapLocalIdsToBackendIds(localIds).values());
        CollectionUtils.removeNulls(backendIds);
        mSyncEngineStore.removeRecentlyRemoteDeletedIds(backendIds);

        return mSyncEngineStore.deleteObjectsAndRelatedMediaByLocalIds(localIds);
    }

    public boolean deleteMedia(@NonNull String mediaLocalId, @NonNull String parentId) {
        return mSyncEngineStore.deleteMedia(mediaLocalId, parentId);
    }

    public void compactDb() {
        mSyncEngineStore.compactDb();
    }

    /**
     * restores the objects with the given local ids
     *
     * @return true if everything succeeded
     */
    public boolean restoreObjects(@NonNull List<String> localIds) {
        return mSyncEngineStore.restoreObjects(localIds);
    }

    // Media

    @NonNull
    public List<String> loadMediaLocalIds(@NonNull SyncMedia.Type type, @NonNull String objectLocalId) {
        return mSyncEngineStore.getMediaLocalIds(type, objectLocalId);
    }

    @NonNull
    public List<String> loadMediaBackendIds(@NonNull SyncMedia.Type type) {
        return mSyncEngineStore.getMediaBackendIds(type);
    }

    /**
     * Exposed for tests. The sync steps call the store's batch directly, so each portion of
     * objects and its key-value pairs are written in one batch.
     */
    @VisibleForTesting
    void inBatch(Runnable runnable) {
        mSyncEngineStore.inBatch(runnable);
    }

    // Blobs

    @Nullable
    public SyncBlob getBlob(@NonNull String id, @NonNull String key) {
        return mSyncEngineStore.getBlob(id, key);
    }

    public boolean createBlob(@NonNull String id, @NonNull String key, @NonNull ObjectNode blobObject, @Nullable InputStream dataInputStream) {
        return mSyncEngineStore.addBlob(id, key, blobObject, dataInputStream, TimestampUtils.iso8601Timestamp());
    }

    public boolean deleteBlob(@NonNull String id, @NonNull String key) {
        return mSyncEngineStore.deleteBlob(id, key);
    }

    public void deleteUnusedMediaAndBlobs() {
        mSyncEngineStore.deleteUnusedMediaAndBlobs();
    }

    // Backend Ids

    public boolean containsBackendId(@NonNull String backendId) {
        return mSyncEngineStore.hasBackendId(backendId);
    }

    public boolean updateSyncObjectId(@NonNull String localId, @NonNull String backendId) {
        return mSyncEngineStore.updateSyncObjectBackendId(localId, backendId);
    }

    public boolean updateSyncObjectState(@NonNull String localId, @NonNull SyncObject.State state) {
        // The listener is told about the new state only when the store accepted it.
        boolean success = mSyncEngineStore.updateSyncObjectState(localId, state);

        if (success && mObjectListener != null) {
            mObjectListener.onUpdateObjectState(mRepository.getType(), state);
        }

        return success;
    }

    protected String mapLocalIdToBackendId(@NonNull String localId) {
        // A single id is looked up through the batch mapping, and an id with no mapping yields
        // null. mapBackendIdToLocalId below works the same way in the other direction.
        return mapLocalIdsToBackendIds(CollectionUtils.wrap(localId)).get(localId);
    }

    protected Map<String, String> mapLocalIdsToBackendIds(List<String> localIds) {
        return mSyncEngineStore.getMappedBackendIds(localIds);
    }

    protected String mapBackendIdToLocalId(@NonNull String backendId) {
        return mapBackendIdsToLocalIds(CollectionUtils.wrap(backendId)).get(backendId);
    }

    protected Map<String, String> mapBackendIdsToLocalIds(List<String> backendIds) {
        return mSyncEngineStore.getMappedLocalIds(backendIds);
    }

    public boolean safeReset() {
        return mSyncEngineStore.resetAll(true);
    }

    public boolean reset() {
        return mSyncEngineStore.resetAll(false);
    }

    protected void cancelSync() {
        // Only sets the flag, and the running sync notices it at its next check. Because sync
        // clears the flag when it starts, a cancel issued before a sync begins has no effect on
        // that sync.
        mSyncCancelled.set(true);
    }

    /*
     * Sync Queue
     */

    public boolean addObjectsToQueue(List<FifoQueueObject> objects) {
        // Queued entries are read back by tag during sync and handed to the repository's
        // handleQueue, either before or after the object sync.
        return mSyncEngineStore.addObjectsToQueue(objects);
    }

    // Sync

    public SyncError sync(@NonNull SyncTrigger syncTrigger, boolean syncImages) {
        // Clearing the flag first means each sync starts uncancelled. Every return after
        // syncDidStart reports its result through syncDidFinish, so start and finish callbacks
        // stay paired. The START_ABORTED return comes before syncDidStart and has no finish call.
        mSyncCancelled.set(false);

        if (!mRepository.syncShouldStart(syncTrigger)) {
            mRepository.getSyncLogger().d(getClass().getSimpleName(), mRepository.getType() + ": " + "Sync start aborted");

            return SyncError.START_ABORTED;
        }

        mRepository.getSyncLogger().d(getClass().getSimpleName(), mRepository.getType() + ": " + "Sync started");

        long startTime = System.currentTimeMillis();
        // The process id is passed to both the start and the finish callback.
        int pid = android.os.Process.myPid();

        mRepository.syncDidStart(pid, syncTrigger);

        SyncError syncError;

        // keep a minimum distance to the last sync with the server
        String lastSyncTimestampString = getTimestamp(SyncTimestamp.LAST_SYNC_WITH_SERVER);
        // On the very first sync, the start time is recorded at once and no wait happens.
        if (lastSyncTimestampString == null) {
            putTimestamp(SyncTimestamp.LAST_SYNC_WITH_SERVER, TimestampUtils.iso8601Timestamp(startTime));
        } else {
            long lastSyncTimestamp = TimestampUtils.millisFromIso8601Timestamp(lastSyncTimestampString);
            // Example: the last sync started at T and this one starts at T+3000 ms. diff is
            // 3000-1000 = 2000, which is below 5000, so the thread sleeps 3000 ms and the work
            // begins 6000 ms after the previous start. A previous start 6000 ms or more ago gives
            // diff of at least 5000 and no wait.
            long diff = startTime - lastSyncTimestamp - 1000;
            if (diff < 5000) {
                try {
                    Thread.sleep(5000 - diff);
                } catch (InterruptedException e) {
                    // On interrupt, the interrupt flag is restored and the sync ends as cancelled
                    // instead of going on without the wait.
                    Thread.currentThread().interrupt();
                    mRepository.syncDidFinish(pid, syncTrigger, SyncError.SYNC_CANCELLED);

                    return SyncError.SYNC_CANCELLED;
                }
            }
        }

        // handle queue
        syncError = handleSyncQueue(SyncEngineQueueStore.Tag.BEFORE);
        // Any queue error, including SYNC_CANCELLED, ends the sync before any object is touched.
        if (syncError != null) {
            mRepository.syncDidFinish(pid, syncTrigger, syncError);

            return syncError;
        }

        // sync objects
        syncError = syncObjects();
        // Media uploads only run after an object pass that finished without error.
        if (syncError != null) {
            mRepository.syncDidFinish(pid, syncTrigger, syncError);

            return syncError;
        }

        // sync images
        if (syncImages) {
            // NEEDS_RESYNC from either media pass is not treated as a failure: it only requests a
            // second object pass, and both media passes still run first. Any other error ends the
            // sync at once, so documents are skipped when the image pass fails.
            boolean syncImagesAgain = false;
            syncError = syncImages();
            if (syncError != null) {
                if (syncError != SyncError.NEEDS_RESYNC) {
                    mRepository.syncDidFinish(pid, syncTrigger, syncError);

                    return syncError;
                }

                syncImagesAgain = true;
            }

            syncError = syncDocuments();
            if (syncError != null) {
                if (syncError != SyncError.NEEDS_RESYNC) {
                    mRepository.syncDidFinish(pid, syncTrigger, syncError);

                    return syncError;
                }

                syncImagesAgain = true;
            }

            // sync the objects again after media uploads
            if (syncImagesAgain) {
                try {
                    // The fixed 5-second pause comes before the second object pass. An interrupt
                    // during the pause ends the sync as cancelled.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    mRepository.syncDidFinish(pid, syncTrigger, SyncError.SYNC_CANCELLED);

                    return SyncError.SYNC_CANCELLED;
                }

                syncError = syncObjects();
                if (syncError != null) {
                    mRepository.syncDidFinish(pid, syncTrigger, syncError);

                    return syncError;
                }
            }
        }

        // The AFTER queue runs only when every earlier step succeeded.
        syncError = handleSyncQueue(SyncEngineQueueStore.Tag.AFTER);
        if (syncError != null) {
            mRepository.syncDidFinish(pid, syncTrigger, syncError);

            return syncError;
        }

        // store the start time of this sync
        putTimestamp(SyncTimestamp.LAST_SYNC_WITH_SERVER, TimestampUtils.iso8601Timestamp(startTime));

        // Because the stored value is the start time rather than the end time, the next sync
        // measures its minimum gap from when this sync began. Null tells the repository that the
        // sync finished without error.
        mRepository.syncDidFinish(pid, syncTrigger, null);

        return null;
    }

    /**
     * Reads the entries for one tag and groups their JSON by key in first-seen order. Example:
     * entries (a,j1), (b,j2), (a,j3) become a→[j1,j3] and b→[j2], handled a then b. For each key,
     * a null result removes its entries, QUEUE_FAILED_CONTINUE_SYNC keeps them and goes on,
     * QUEUE_FAILED_CONTINUE_SYNC_CLEAR_KEY removes them and goes on, and any other error stops.
     */
    @Nullable
    private SyncError handleSyncQueue(@NonNull SyncEngineQueueStore.Tag tag) {
        List<FifoQueueObject> queueObjects = mSyncEngineStore.getObjectsFromQueue(tag);
        if (queueObjects.isEmpty()) {
            return null;
        }

        // Cancellation is only checked once the queue is known to be non-empty, so an empty queue
        // returns null even after a cancel.
        if (mSyncCancelled.get()) {
            return SyncError.SYNC_CANCELLED;
        }

        Map<String, List<ObjectNode>> groupedQueueObjects = new LinkedHashMap<>();
        for (FifoQueueObject queueObject : queueObjects) {
            List<ObjectNode> objectsForKey = groupedQueueObjects.get(queueObject.getKey());
            if (objectsForKey == null) {
                objectsForKey = new ArrayList<>();
            }

            // An entry without JSON contributes an empty object node, so each entry still counts
            // once in its group's list.
            objectsForKey.add(queueObject.getJson() != null ? queueObject.getJson() : ObjectMappers.getSharedMapper().createObjectNode());

            groupedQueueObjects.put(queueObject.getKey(), objectsForKey);
        }

        for (Map.Entry<String, List<ObjectNode>> entry : groupedQueueObjects.entrySet()) {
            SyncError error = mRepository.handleQueue(tag, entry.getKey(), entry.getValue());
            if (error != null) {
                if (error == SyncError.QUEUE_FAILED_CONTINUE_SYNC) {
                    // continue with the sync but keep the entry in the queue
                    continue;
                } else if (error != SyncError.QUEUE_FAILED_CONTINUE_SYNC_CLEAR_KEY) {
                    // stop the sync
                    return error;
                }
            }

            // This check comes before the removal. A key that was already handled successfully
            // therefore stays queued if the sync is cancelled at this point, and it is handed over
            // again next time.
            if (mSyncCancelled.get()) {
                return SyncError.SYNC_CANCELLED;
            }

            // the queue entry is removed on success or when the key should be cleared
            mSyncEngineStore.removeObjectsFromQueue(entry.getKey(), tag);
        }

        return null;
    }

    /**
     * Rejects an empty server id list when the last accepted list had ids. Example: the last count
     * is 12 and the list is empty. The first time, the current time is stored, the event is logged
     * to both loggers and false is returned. Further empty lists within 10 minutes also return
     * false. Once 10 minutes have passed, the empty list is accepted, the count becomes 0 and the
     * marker is cleared.
     */
    private boolean checkIfServerIdsAreCorrect(List<ResultIdObject> serverIds) {
        // an empty id list after a non-empty one is only accepted once it has been seen for at least 10 minutes
        if (getInt(SyncSettingsKey.LAST_COUNT_SERVER_IDS, -1) > 0 && serverIds.size() == 0) {
            String timestampEmptyServerIds = getTimestamp(SyncTimestamp.EMPTY_SERVER_IDS_FOUND);
            if (timestampEmptyServerIds == null) {
                putTimestamp(SyncTimestamp.EMPTY_SERVER_IDS_FOUND, TimestampUtils.iso8601Timestamp());

                mRepository.getSyncLogger().e(getClass().getSimpleName(), LOG_TAG_SYNC_SERVERSTATE_IDS_VANISHED + " " + mRepository.getType().mIdentifier);
                mRepository.getOA().getConfiguration().getLogger().e(LOG_TAG_SYNC_SERVERSTATE_IDS_VANISHED, mRepository.getType().mIdentifier);

                return false;
            } else {
                long emptyServerIdTime = TimestampUtils.millisFromIso8601Timestamp(timestampEmptyServerIds);
                if (System.currentTimeMillis() - emptyServerIdTime < TimeUnit.MINUTES.toMillis(10)) {
                    return false;
                }
            }
        }

        // Any accepted list, empty or not, becomes the new reference count and clears a pending
        // empty-list marker, so a single non-empty response restarts the 10-minute wait from
        // scratch.
        putInt(SyncSettingsKey.LAST_COUNT_SERVER_IDS, serverIds.size());
        putTimestamp(SyncTimestamp.EMPTY_SERVER_IDS_FOUND, null);

        return true;
    }

    /**
     * Compares three maps of id to timestamp: the base (timestamps last synced per backend id),
     * the local state and the server state. On each side, an id whose timestamp differs from the
     * base, or that is new, counts as added, and a base id missing on that side counts as removed.
     * The resulting sets are filtered and then split into downloads, uploads, merges and
     * deletions, handled in that order.
     */
    @Nullable
    private SyncError syncObjects() {
        SyncData<List<ResultIdObject>> syncIdDataServerIds = mRepository.fetchAllIds();
        // An error from the repository's id fetch ends this pass unchanged, and a null list
        // without an error is reported as UNKNOWN_ERROR.
        if (syncIdDataServerIds.getError() != null) {
            return syncIdDataServerIds.getError();
        } else {
            //noinspection ConstantConditions
            if (syncIdDataServerIds.getData() == null) {
                return SyncError.UNKNOWN_ERROR;
            }

            if (mSyncCancelled.get()) {
                return SyncError.SYNC_CANCELLED;
            }

            List<ResultIdObject> syncDataServerIds = syncIdDataServerIds.getData();

            mRepository.getSyncLogger().d(getClass().getSimpleName(), mRepository.getType() + ": " + "syncDataServerIds size: " + syncDataServerIds.size());

            // Repositories that allow empty id lists skip the vanishing check. For the others, a
            // rejected list ends the pass with UNKNOWN_ERROR before anything changes locally.
            if (!mRepository.allowEmptyIdListFromServer() && !checkIfServerIdsAreCorrect(syncDataServerIds)) {
                return SyncError.UNKNOWN_ERROR;
            }

            Map<String, String> baseIds = keyValuePairsAsMap(mSyncEngineStore.getKeyValuePairs());
            Map<String, String> localIds = idWithTimestampListAsMap(mSyncEngineStore.getLocalSyncIds());
            Map<String, String> serverIds = idWithTimestampListAsMap(syncDataServerIds);

            mRepository.getSyncLogger().d(getClass().getSimpleName(), mRepository.getType() + ": " + "baseIds size: " + baseIds.size());
            mRepository.getSyncLogger().d(getClass().getSimpleName(), mRepository.getType() + ": " + "localIds size: " + localIds.size());
            mRepository.getSyncLogger().d(getClass().getSimpleName(), mRepository.getType() + ": " + "serverIds size: " + serverIds.size());

            // Example: base {A:t1, B:t2, C:t3} and server {A:t1, B:t5, D:t6} give server-added {B,
            // D} and server-removed {C}. The local map is compared with the same base in the same
            // way.
            Pair<Set<String>, Set<String>> serverIdPair = extractSyncIdsFromIdTimestampList(serverIds, baseIds);
            Pair<Set<String>, Set<String>> localIdPair = extractSyncIdsFromIdTimestampList(localIds, baseIds);

            Set<String> serverIdsAdded = serverIdPair.first;
            Set<String> serverIdsRemoved = serverIdPair.second;

            Set<String> localIdsAdded = localIdPair.first;
            Set<String> localIdsRemoved = localIdPair.second;

            // if local deletes are prioritized, drop server updates of locally deleted objects,
            // otherwise drop local deletes of objects updated on the server
            if (mRepository.prioritizeLocalDeletesOverRemoteUpdates()) {
                serverIdsAdded.removeAll(localIdsRemoved);
            } else {
                localIdsRemoved.removeAll(serverIdsAdded);
            }

            // remove old recently updated ids whose time has expired
            mSyncEngineStore.removeRecentlyUpdatedIds(TimeUnit.MINUTES.toMillis(5));

            // recently updated ids reported as deleted by the server may be false deletes
            Set<String> possiblyFalseDeletes = new HashSet<>(mSyncEngineStore.recentlyUpdatedIds());

            // drop remote deleted ids older than 7 days
            mSyncEngineStore.removeRecentlyRemoteDeletedIds(TimeUnit.DAYS.toMillis(7));
            // remove ids that have already been deleted remotely from local ids as they are already deleted on the backend
            Set<String> recentlyRemoteDeleted = new HashSet<>(mSyncEngineStore.recentlyRemoteDeletedIds());

            // Example: recently updated {A, B}, locally removed {B}, server removed {A, C}.
            // Subtracting local removals leaves candidates {A}, and intersecting with server
            // removals keeps {A}. So A is not deleted locally, while C is.
            localIdsRemoved.removeAll(recentlyRemoteDeleted);

            // locally deleted ids are no false deletes
            possiblyFalseDeletes.removeAll(localIdsRemoved);

            possiblyFalseDeletes = CollectionUtils.intersection(serverIdsRemoved, possiblyFalseDeletes);
            serverIdsRemoved.removeAll(possiblyFalseDeletes);

            List<String> objectIdsWithUnsyncedImagesToDelete = mSyncEngineStore.getParentIdsOfUnsyncedMedia();
            // This list is only used for the log line below; those server-deleted objects are
            // still deleted with the others.
            objectIdsWithUnsyncedImagesToDelete.retainAll(serverIdsRemoved);

            // A suspected false delete is also not uploaded as a local change in this pass, so the
            // object stays as it is until a later sync sees a different server state.
            localIdsAdded.removeAll(possiblyFalseDeletes);

            if (possiblyFalseDeletes.size() > 0) {
                mRepository.getSyncLogger().d(getClass().getSimpleName(), mRepository.getType() + ": " + "possibly false deletes for " + Arrays.toString(possiblyFalseDeletes.toArray()));
            }

            if (objectIdsWithUnsyncedImagesToDelete.size() > 0) {
                mRepository.getSyncLogger().d(getClass().getSimpleName(), mRepository.getType() + ": " + "local objects are server-deleted but have unsynced images: " + Arrays.toString(objectIdsWithUnsyncedImagesToDelete.toArray()));
            }

            // find conflicts
            Set<String> updatesWithConflicts = CollectionUtils.intersection(localIdsAdded, serverIdsAdded);

            mRepository.getSyncLogger().d(
                    getClass().getSimpleName(),
                    mRepository.getType()
                            + ": "
                            + serverIdsAdded.size() + " serverIdsAdded, "
                            + serverIdsRemoved.size() + " serverIdsRemoved, "
                            + localIdsAdded.size() + " localIdsAdded, "
                            + localIdsRemoved.size() + " localIdsRemoved, "
                            + updatesWithConflicts.size() + " updatesWithConflicts, "
                            + possiblyFalseDeletes.size() + " possiblyFalseDeletes"
            );

            Set<String> serverIdSetForQuickLookup = serverIds.keySet();
            // Example: server-added {B, D}, local-added {B, E}, and E is absent from the server
            // list. D is downloaded, E is created on the server, and B is a conflict merged
            // further on. A local change to an id that the server still lists with an unchanged
            // timestamp is sent as an update, not a creation.
            Set<String> updatesFromServerToSync = CollectionUtils.subtraction(serverIdsAdded, localIdsAdded);

            SyncError errorOnTimeout = processRemoteOnlyUpdates(updatesFromServerToSync, serverIds);
            // CONTINUE_WITH_OBJECT_ERROR from a step is tolerated so the later steps still run;
            // any other error ends the pass.
            if (errorOnTimeout != null && errorOnTimeout != SyncError.CONTINUE_WITH_OBJECT_ERROR) {
                return errorOnTimeout;
            }

            Set<String> updatesFromLocalToSync = CollectionUtils.subtraction(localIdsAdded, serverIdSetForQuickLookup);
            Set<String> updatesFromLocalToUpdate = CollectionUtils.subtraction(CollectionUtils.intersection(localIdsAdded, serverIdSetForQuickLookup), serverIdsAdded);

            errorOnTimeout = processLocalOnlyUpdates(updatesFromLocalToSync, updatesFromLocalToUpdate);
            if (errorOnTimeout != null && errorOnTimeout != SyncError.CONTINUE_WITH_OBJECT_ERROR) {
                return errorOnTimeout;
            }

            errorOnTimeout = processRemoteAndLocalUpdates(updatesWithConflicts, serverIds);
            if (errorOnTimeout != null && errorOnTimeout != SyncError.CONTINUE_WITH_OBJECT_ERROR) {
                return errorOnTimeout;
            }

            // The first set, server removals that were not also removed locally, is applied
            // locally. The second, local removals that the server has not removed, is sent to the
            // server. An id removed on both sides is in neither set, so nothing is done for it.
            Set<String> localDeletesToSync = CollectionUtils.subtraction(serverIdsRemoved, localIdsRemoved);
            Set<String> localDeletionsToDelete = CollectionUtils.subtraction(localIdsRemoved, serverIdsRemoved);

            SyncError deleteError = processDeletedObjects(localDeletesToSync, localDeletionsToDelete);
            if (deleteError != null) {
                return deleteError;
            }

            // When no base entries remain, the remembered id count and the empty-list marker are
            // cleared, so a later empty server list is accepted without the 10-minute wait.
            if (keyValuePairsAsMap(mSyncEngineStore.getKeyValuePairs()).isEmpty()) {
                remove(SyncSettingsKey.LAST_COUNT_SERVER_IDS);
                putTimestamp(SyncTimestamp.EMPTY_SERVER_IDS_FOUND, null);
            }
        }

        return null;
    }

    /**
     * Server-only updates, fetch from server and update local
     *
     * @param ids                ids to fetch from the server
     * @param timestampMapServer id-timestamp map as provided by the server
     * @return the error state or null if everything was successful
     */
    @Nullable
    private SyncError processRemoteOnlyUpdates(@NonNull Set<String> ids, @NonNull Map<String, String> timestampMapServer) {
        // Downloads in portions of objectsBatchSize ids. Each portion is fetched, checked, and
        // then written in one store batch together with its base entries. An error or null data
        // for any portion ends the method, and the portions already processed stay stored.
        if (ids.isEmpty()) {
            mRepository.getSyncLogger().d(
                    getClass().getSimpleName(), mRepository.getType()
                            + ": " + "processRemoteOnlyUpdates(): "
                            + mRepository.getType()
                            + ": No remote-only created or updated objects"
            );

            return null;
        }

        if (mSyncCancelled.get()) {
            return SyncError.SYNC_CANCELLED;
        }

        mRepository.getSyncLogger().d(
                getClass().getSimpleName(),
                mRepository.getType()
                        + ": " + "processRemoteOnlyUpdates(): "
                        + mRepository.getType()
                        + ": "
                        + "Fetching "
                        + ids.size()
                        + " new objects from server"
        );

        for (final List<String> idsPortion : CollectionUtils.splitBy(ids, mRepository.objectsBatchSize())) {
            long startDownload = System.currentTimeMillis();
            // harmonizeTimestamps replaces each object's timestamp with the one from the server id
            // list. The base entry written below then equals what the next id fetch reports, so
            // the object is not seen as changed again.
            SyncData<List<ResultObject>> syncDataResultObjects = harmonizeTimestamps(mRepository.fetchObjectsFromServer(idsPortion), timestampMapServer);
            long endDownload = System.currentTimeMillis();
            Log.d(mRepository.getType().mIdentifier, "processRemoteOnlyUpdates(): DOWNLOAD OF NEW OBJECTS[fetchObjectsFromServer] took " + (endDownload - startDownload));
            if (syncDataResultObjects.getError() != null) {
                mRepository.getSyncLogger().d(
                        getClass().getSimpleName(),
                        mRepository.getType() + ": processRemoteOnlyUpdates(): " + mRepository.getType() + ": "
                                + "Fetch from server aborted, error: "
                                + syncDataResultObjects.getError().name());

                return syncDataResultObjects.getError();
            }

            if (syncDataResultObjects.getData() == null) {
                mRepository.getSyncLogger().d(
                        getClass().getSimpleName(),
                        mRepository.getType() + ": processRemoteOnlyUpdates(): " + mRepository.getType() + ": "
                                + "Fetch from server aborted, resultObjects were null");

                return SyncError.UNKNOWN_ERROR;
            }

            if (mSyncCancelled.get()) {
                return SyncError.SYNC_CANCELLED;
            }

            // if the object got a local id before, the old local id will be used
            final Map<String, String> localIdMapping = mSyncEngineStore.getBackendLocalIdMapping(idsPortion);

            long startStoring = System.currentTimeMillis();
            // store all objects in one batch
            mSyncEngineStore.inBatch(
                    new Runnable() {
                        @Override
                        public void run() {
                            List<KeyValuePair> keyValuePairsToStore = new ArrayList<>();

                            for (ResultObject resultObject : syncDataResultObjects.getData()) {
                                // The local id is chosen in this order: an earlier mapping for the
                                // backend id, then the server id itself when it already is a local
                                // id of this repository type, otherwise a freshly generated one.
                                String localId = localIdMapping.get(resultObject.getId());
                                if (localId == null) {
                                    // reuse the id if it is a local id of this repository, else generate a new one
                                    if (SyncUtils.isLocalId(resultObject.getId()) && Repository.Type.fromId(resultObject.getId()) == mRepository.getType()) {
                                        localId = resultObject.getId();
                                    } else {
                                        localId = generateId();
                                    }
                                }

                                // set the local id for further handling
                                resultObject.getJson().put("localId", localId);
                                resultObject.getSnippetJson().put("localId", localId);

                                // Local and server json and timestamps are written with the same
                                // values, so the stored base for a later three-way merge equals
                                // the downloaded version.
                                mSyncEngineStore.setSyncObject(
                                        resultObject.getId(),
                                        localId,
                                        resultObject.getJson(),
                                        resultObject.getSnippetJson(),
                                        resultObject.getTimestamp(),
                                        resultObject.getJson(),
                                        // server timestamp equals local timestamp
                                        resultObject.getTimestamp()
                                );

                                // local-id <-> backend-id entry
                                keyValuePairsToStore.add(new KeyValuePair(resultObject.getId(), resultObject.getTimestamp()));

                                // On cancel, the pairs gathered so far are still written, so every
                                // object stored in this batch also gets its base entry.
                                if (mSyncCancelled.get()) {
                                    // write already modified values
                                    mSyncEngineStore.setKeyValuePairs(keyValuePairsToStore);
                                    return;
                                }
                            }

                            // write the result of what was modified
                            mSyncEngineStore.setKeyValuePairs(keyValuePairsToStore);
                        }
                    });
            long endStoring = System.currentTimeMillis();
            Log.d("TIMING", "processRemoteOnlyUpdates(): STORING OF NEW OBJECTS took " + (endStoring - startStoring));

            // An early return from inside the runnable only leaves the batch, and this check turns
            // it into SYNC_CANCELLED for the caller.
            if (mSyncCancelled.get()) {
                return SyncError.SYNC_CANCELLED;
            }
        }

        return null;
    }

    /**
     * Sync local-only updates to the server
     *
     * @param idsForCreation the ids for creation
     * @param idsForUpdate   the ids for update
     * @return the error state or null if everything was successful
     */
    @Nullable
    private SyncError processLocalOnlyUpdates(@NonNull Set<String> idsForCreation, @NonNull Set<String> idsForUpdate) {
        // Uploads one portion at a time. Ids in idsForUpdate go through updateObjectOnServer with
        // an empty patch list, and the rest through createObjectOnServer. The answers of a portion
        // are then stored locally in one batch. CONTINUE_WITH_OBJECT_ERROR skips that object; any
        // other error or an incomplete answer ends the method.
        if (idsForCreation.isEmpty() && idsForUpdate.isEmpty()) {
            mRepository.getSyncLogger().d(
                    getClass().getSimpleName(),
                    mRepository.getType() + ": " + "processLocalOnlyUpdates(): "
                            + mRepository.getType()
                            + ": no local-only created or updated objects"
            );

            return null;
        }

        if (mSyncCancelled.get()) {
            return SyncError.SYNC_CANCELLED;
        }

        mRepository.getSyncLogger().d(
                getClass().getSimpleName(),
                mRepository.getType() + ": " + "processLocalOnlyUpdates(): "
                        + mRepository.getType()
                        + ": "
                        + "uploading "
                        + Arrays.toString(idsForCreation.toArray())
                        + ", updating "
                        + Arrays.toString(idsForUpdate.toArray())
        );

        Set<String> allIdsToSync = CollectionUtils.union(idsForCreation, idsForUpdate);
        for (List<String> idsPortion : CollectionUtils.splitBy(allIdsToSync, mRepository.objectsBatchSize())) {
            long startStoreSyncObjects = System.currentTimeMillis();
            Map<String, SyncObject> localSyncObjects = mSyncEngineStore.getSyncObjects(idsPortion);
            long endTimeStoreSyncObjects = System.currentTimeMillis();
            Log.d("TIMING", "processLocalOnlyUpdates(): getSyncObjects took " + (endTimeStoreSyncObjects - startStoreSyncObjects));

            List<ResultObject> storeResultObjects = new ArrayList<>();
            long startStoreingObjectstoServer = System.currentTimeMillis();
            for (String id : idsPortion) {
                SyncObject syncObject = localSyncObjects.get(id);
                // An id with no stored object or no local json is logged and skipped, so the rest
                // of the portion still goes out.
                if (syncObject == null || syncObject.getLocalJson() == null) {
                    mRepository.getSyncLogger().e(
                            getClass().getSimpleName(),
                            mRepository.getType() + ": " + "processLocalOnlyUpdates(): ObjectData not found for id: " + id
                    );

                    continue;
                }

                String localId = syncObject.getLocalId();

                // take the current local version of the object
                JsonWithTimestamp localCurrent = new JsonWithTimestamp(syncObject.getLocalJson(), syncObject.getLocalTimestamp());

                // set the ids for further handling
                localCurrent.getJson().put("id", id);
                localCurrent.getJson().put("localId", localId);

                SyncData<ResultObject> uploadResult = null;
                if (idsForUpdate.contains(id)) {
                    // remember as recently updated
                    mSyncEngineStore.addUpdatedId(id);

                    // Because the id is marked before the call, a server id list that omits it
                    // within the next 5 minutes is treated as a possible false delete, not as a
                    // deletion.
                    uploadResult = mRepository.updateObjectOnServer(id, localCurrent.getJson(), new ArrayList<>(), localCurrent.getTimestamp());
                } else {
                    // A creation sends only the json and its timestamp; the server's answer
                    // supplies the backend id under which the object is stored below.
                    uploadResult = mRepository.createObjectOnServer(localCurrent.getJson(), localCurrent.getTimestamp());
                }

                ResultObject resultObject = uploadResult.getData();
                if (uploadResult.getError() != null) {
                    if (uploadResult.getError() == SyncError.CONTINUE_WITH_OBJECT_ERROR) {
                        continue;
                    }

                    return uploadResult.getError();
                }

                // All three parts of the answer are written to the store, so a partial answer ends
                // the step with CREATE_OR_UPDATE_ON_SERVER_FAILED.
                if (resultObject == null
                        || resultObject.getJson() == null
                        || resultObject.getSnippetJson() == null
                        || resultObject.getTimestamp() == null) {
                    return SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED;
                }

                if (mSyncCancelled.get()) {
                    return SyncError.SYNC_CANCELLED;
                }

                // The local id is put back into both returned nodes; the batch below reads it from
                // the json to key the stored object.
                resultObject.getJson().put("localId", localId);
                resultObject.getSnippetJson().put("localId", localId);

                storeResultObjects.add(resultObject);
            }
            long endStoringObjectsOnServer = System.currentTimeMillis();
            Log.d("TIMING", "processLocalOnlyUpdates(): Uploading objects took " + (endStoringObjectsOnServer - startStoreingObjectstoServer));

            long startStoreLocalObjects = System.currentTimeMillis();
            // store all objects in one batch
            mSyncEngineStore.inBatch(
                    new Runnable() {
                        @Override
                        public void run() {
                            List<KeyValuePair> keyValuePairsToStore = new ArrayList<>();

                            for (ResultObject resultObject : storeResultObjects) {
                                // Reads back the local id placed in the json before the batch, so
                                // each answer is stored under the object it came from.
                                String localId = resultObject.getJson().path("localId").asText();

                                mSyncEngineStore.setSyncObject(
                                        resultObject.getId(),
                                        localId,
                                        resultObject.getJson(),
                                        resultObject.getSnippetJson(),
                                        resultObject.getTimestamp(),
                                        resultObject.getJson(),
                                        // server timestamp equals local timestamp
                                        resultObject.getTimestamp()
                                );

                                // delete the media related to this object
                                mSyncEngineStore.deleteMediaByParentId(resultObject.getId(), true);

                                // local-id <-> backend-id entry
                                keyValuePairsToStore.add(new KeyValuePair(resultObject.getId(), resultObject.getTimestamp()));

                                if (mSyncCancelled.get()) {
                                    // write already modified values
                                    mSyncEngineStore.setKeyValuePairs(keyValuePairsToStore);
                                    return;
                                }
                            }

                            // write the result of what was modified
                            mSyncEngineStore.setKeyValuePairs(keyValuePairsToStore);
                        }
                    });
            long endStoreLocalObjects = System.currentTimeMillis();
            Log.d("TIMING", "processLocalOnlyUpdates(): storing final objects and updating kv+images took " + (endStoreLocalObjects - startStoreLocalObjects));

            if (mSyncCancelled.get()) {
                return SyncError.SYNC_CANCELLED;
            }
        }

        return null;
    }

    /**
     * Merge updates from local with updates from remote, used to resolve conflicts
     *
     * @param syncIds            sync ids to merge
     * @param timestampMapServer id-timestamp map
     * @return the error state or null if everything was successful
     */
    @Nullable
    private SyncError processRemoteAndLocalUpdates(@NonNull Set<String> syncIds, @NonNull Map<String, String> timestampMapServer) {
        // Handles ids changed on both sides, one portion at a time. It fetches the server version,
        // merges it with the local version against the stored base, uploads the merged result with
        // its patches, and stores the answer as the new base. Ids the server no longer returns are
        // skipped.
        if (syncIds.isEmpty()) {
            mRepository.getSyncLogger().d(
                    getClass().getSimpleName(),
                    mRepository.getType() + ": " + "processRemoteAndLocalUpdates(): "
                            + mRepository.getType()
                            + ": no local-and-remote created or updated objects"
            );

            return null;
        }

        if (mSyncCancelled.get()) {
            return SyncError.SYNC_CANCELLED;
        }

        for (final List<String> idsPortion : CollectionUtils.splitBy(syncIds, mRepository.objectsBatchSize())) {
            long startTimeGetSyncObjects = System.currentTimeMillis();
            final Map<String, SyncObject> syncObjects = mSyncEngineStore.getSyncObjects(idsPortion);
            long endTimeGetSycnObjects = System.currentTimeMillis();
            Log.d("TIMING", "processRemoteAndLocalUpdates(): getSyncObjects took " + (endTimeGetSycnObjects - startTimeGetSyncObjects));
            mRepository.getSyncLogger().d(
                    getClass().getSimpleName(),
                    mRepository.getType() + ": " + "processRemoteAndLocalUpdates(): "
                            + mRepository.getType()
                            + ": loaded SyncObjects: "
                            + Arrays.toString(syncObjects.keySet().toArray())
                            + " for IDS "
                            + Arrays.toString(idsPortion.toArray())
            );

            mRepository.getSyncLogger().d(
                    getClass().getSimpleName(),
                    mRepository.getType() + ": " + "processRemoteAndLocalUpdates(): "
                            + mRepository.getType()
                            + ": Fetching "
                            + idsPortion.size()
                            + " updated objects from server"
            );

            long startGetUpdatedObjectsFromServer = System.currentTimeMillis();
            SyncData<List<ResultObject>> syncDataResultObjects = harmonizeTimestamps(mRepository.fetchObjectsFromServer(idsPortion), timestampMapServer);
            long endGetUpdatedObjectsFromServer = System.currentTimeMillis();
            Log.d("TIMING", "processRemoteAndLocalUpdates(): DOWNLOAD OF NEW/Updated OBJECTS[fetchObjectsFromServer] took " + (endGetUpdatedObjectsFromServer - startGetUpdatedObjectsFromServer));
            if (syncDataResultObjects.getError() != null) {
                mRepository.getSyncLogger().d(
                        getClass().getSimpleName(),
                        mRepository.getType()
                                + ": " + "processRemoteAndLocalUpdates(): "
                                + mRepository.getType()
                                + ": "
                                + "Fetch from server aborted, error: "
                                + syncDataResultObjects.getError().name());

                return syncDataResultObjects.getError();
            }

            if (syncDataResultObjects.getData() == null) {
                mRepository.getSyncLogger().d(
                        getClass().getSimpleName(),
                        mRepository.getType() + ": "
                                + "processRemoteAndLocalUpdates(): "
                                + mRepository.getType()
                                + ": "
                                + "Fetch from server aborted, resultObjects were null");

                return SyncError.UNKNOWN_ERROR;
            }

            // Indexing the answer by id lets the loop follow idsPortion order and notice ids that
            // are missing from the response.
            final Map<String, ResultObject> serverObjectsMap = new HashMap<>();
            for (ResultObject resultObject : syncDataResultObjects.getData()) {
                serverObjectsMap.put(resultObject.getId(), resultObject);
            }

            List<ResultObject> storeResultObjects = new ArrayList<>();
            for (String id : idsPortion) {
                ResultObject serverObject = serverObjectsMap.get(id);
                if (serverObject == null) {
                    mRepository.getSyncLogger().d(
                            getClass().getSimpleName(),
                            mRepository.getType() + ": " + "processRemoteAndLocalUpdates(): "
                                    + mRepository.getType()
                                    + ": serverObject missing, id vanished -> ignoring "
                                    + id
                    );

                    continue;
                }

                // merge remote with local
                JsonWithTimestamp serverData = (serverObject.getJson() != null
                        && serverObject.getSnippetJson() != null
                        && serverObject.getTimestamp() != null) ? new JsonWithTimestamp(serverObject.getJson(), serverObject.getTimestamp()) : null;

                SyncObject localSyncObject = syncObjects.get(id);

                String localId = localSyncObject.getLocalId();

                // take the current local version of the object
                JsonWithTimestamp localCurrent = new JsonWithTimestamp(localSyncObject.getLocalJson(), localSyncObject.getLocalTimestamp());

                // The base is the server json stored at the last sync, or null when none was
                // stored.
                JsonWithTimestamp syncBase = (localSyncObject.getServerJson() != null) ?
                        new JsonWithTimestamp(localSyncObject.getServerJson(), localSyncObject.getServerTimestamp()) : null;

                long startThreeWayMerge = System.currentTimeMillis();
                // The merge receives local, base and server in that order, plus keys to ignore.
                // Its json, patches and timestamp are what is sent to the server.
                MergeResult diff = JsonDiffTool.threeWayMerge(localCurrent, syncBase, serverData, mRepository.blacklistedKeysForDiff());
                long endThreeWayMerge = System.currentTimeMillis();
                Log.d("TIMING", "processRemoteAndLocalUpdates(): " + mRepository.getType() + "threeWayMerge took " + (endThreeWayMerge - startThreeWayMerge));

                // The merged json is given both ids explicitly, so the upload and the stored copy
                // stay linked to the same object.
                diff.getJson().put("id", id);
                diff.getJson().put("localId", localId);

                // As with plain uploads, the id counts as recently updated before the server call.
                mSyncEngineStore.addUpdatedId(id);

                SyncData<ResultObject> updateResult = mRepository.updateObjectOnServer(id, diff.getJson(), diff.getPatches(), diff.getTimestamp());

                ResultObject resultObject = updateResult.getData();
                if (updateResult.getError() != null) {
                    if (updateResult.getError() == SyncError.CONTINUE_WITH_OBJECT_ERROR) {
                        continue;
                    }

                    return updateResult.getError();
                }

                if (resultObject == null
                        || resultObject.getJson() == null
                        || resultObject.getSnippetJson() == null
                        || resultObject.getTimestamp() == null) {
                    return SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED;
                }

                if (mSyncCancelled.get()) {
                    return SyncError.SYNC_CANCELLED;
                }

                resultObject.getJson().put("localId", localId);
                resultObject.getSnippetJson().put("localId", localId);

                storeResultObjects.add(resultObject);
            }

            long startTimeStoringObjects = System.currentTimeMillis();

            // store all objects in one batch
            mSyncEngineStore.inBatch(
                    new Runnable() {
                        @Override
                        public void run() {
                            List<KeyValuePair> keyValuePairsToStore = new ArrayList<>();

                            for (ResultObject resultObject : storeResultObjects) {
                                String localId = resultObject.getJson().path("localId").asText();

                                mSyncEngineStore.setSyncObject(
                                        resultObject.getId(),
                                        localId,
                                        resultObject.getJson(),
                                        resultObject.getSnippetJson(),
                                        resultObject.getTimestamp(),
                                        resultObject.getJson(),
                                        // server timestamp equals local timestamp
                                        resultObject.getTimestamp()
                                );

                                // delete the media related to this object
                                mSyncEngineStore.deleteMediaByParentId(resultObject.getId(), true);

                                // local-id <-> backend-id entry
                                keyValuePairsToStore.add(new KeyValuePair(resultObject.getId(), resultObject.getTimestamp()));

                                if (mSyncCancelled.get()) {
                                    // write already modified values
                                    mSyncEngineStore.setKeyValuePairs(keyValuePairsToStore);
                                    return;
                                }
                            }

                            // write the result of what was modified
                            mSyncEngineStore.setKeyValuePairs(keyValuePairsToStore);
                        }
                    });

            long endTimeStoringObjects = System.currentTimeMillis();
            Log.d("TIMING", "processRemoteAndLocalUpdates(): storing final objects and updating kv+images took " + (endTimeStoringObjects - startTimeStoringObjects));

            if (mSyncCancelled.get()) {
                return SyncError.SYNC_CANCELLED;
            }
        }

        return null;
    }

    /**
     * deletes server-deleted objects locally and locally deleted objects on the server
     *
     * @param idsRemoteDeleted the ids of objects that got deleted on the server
     * @param idsLocalDeleted  the ids of objects that got deleted locally
     * @return the error state or null if everything was successful
     */
    @Nullable
    private SyncError processDeletedObjects(@NonNull Set<String> idsRemoteDeleted, @NonNull Set<String> idsLocalDeleted) {
        // Server deletions are applied first, as one group. Local deletions are then sent to the
        // server one id at a time, with a cancel check after each.
        if (idsRemoteDeleted.isEmpty() && idsLocalDeleted.isEmpty()) {
            return null;
        }

        if (mSyncCancelled.get()) {
            return SyncError.SYNC_CANCELLED;
        }

        mRepository.getSyncLogger().d(getClass().getSimpleName(), mRepository.getType() + ": " + "Deleting " + idsLocalDeleted.size() + " objects on the server");

        if (!idsRemoteDeleted.isEmpty()) {
            List<String> idsDeleted = new ArrayList<>(idsRemoteDeleted);

            // The base entries are removed first. Only if that succeeds are the ids remembered and
            // the local objects deleted with their media. The remembered ids keep them out of the
            // local deletion set for 7 days.
            if (mSyncEngineStore.removeValuesForKeys(idsDeleted)) {
                // remember the remote deletions
                mSyncEngineStore.addRemoteDeletedIds(idsDeleted);

                // delete all of the local objects that have been deleted on the remote
                mSyncEngineStore.deleteObjectsAndRelatedMediaByBackendIds(idsDeleted);
            }
        }

        for (String id : idsLocalDeleted) {
            SyncObject syncObject = mSyncEngineStore.getDeletedSyncObject(id);
            // The deleted object's last local json is sent along when the store still has it,
            // otherwise null.
            SyncData<DeleteResultObject> result = mRepository.deleteObjectOnServer(id, syncObject != null ? syncObject.getLocalJson() : null);
            if (result.getError() != null) {
                // With CONTINUE_WITH_OBJECT_ERROR the base entry stays, so the id shows up as
                // locally removed again next sync and the deletion is retried. Other errors stop
                // the deletions.
                if (result.getError() != SyncError.CONTINUE_WITH_OBJECT_ERROR) {
                    return result.getError();
                }
            } else {
                // The key removed is the id from the server's delete result when present,
                // otherwise the id that was deleted. Dropping it from the base stops the next
                // comparison from reporting the id as removed again.
                String localId = id;
                if (result.getData() != null) {
                    localId = result.getData().getId();
                }

                // purge the key-value entry
                mSyncEngineStore.removeValuesForKeys(CollectionUtils.wrap(localId));
            }

            if (mSyncCancelled.get()) {
                return SyncError.SYNC_CANCELLED;
            }
        }

        return null;
    }

    @Nullable
    private SyncError syncImages() {
        // Uploads every NEW image whose json, timestamp and data are present. On success, the
        // media is stored as SYNCED with the server's id and json. Whenever the id list is
        // non-empty, the method ends with NEEDS_RESYNC, which makes sync run a second object pass
        // even if every image was skipped.
        List<String> imageIdStrings = mSyncEngineStore.getUnsyncedMediaIds(SyncMedia.Type.IMAGE);

        mRepository.getSyncLogger().d(
                getClass().getSimpleName(),
                mRepository.getType() + ": " + imageIdStrings.size() + " image ids to sync"
        );

        if (imageIdStrings.isEmpty()) {
            return null;
        }

        for (String imageIdString : imageIdStrings) {
            SyncMedia syncImage = mSyncEngineStore.getMedia(imageIdString);
            if (syncImage == null) {
                continue;
            }

            // An entry that turns out not to be an image is skipped.
            if (syncImage.getType() != SyncMedia.Type.IMAGE) {
                continue;
            }

            switch (syncImage.getState()) {
                case NEW: {
                    if (syncImage.getJson() == null
                            || syncImage.getJson().size() == 0
                            || syncImage.getTimestamp() == null) {
                        mRepository.getSyncLogger().e(
                                getClass().getSimpleName(),
                                mRepository.getType() + ": " + "found broken image with state NEW: json and/or timestamp missing -> skip"
                        );

                        continue;
                    }

                    // The data is read as bytes from the stored data URI. Unreadable data is
                    // logged and the image is left as it is for a later sync.
                    byte[] imageData = StreamUtils.getBytesFromUri(mContext, Uri.parse(syncImage.getDataUri()));

                    if (imageData == null) {
                        mRepository.getSyncLogger().e(
                                getClass().getSimpleName(),
                                mRepository.getType() + ": " + "failed to read image-data for image with state NEW: -> skip"
                        );

                        continue;
                    }

                    // When the parent maps to exactly one backend id, that id is marked recently
                    // updated, so it counts as a possible false delete for the next 5 minutes.
                    // Otherwise the upload still goes ahead without the mark.
                    List<String> objectBackendIds = RepositoryManager.instance(mContext).mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(syncImage.getParentId()));
                    if (objectBackendIds != null && objectBackendIds.size() == 1) {
                        // remember the parent object as recently updated
                        mSyncEngineStore.addUpdatedId(objectBackendIds.get(0));
                    }

                    SyncData<MediaResultObject> result = mRepository.createImageOnServer(
                            syncImage.getParentId(),
                            syncImage.getJson(),
                            imageData,
                            syncImage.getTimestamp());
                    MediaResultObject imageResult = result.getData();
                    if (result.getError() != null) {
                        if (result.getError() == SyncError.CONTINUE_WITH_OBJECT_ERROR) {
                            continue;
                        } else if (result.getError() == SyncError.CONTINUE_BUT_REMOVE_OBJECT) {
                            // unrecoverable error -> remove the image
                            mRepository.getSyncLogger().e(
                                    getClass().getSimpleName(),
                                    mRepository.getType() + ": " + "Upload for image " + imageIdString + " failed with an unrecoverable error, removing it"
                            );

                            // CONTINUE_BUT_REMOVE_OBJECT deletes the local image with a null
                            // parent id and moves on to the next image.
                            mSyncEngineStore.deleteMedia(imageIdString, null);

                            continue;
                        }

                        return result.getError();
                    } else {
                        // A success without result data leaves the image in state NEW.
                        if (imageResult != null) {
                            String timestamp = TimestampUtils.iso8601Timestamp();
                            mSyncEngineStore.updateMedia(
                                    syncImage.getLocalId(),
                                    imageResult.getId(),
                                    imageResult.getJson(),
                                    SyncMedia.State.SYNCED,
                                    timestamp);
                        }
                    }

                    if (mSyncCancelled.get()) {
                        return SyncError.SYNC_CANCELLED;
                    }

                    break;
                }
                case SYNCED: {
                    // Only a debug line is logged for images already in state SYNCED, and the loop
                    // continues.
                    mRepository.getSyncLogger().d(
                            getClass().getSimpleName(),
                            mRepository.getType() + ": " + "Error: this should not happen: trying to sync image with state SYNCED"
                    );
                    break;
                }
            }
        }

        return SyncError.NEEDS_RESYNC;
    }

    @Nullable
    private SyncError syncDocuments() {
        // Follows the same flow as image uploads, but for documents and through
        // createDocumentOnServer. There is no remove-on-failure case, so any error other than
        // CONTINUE_WITH_OBJECT_ERROR stops the pass. It too returns NEEDS_RESYNC whenever there
        // were ids to process.
        List<String> fileIdStrings = mSyncEngineStore.getUnsyncedMediaIds(SyncMedia.Type.DOCUMENT);

        mRepository.getSyncLogger().d(
                getClass().getSimpleName(),
                mRepository.getType() + ": " + fileIdStrings.size() + " document ids to sync"
        );

        if (fileIdStrings.isEmpty()) {
            return null;
        }

        for (String fileIdString : fileIdStrings) {
            SyncMedia syncFile = mSyncEngineStore.getMedia(fileIdString);
            if (syncFile == null) {
                continue;
            }

            if (syncFile.getType() != SyncMedia.Type.DOCUMENT) {
                continue;
            }

            switch (syncFile.getState()) {
                case NEW: {
                    if (syncFile.getJson() == null
                            || syncFile.getJson().size() == 0
                            || syncFile.getTimestamp() == null) {
                        mRepository.getSyncLogger().e(
                                getClass().getSimpleName(),
                                mRepository.getType() + ": " + "found broken document with state NEW: json and/or timestamp missing -> skip"
                        );

                        continue;
                    }

                    // As with images, a document whose bytes cannot be read from its data URI is
                    // logged and left in place.
                    byte[] fileData = StreamUtils.getBytesFromUri(mContext, Uri.parse(syncFile.getDataUri()));

                    if (fileData == null) {
                        mRepository.getSyncLogger().e(
                                getClass().getSimpleName(),
                                mRepository.getType() + ": " + "failed to read document-data for document with state NEW: -> skip"
                        );

                        continue;
                    }

                    List<String> objectBackendIds = RepositoryManager.instance(mContext).mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(syncFile.getParentId()));
                    if (objectBackendIds != null && objectBackendIds.size() == 1) {
                        // remember the parent object as recently updated
                        mSyncEngineStore.addUpdatedId(objectBackendIds.get(0));
                    }

                    SyncData<MediaResultObject> result = mRepository.createDocumentOnServer(
                            syncFile.getParentId(),
                            syncFile.getJson(),
                            fileData,
                            syncFile.getTimestamp());
                    MediaResultObject resultObject = result.getData();
                    if (result.getError() != null) {
                        if (result.getError() == SyncError.CONTINUE_WITH_OBJECT_ERROR) {
                            continue;
                        }

                        return result.getError();
                    } else {
                        // On success, the document keeps its local id and receives the server's id
                        // and json with state SYNCED; a success without data leaves it NEW.
                        if (resultObject != null) {
                            String timestamp = TimestampUtils.iso8601Timestamp();
                            mSyncEngineStore.updateMedia(
                                    syncFile.getLocalId(),
                                    resultObject.getId(),
                                    resultObject.getJson(),
                                    SyncMedia.State.SYNCED,
                                    timestamp);
                        }
                    }

                    if (mSyncCancelled.get()) {
                        return SyncError.SYNC_CANCELLED;
                    }

                    break;
                }
                case SYNCED: {
                    mRepository.getSyncLogger().e(
                            getClass().getSimpleName(),
                            mRepository.getType() + ": " + "Error: this should not happen: trying to sync image with state SYNCED"
                    );
                    break;
                }
            }
        }

        return SyncError.NEEDS_RESYNC;
    }

    @NonNull
    protected static Map<String, String> keyValuePairsAsMap(@NonNull List<KeyValuePair> keyValuePairs) {
        // Insertion-ordered. For a repeated key, the last pair's value wins.
        final Map<String, String> map = new LinkedHashMap<>();
        for (KeyValuePair keyValuePair : keyValuePairs) {
            map.put(keyValuePair.getKey(), keyValuePair.getValue());
        }

        return map;
    }

    @NonNull
    private static Map<String, String> idWithTimestampListAsMap(@NonNull List<ResultIdObject> resultIdObjects) {
        // Builds the same map shape from id lists. The server map built here also serves
        // syncObjects as the set of all server ids.
        final Map<String, String> map = new LinkedHashMap<>();
        for (ResultIdObject idWithTimestamp : resultIdObjects) {
            map.put(idWithTimestamp.getId(), idWithTimestamp.getTimestamp());
        }

        return map;
    }

    private static Pair<Set<String>, Set<String>> extractSyncIdsFromIdTimestampList(@NonNull Map<String, String> updatedIds,
                                                                                    @NonNull Map<String, String> baseIds) {
        Set<String> added = new LinkedHashSet<>();
        Set<String> removed = new LinkedHashSet<>();

        // The epoch timestamp stands for an empty timestamp and never marks an id as added.
        // Example: E is not in the base and reports epoch, so it is left out; if E is in the base
        // with t1 and now reports epoch, it is neither added nor removed.
        String emptyTimestamp = TimestampUtils.iso8601Timestamp(0L);
        for (Map.Entry<String, String> entry : baseIds.entrySet()) {
            String updatedTimestamp = updatedIds.get(entry.getKey());
            if (updatedTimestamp == null) {
                // A base id absent from the compared side counts as removed, whatever its
                // timestamp was.
                removed.add(entry.getKey());
            } else if (!updatedTimestamp.equals(entry.getValue())
                    // an empty timestamp does not count as an update
                    && !updatedTimestamp.equals(emptyTimestamp)) {
                added.add(entry.getKey());
            }
        }

        for (Map.Entry<String, String> entry : updatedIds.entrySet()) {
            String updatedId = entry.getKey();
            String updatedTimestamp = entry.getValue();
            if (!baseIds.containsKey(updatedId)) {
                // new ids with an empty timestamp are not added
                if (!updatedTimestamp.equals(emptyTimestamp)) {
                    added.add(updatedId);
                }
            }
        }

        return Pair.create(added, removed);
    }

    private static SyncData<List<ResultObject>> harmonizeTimestamps(@Nullable SyncData<List<ResultObject>> syncData,
                                                                    @Nullable Map<String, String> timestampMap) {
        // A null SyncData, a null list or an empty list is returned unchanged. Otherwise a new
        // list is built: objects whose id is in the map are copied with the map's timestamp, and
        // the rest are passed on as they are. The input's error is carried over.
        List<ResultObject> resultObjects = (syncData != null) ? syncData.getData() : null;

        if (resultObjects == null || resultObjects.isEmpty()) {
            // return data without object list
            return syncData;
        }

        List<ResultObject> patchedResultObjects = new ArrayList<>();
        for (ResultObject resultObject : resultObjects) {
            // use the timestamp from the id list instead of the one in the json
            String timestamp = (timestampMap != null) ? timestampMap.get(resultObject.getId()) : null;
            if (timestamp != null) {
                patchedResultObjects.add(new ResultObject(resultObject.getId(), resultObject.getJson(), resultObject.getSnippetJson(), timestamp));
            } else {
                patchedResultObjects.add(resultObject);
            }
        }

        return new SyncData<List<ResultObject>>(patchedResultObjects, syncData.getError());
    }

    /**
     * The callbacks receive the repository type together with the stored json or the new state,
     * and they are called on the thread that made the change.
     */
    interface ObjectListener {

        void onCreateObject(@NonNull Repository.Type type, @NonNull ObjectNode json);

        void onUpdateObject(@NonNull Repository.Type type, @NonNull ObjectNode json);

        void onUpdateObjectState(@NonNull Repository.Type type, @NonNull SyncObject.State state);
    }

    /**
     * Keys for the engine's string and integer settings; each constant's string is the key used in
     * the store.
     */
    enum SyncSettingsKey {
        LOCAL_IDS("local_ids"),
        LAST_COUNT_SERVER_IDS("last_count_server_ids"),
        ;

        private final String mKey;

        SyncSettingsKey(String key) {
            this.mKey = key;
        }
    }

    /**
     * LAST_SYNC_WITH_SERVER holds the start time of the last sync that finished without error, or
     * of the first sync ever, and drives the minimum gap. EMPTY_SERVER_IDS_FOUND holds when an
     * empty server id list was first seen, and is cleared to null once a list is accepted.
     */
    public enum SyncTimestamp {
        LAST_SYNC_WITH_SERVER("last_sync_with_server"),
        EMPTY_SERVER_IDS_FOUND("empty_server_ids_found"),
        ;

        private final String mKey;

        SyncTimestamp(String key) {
            this.mKey = key;
        }
    }
}
