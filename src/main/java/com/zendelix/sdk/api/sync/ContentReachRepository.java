/*
 * Buffers content reach events in memory, turns them into sync engine queue entries, and later
 * counts the queued entries per linked object and sends them over the network. track() appends to
 * an in-memory list guarded by this instance's monitor. flush() hands a snapshot of that list to a
 * background thread, while sync() drains it on the calling thread before delegating to the base
 * sync. flushBlocking() resolves local object ids to backend ids and queues one entry per aspect.
 * handleQueue() receives queued additional data with an aspect name, aggregates it per backend id
 * and posts the result; the create, update, delete and fetch overrides throw or return empty or
 * error results.
 */
package com.zendelix.sdk.api.sync;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.FifoQueueObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.contentreach.ContentReachAspect;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class ContentReachRepository extends Repository<IdObject> {

    /**
     * The type of the possible aspects tracked by this {@link ContentReachRepository}.
     */
    public enum InternalAspect {
        TEASER("teaser"),
        PAGE("page"),
        APP_INSTALLED("appInstalled"),
        APP_UPDATED("appUpdated"),
        APP_STARTED("appStarted");

        /**
         * Action name stored in each tracked aspect; the first InternalContentReachAspect
         * constructor passes it to ContentReachAspect as the action.
         */
        public final String mRawValue;

        InternalAspect(String rawValue) {
            mRawValue = rawValue;
        }
    }

    /**
     * The in-memory list is flushed once it grows past this size, so the 201st aspect added by
     * track() triggers a flush.
     */
    private static final int MAX_COUNT_MEMORY_ASPECTS = 200;
    /**
     * Minimum size for an incoming queue batch and for the aggregated list in handleQueue(); with
     * a value of 1 only empty input is rejected.
     */
    private static final int MIN_COUNT_ASPECTS_REQUEST = 1;

    /**
     * Aspects tracked since the last flush, in call order. Read and cleared only under this
     * instance's lock: track() and flush() are synchronized and sync() locks explicitly.
     */
    private final List<InternalContentReachAspect> mAspects = new ArrayList<>();

    protected ContentReachRepository(OAX oa, @NonNull Logger logger) {
        super(oa, Type.CONTENT_REACH, logger);
    }

    @Override
    protected Class<IdObject> getObjectClass() {
        return IdObject.class;
    }

    /**
     * Not available for this Repository.
     *
     * @throws UnsupportedOperationException
     */
    @NonNull
    @Override
    @WorkerThread
    public IdObject newItem(@Nullable Bundle bundle) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": newItem() is not available for this repository");
        throw new UnsupportedOperationException("newItem() is not available for this repository");
    }

    /**
     * Not available for this Repository.
     *
     * @throws UnsupportedOperationException
     */
    @NonNull
    @Override
    public BaseRequest<IdObject> create(@NonNull IdObject object) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": create() is not available for this repository");
        throw new UnsupportedOperationException("create() is not available for this repository");
    }

    /**
     * Not available for this Repository.
     *
     * @throws UnsupportedOperationException
     */
    @WorkerThread
    @Override
    protected IdObject createBlocking(@NonNull IdObject object) {
        // Unlike the public create(), this blocking variant throws without writing to the sync log
        // first.
        throw new UnsupportedOperationException("create() is not available for this repository");
    }

    /**
     * Not available for this Repository.
     *
     * @throws UnsupportedOperationException
     */
    @NonNull
    @Override
    public BaseRequest<IdObject> update(@NonNull IdObject object) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": update() is not available for this repository");
        throw new UnsupportedOperationException("update() is not available for this repository");
    }

    /**
     * Not available for this Repository.
     *
     * @throws UnsupportedOperationException
     */
    @WorkerThread
    @Override
    protected IdObject updateBlocking(@NonNull IdObject object) {
        throw new UnsupportedOperationException("update() is not available for this repository");
    }

    /**
     * Not available for this Repository.
     *
     * @throws UnsupportedOperationException
     */
    @NonNull
    @Override
    public BaseRequest<IdObject> delete(@NonNull IdObject object) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": delete() is not available for this repository");
        throw new UnsupportedOperationException("delete() is not available for this repository");
    }

    /**
     * Tracks a aspect. The aspect will be added to the sync engine queue as soon as the
     * internal memory tracking flush counter is reached or if a new sync() is triggered.
     * No view tracking, token validation or network calls are done with this method.
     */
    public synchronized void track(@NonNull InternalAspect aspect) {
        // Tracks an aspect with no linked object; flushBlocking() later queues it with an empty
        // additional data node.
        track(aspect, null, null);
    }

    /**
     * Tracks a aspect with a certain ooi to track. Works exactly like {@link #track(InternalAspect)} but adding
     * a reference to an ooi.
     * <p>
     * The timestamp will be created with the call of this method, not with the call of the async flush.
     */
    public synchronized void track(@NonNull InternalAspect aspect, @Nullable OoiType oiType, @Nullable String oi) {
        // Each call adds a separate entry, so repeated calls for the same aspect are not merged
        // here; merging into counts happens in handleQueue().
        mAspects.add(new InternalContentReachAspect(aspect, oiType, oi, TimestampUtils.iso8601Timestamp()));
        // Strictly greater, so 200 aspects can sit in memory without a flush. flush() is called
        // while the lock is still held, which works because Java monitors are reentrant.
        if (mAspects.size() > MAX_COUNT_MEMORY_ASPECTS) {
            flush();
        }
    }

    /**
     * Clears the internal counter of the tracked aspects and offers these (based on their value) to the SyncEngine
     */
    public synchronized void flush() {
        // Copy, then clear, both under the lock, so aspects tracked after this point go into the
        // now empty list and no aspect is handed over twice.
        final List<InternalContentReachAspect> aspectsToSend = new ArrayList<>(mAspects);
        mAspects.clear();
        // Queuing runs on a new thread, so flush() returns before the aspects reach the queue, and
        // the boolean result of flushBlocking() is dropped.
        new Thread(() -> flushBlocking(aspectsToSend)).start();
    }

    /**
     * Converts a snapshot of aspects into queue entries. Returns true only when at least one entry
     * was built and addObjectsToQueue() reported success. It performs the id lookup, hence the
     * worker-thread annotation.
     */
    @WorkerThread
    private boolean flushBlocking(@NonNull List<InternalContentReachAspect> aspectsToSend) {
        List<FifoQueueObject> trackingObjects = new ArrayList<>();

        // Resolve the local ids of the linked oois to their backend ids
        final Map<String, InternalContentReachAspect> localIdsOfAspects = new LinkedHashMap<>();
        // Only aspects with both an id and a type take part in the lookup; the LinkedHashMap drops
        // duplicate ids while keeping first-seen order, so each id is looked up once.
        for (InternalContentReachAspect aspect : aspectsToSend) {
            if (aspect.getId() != null && aspect.getType() != null) {
                localIdsOfAspects.put(aspect.getId(), aspect);
            }
        }
        // A single batched lookup for all collected local ids; any id that gives null from the
        // returned map is skipped in the loop below.
        final Map<String, String> resolvedIdMap = RepositoryManager
                .instance(getOA().getContext())
                .mapLocalIdsToBackendIds(new ArrayList<>(localIdsOfAspects.keySet()));

        ObjectNode additionalData;
        for (InternalContentReachAspect aspect : aspectsToSend) {
            // A fresh node per aspect, because each aspect becomes its own queue entry.
            additionalData = ObjectMappers.getSharedValidatingMapper().createObjectNode();
            // Unlinked aspects keep an empty node, so handleQueue() later groups them under the
            // empty id and they carry no timestamp.
            if (aspect.getId() != null && aspect.getType() != null) {
                String ooiBackendId = resolvedIdMap.get(aspect.getId());
                if (ooiBackendId == null) {
                    // Skipping oois without a backend id
                    continue;
                }
                // The backend id is stored rather than the local id because handleQueue() sends
                // the stored id as it is.
                additionalData.put("id", ooiBackendId);
                additionalData.put("type", aspect.getType().mRawValue);
                additionalData.put("timestamp", aspect.getTimestamp());
            }
            // Example: three aspects, one unlinked, one linked to an object with a backend id and
            // one linked to an object without, yield two queue entries.
            trackingObjects.add(new FifoQueueObject(
                    aspect.getName(),
                    SyncEngineQueueStore.Tag.AFTER,
                    additionalData
            ));
        }

        // The engine is not called when the snapshot was empty or every aspect was skipped; false
        // is returned then.
        return !trackingObjects.isEmpty() && getSyncEngine().addObjectsToQueue(trackingObjects);
    }

    @Override
    public SyncError sync(SyncTrigger syncTrigger, boolean ignoreSyncPause) {
        // Flush current synchronous step counters synchronously!
        final List<InternalContentReachAspect> aspectsToSend;
        // Drains the list under the lock but calls flushBlocking() outside it, so track() callers
        // are not held up during the id lookup and queuing.
        synchronized (this) {
            aspectsToSend = new ArrayList<>(mAspects);
            mAspects.clear();
        }
        // Runs on the calling thread so the drained aspects are queued before super.sync() begins;
        // the result is ignored and the sync proceeds even if nothing was queued.
        flushBlocking(aspectsToSend);

        // And start the sync
        return super.sync(syncTrigger, ignoreSyncPause);
    }

    @Override
    protected SyncError handleQueue(SyncEngineQueueStore.Tag tag,
                                    @Nullable String aspectName,
                                    @Nullable List<ObjectNode> additionalData) {
        // A null or empty batch yields QUEUE_FAILED_CONTINUE_SYNC without any network call.
        if (additionalData == null || additionalData.size() < MIN_COUNT_ASPECTS_REQUEST) {
            return SyncError.QUEUE_FAILED_CONTINUE_SYNC;
        }

        // The key is the backendId of the aspected object
        Map<String, OoiType> objectTypesOfAspects = new HashMap<>();
        Map<String, Integer> countsOfAspects = new HashMap<>();
        Map<String, String> timestampsOfAspects = new HashMap<>();
        for (ObjectNode additionalDataForAspect : additionalData) {
            // Entries without an id fall back to the empty string, so all unlinked aspects are
            // counted under one shared key.
            String backendId = additionalDataForAspect.path("id").asText("");
            Integer count = countsOfAspects.get(backendId);
            if (count == null) {
                count = 0;
            }
            // Example: entries with ids a, a and none give counts {a: 2, "": 1}.
            countsOfAspects.put(backendId, count + 1);

            String timestamp = additionalDataForAspect.path("timestamp").asText(null);
            // Later non-empty timestamps overwrite earlier ones, so each key keeps the timestamp
            // of its last entry in batch order.
            if (timestamp != null && !timestamp.isEmpty()) {
                timestampsOfAspects.put(backendId, timestamp);
            }

            String ooiType = additionalDataForAspect.path("type").asText(null);
            if (ooiType != null) {
                // The raw type string is converted back to OoiType through the shared mapper; a
                // null result leaves the key without a type.
                OoiType type =
                        ObjectMappers.getSharedMapper().convertValue(ooiType, OoiType.class);
                if (type != null) {
                    // The last will win at this, but this is only to get the ids which we need anyway
                    objectTypesOfAspects.put(backendId, type);
                }
            }
        }

        List<InternalContentReachAspect> aspectsToSend = new ArrayList<>();
        // One aspect per distinct key; HashMap iteration gives no fixed send order.
        for (Map.Entry<String, Integer> backendIdForAspect : countsOfAspects.entrySet()) {
            String backendId = backendIdForAspect.getKey();
            OoiType linkedType = objectTypesOfAspects.get(backendId);
            String timestamp = timestampsOfAspects.get(backendId);
            int count = backendIdForAspect.getValue();
            // Valid linked aspects will get sent with an id
            if (!backendId.isEmpty() && linkedType != null) {
                aspectsToSend.add(new InternalContentReachAspect(aspectName, count, linkedType, backendId, timestamp));
            } else {
                // An empty id or unknown type sends the count with no object reference, keeping
                // the timestamp if one was found.
                aspectsToSend.add(new InternalContentReachAspect(aspectName, count, null, null, timestamp));
            }
        }

        if (aspectsToSend.size() < MIN_COUNT_ASPECTS_REQUEST) {
            return SyncError.QUEUE_FAILED_CONTINUE_SYNC;
        }

        getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": Sending out aspect: " + aspectName + ", count " + aspectsToSend.size());
        // sync() waits for the track request to finish; its Boolean result has three outcomes,
        // handled below.
        Boolean success = getOA()
                .communityX()
                .synchronization()
                .track(aspectsToSend)
                .sync();
        // A null result is reported as a network failure.
        if (success == null) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": NETWORK_ERROR");
            return SyncError.NETWORK_ERROR;
        }

        getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": Sent out aspect: " +
                aspectName + ", count " + aspectsToSend.size() + ", success?");
        // Unboxing is only reached after the null check; true means no error, false yields
        // QUEUE_FAILED_CONTINUE_SYNC_CLEAR_KEY.
        return success ? null : SyncError.QUEUE_FAILED_CONTINUE_SYNC_CLEAR_KEY;
    }

    // Content Reach can not fetch/create/update/delete objects and will always be empty, because it's write only

    @Override
    protected SyncData<List<ResultIdObject>> fetchAllIds() {
        // An empty id list with no error, so this repository never has objects to fetch.
        return new SyncData<>(Collections.emptyList(), null);
    }

    @Override
    protected SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> backendIds) {
        return new SyncData<>(Collections.emptyList(), null);
    }

    @Override
    protected SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String backendId,
                                                                @Nullable ObjectNode additionalData) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer() is not available for this repository");
        // Reports CONTINUE_WITH_OBJECT_ERROR instead of throwing, unlike the public delete().
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @Override
    protected SyncData<ResultObject> createObjectOnServer(@NonNull ObjectNode objectNode,
                                                          @Nullable String crudId) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer() is not available for this repository");
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @Override
    protected SyncData<ResultObject> updateObjectOnServer(@NonNull String backendId,
                                                          @NonNull ObjectNode objectNode,
                                                          @NonNull List<SyncPatch> patches,
                                                          @Nullable String crudId) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer() is not available for this repository");
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    // Defaults:

    @Override
    protected boolean shouldCacheIdsInMemory() {
        return false;
    }

    @Override
    protected boolean syncShouldStart(SyncTrigger syncTrigger) {
        return true;
    }

    @Override
    protected boolean supportsImages() {
        return false;
    }

    /**
     * Aspect used both when tracking and when sending. The first constructor stores a count of -1
     * for a single tracked event; the second carries the per-key count computed in handleQueue().
     */
    private static class InternalContentReachAspect extends ContentReachAspect {

        InternalContentReachAspect(@NonNull InternalAspect aspect, @Nullable OoiType oiType, @Nullable String oi, @Nullable String timestamp) {
            super(aspect.mRawValue, -1, oiType, oi, timestamp);
        }

        InternalContentReachAspect(@NonNull String action, int count, @Nullable OoiType oiType, @Nullable String oi, @Nullable String timestamp) {
            super(action, count, oiType, oi, timestamp);
        }
    }
}
