/*
 * Read-only repository of the beacons of followed users. Every local create, update and delete
 * entry point throws, and the server-side write callbacks only log and return
 * CONTINUE_WITH_OBJECT_ERROR. A sync first runs fetchAllIds, which loads the following list and
 * caches the buddies. fetchObjectsFromServer then loads each buddy's last location and merges the
 * two into BuddyBeacon JSON, which requires the same instance to have run fetchAllIds first.
 * Follow and unfollow requests never call the server directly: they are stored as FIFO queue
 * objects tagged BEFORE, and handleQueue replays them during a later sync. Queries page through
 * ids and then load the matching objects from the local database.
 */
package com.zendelix.sdk.api.sync;

import android.os.Bundle;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.resources.AppResourceIds;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.BuddyBeaconRepositoryQuery;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.objects.SyncDatabaseObject;
import com.zendelix.sdk.api.sync.store.queue.FifoQueueObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.buddybeacon.Buddy;
import com.zendelix.sdk.objects.buddybeacon.BuddyBeacon;
import com.zendelix.sdk.objects.buddybeacon.BuddyBeaconMessage;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.filter.FilterSuggestion;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Repository for BuddyBeacons.<br>
 * <br>
 * Data operations apart from queries are not available with this repository. Use the following methods to
 * modify your buddy list:
 * <ul>
 * <li>{@link #followUsingShareLink(String)} and {@link #followUsingShareLinks(List)} to follow other users</li>
 * <li>{@link #unfollow(String)} and {@link #unfollow(List)} to unfollow other users</li>
 * </ul>
 */
public class BuddyBeaconRepository extends Repository<BuddyBeacon> {

    // Queue keys
    private static final String QUEUE_KEY_SHARE_LINKS = "sync_queue_share_links";
    /**
     * Separate queue keys let handleQueue tell follow entries from unfollow entries.
     */
    private static final String QUEUE_KEY_UNFOLLOW_USER_IDS = "sync_queue_unfollow_user_ids";

    // Queue object keys
    private static final String KEY_SHARE_LINK = "share_link";
    /**
     * Field names inside each queued JSON node; handleQueue reads them back with the same keys.
     */
    private static final String KEY_USER_ID = "user_id";

    /*
     * Cache result from pre-fetch.
     *
     * We need to save the list of buddies that comes along with the ids and combine that list
     * with the items from fetchObjectsFromServer() to get the complete object.
     */
    private List<Buddy> mCachedBuddies;

    /**
     * Default constructor.
     *
     * @param oa     {@link OAX}
     * @param logger {@link Logger}
     */
    public BuddyBeaconRepository(OAX oa, Logger logger) {
        super(oa, Type.BUDDY_BEACON, logger);
    }

    @Override
    protected Class<BuddyBeacon> getObjectClass() {
        return BuddyBeacon.class;
    }

    @Override
    public BuddyBeacon newItem(Bundle bundle) {
        // Each public mutation method logs an error and then throws. The protected blocking
        // variants throw without logging.
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": newItem() is not available for this repository");
        throw new UnsupportedOperationException("newItem() is not available for this repository");
    }

    @Override
    public BaseRequest<BuddyBeacon> create(BuddyBeacon item) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": create() is not available for this repository");
        throw new UnsupportedOperationException("create() is not available for this repository");
    }

    @Override
    protected BuddyBeacon createBlocking(BuddyBeacon item) {
        throw new UnsupportedOperationException("create() is not available for this repository");
    }

    @Override
    public BaseRequest<BuddyBeacon> update(BuddyBeacon item) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": update() is not available for this repository");
        throw new UnsupportedOperationException("update() is not available for this repository");
    }

    @Override
    protected BuddyBeacon updateBlocking(BuddyBeacon item) {
        throw new UnsupportedOperationException("update() is not available for this repository");
    }

    @Override
    public BaseRequest<BuddyBeacon> delete(BuddyBeacon item) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": delete() is not available for this repository");
        throw new UnsupportedOperationException("delete() is not available for this repository");
    }

    @Override
    protected BuddyBeacon deleteBlocking(BuddyBeacon item) {
        throw new UnsupportedOperationException("delete() is not available for this repository");
    }

    @Override
    public BaseRequest<List<String>> deleteByIds(Collection<String> localIds) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteByIds() is not available for this repository");
        throw new UnsupportedOperationException("deleteByIds() is not available for this repository");
    }

    @Override
    protected List<String> deleteByIdsBlocking(Collection<String> localIds) {
        throw new UnsupportedOperationException("deleteByIds() is not available for this repository");
    }

    private BaseRequest<List<BuddyBeacon>> loadBuddyBeaconsByLocalIds(List<String> ids) {
        // Wraps the local database lookup in block() so it runs as a BaseRequest. The result is
        // converted with from().
        return getOA().util().block(
            () -> from(getSyncEngine().loadJsonsByLocalIds(ids, false))
        );
    }

    private BaseRequest<List<BuddyBeacon>> loadBuddyBeaconsByBackendIds(List<String> ids) {
        return getOA().util().block(
            () -> from(getSyncEngine().loadJsonsByBackendIds(ids, false))
        );
    }

    /**
     * Converts each stored JSON node with the shared validating mapper. Null results are removed
     * afterwards, so the returned list can be shorter than the input.
     */
    private List<BuddyBeacon> from(List<SyncDatabaseObject> items) {
        List<BuddyBeacon> list = new ArrayList<>();
        for (SyncDatabaseObject item : items) {
            ObjectNode json = item.getJson();
            list.add(ObjectMappers.getSharedValidatingMapper().convertValue(json, BuddyBeacon.class));
        }
        CollectionUtils.removeNulls(list);
        return list;
    }

    /**
     * Load BuddyBeacons matching a query. For details see {@link BuddyBeaconRepositoryQuery}.
     *
     * @param query {@link BuddyBeaconRepositoryQuery}
     * @return {@link PageableRequest} of {@link BuddyBeacon}s
     */
    public PageableRequest<BuddyBeacon> loadBuddyBeacons(BuddyBeaconRepositoryQuery query) {
        return loadBuddyBeacons(query, null);
    }

    /**
     * Load BuddyBeacons matching a query. For details see {@link BuddyBeaconRepositoryQuery}.
     *
     * @param query   {@link BuddyBeaconRepositoryQuery}
     * @param options {@link CachingOptions} or {@code null}
     * @return {@link PageableRequest} of {@link BuddyBeacon}s
     */
    public PageableRequest<BuddyBeacon> loadBuddyBeacons(BuddyBeaconRepositoryQuery query,
                                                         CachingOptions options) {
        // Each page first loads ids for the block query built from offset and count. It then loads
        // the objects by backend ids or local ids, depending on query.mUseBackendIds.
        return RequestFactory.createChainedPagerRequest(
            query.mCount,
            loadIds -> query.mUseBackendIds
                ? loadBuddyBeaconsByBackendIds(loadIds)
                : loadBuddyBeaconsByLocalIds(loadIds),
            (offset, count) -> loadIds(query.newBlockQuery(offset, count), options)
        );
    }

    /**
     * Follow another user using a share link.
     *
     * @param link Share link to follow
     * @return {@link BaseRequest}
     */
    public BaseRequest<Boolean> followUsingShareLink(String link) {
        return followUsingShareLinks(CollectionUtils.wrap(link));
    }

    /**
     * Follow other users using share links.
     *
     * @param links Share links to follow
     * @return {@link BaseRequest}
     */
    public BaseRequest<Boolean> followUsingShareLinks(List<String> links) {
        // Null and empty links are skipped. For example, ["a", "", null] queues a single object.
        // The request yields false when nothing valid was queued or when adding to the queue
        // fails.
        return getOA().util().block(
            () -> {
                List<FifoQueueObject> queueObjects = new ArrayList<>();
                for (String link : links) {
                    if (link != null && link.isEmpty() == false) {
                        ObjectNode o = ObjectMappers.getSharedValidatingMapper().createObjectNode();
                        o.put(KEY_SHARE_LINK, link);
                        queueObjects.add(new FifoQueueObject(QUEUE_KEY_SHARE_LINKS, SyncEngineQueueStore.Tag.BEFORE, o));
                    }
                }

                // Short-circuits, so the queue store is not touched for an empty list.
                return queueObjects.isEmpty() == false && getSyncEngine().addObjectsToQueue(queueObjects);
            }
        );
    }

    /**
     * Unfollow another user.
     *
     * @param id ID of the user or BuddyBeacon to unfollow
     * @return {@link BaseRequest}
     */
    public BaseRequest<Boolean> unfollow(String id) {
        return unfollow(CollectionUtils.wrap(id));
    }

    /**
     * Unfollow several users.
     *
     * @param ids IDs of the users or BuddyBeacons to unfollow
     * @return {@link BaseRequest}
     */
    public BaseRequest<Boolean> unfollow(List<String> ids) {
        return getOA().util().block(
            () -> {
                List<FifoQueueObject> queueObjects = new ArrayList<>();
                // The given ids go through the local-to-backend mapping. Only non-empty mapped
                // values are queued, so the server later receives backend user ids.
                Map<String, String> backendIds = getSyncEngine().mapLocalIdsToBackendIds(ids);
                for (String id : backendIds.values()) {
                    if (id != null && id.isEmpty() == false) {
                        ObjectNode o = ObjectMappers.getSharedValidatingMapper().createObjectNode();
                        o.put(KEY_USER_ID, id);
                        queueObjects.add(new FifoQueueObject(QUEUE_KEY_UNFOLLOW_USER_IDS, SyncEngineQueueStore.Tag.BEFORE, o));
                    }
                }

                return queueObjects.isEmpty() == false && getSyncEngine().addObjectsToQueue(queueObjects);
            }
        );
    }

    @Override
    protected boolean syncShouldStart(SyncTrigger trigger) {
        // Besides the base conditions, sync runs only when the app resource flag syncEnabled is
        // true.
        return super.syncShouldStart(trigger) &&
            getOA().getContext().getResources().getBoolean(AppResourceIds.Bool.syncEnabled);
    }

    /**
     * Each followed buddy's id is paired with the current ISO 8601 timestamp. An empty following
     * list still counts as success, in line with allowEmptyIdListFromServer. The buddies are
     * cached in mCachedBuddies for the following fetchObjectsFromServer. NOT_LOGGED_IN is passed
     * through, and any other failure, including a null result, becomes NETWORK_ERROR.
     */
    @Override
    protected SyncData<List<ResultIdObject>> fetchAllIds() {
        /*
         * Load all followed user ids
         */
        CommunityResult<List<Buddy>> idResult = getOA().buddyBeacon()
            .fetchFollowingList()
            .sync();
        if (idResult != null && idResult.getData() != null) {
            List<ResultIdObject> resultIds = new ArrayList<>();
            for (IdObject idObject : idResult.getData()) {
                resultIds.add(new ResultIdObject(idObject.getId(), TimestampUtils.iso8601Timestamp()));
            }
            getSyncLogger().d(getClass().getSimpleName(),
                getType().mIdentifier + ": " + "fetchAllIds(): loaded " + resultIds.size() + " ids (ids = " + convertIdList(resultIds) + ")"
            );

            // Save the returned buddies as they are needed for fetching their last messages as well
            mCachedBuddies = idResult.getData();

            return new SyncData<>(resultIds, null);
        } else if (idResult != null && idResult.getError() != null && idResult.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @Override
    protected SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> ids) {
        // The cached buddies must exist and match the requested id count. Only the sizes are
        // compared: with 3 cached buddies and 2 requested ids, the call returns
        // CONTINUE_WITH_OBJECT_ERROR without any network request.
        if (mCachedBuddies != null && mCachedBuddies.size() == ids.size()) {
            /*
             * Load last message for the followed user ids
             */
            CommunityResult<List<BuddyBeaconMessage>> messageResult = getOA().buddyBeacon()
                .fetchLastLocations(ids)
                .sync();
            if (messageResult != null && messageResult.getData() != null) {
                List<ResultObject> resultObjects = new ArrayList<>();
                // The output follows the order and ids of mCachedBuddies, not the ids argument.
                // For each buddy the message list is scanned linearly, and the first message whose
                // buddy id matches is used.
                for (Buddy buddy : mCachedBuddies) {
                    BuddyBeaconMessage message = null;
                    for (BuddyBeaconMessage msg : messageResult.getData()) {
                        if (msg.getBuddy() != null && buddy.getId().equals(msg.getBuddy().getId())) {
                            message = msg;
                            break;
                        }
                    }
                    // A buddy without a last message still gets a beacon, built on a message that
                    // holds only the buddy. This way every cached buddy yields one result object.
                    if (message == null) {
                        message = BuddyBeaconMessage.builder()
                            .buddy(buddy)
                            .build();
                    }

                    BuddyBeacon buddyBeacon = BuddyBeacon.builder()
                        .message(message)
                        .id(buddy.getId())
                        .build();
                    // The same JSON node is passed as both JSON arguments of the ResultObject.
                    ObjectNode json = getDbJson().asJson(buddyBeacon);

                    String backendChange = buddyBeacon.getMessage().getMessageDateTime();
                    // The message time serves as the backend change marker. When it is absent, a
                    // fixed placeholder string is used, so the marker is never null.
                    if (backendChange == null) {
                        backendChange = "missing_timestamp";
                    }

                    resultObjects.add(new ResultObject(buddy.getId(), json, json, backendChange));
                }

                getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): " +
                    "loaded " + resultObjects.size() + " ids (ids = " + Arrays.toString(ids.toArray()) + ")");
                return new SyncData<>(resultObjects, null);
            } else if (messageResult != null && messageResult.getError() != null && messageResult.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
                getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): " +
                    "error NOT_LOGGED_IN (ids " + Arrays.toString(ids.toArray()) + ")");
                return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
            } else {
                getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): " +
                    "error NETWORK_ERROR (ids " + Arrays.toString(ids.toArray()) + ")");
                return new SyncData<>(null, SyncError.NETWORK_ERROR);
            }
        } else {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier +
                ": Wrong call order: fetchAllIds() was not called or delivered an invalid result");
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }
    }

    @Override
    protected SyncData<DeleteResultObject> deleteObjectOnServer(String objectId, ObjectNode json) {
        // Never sends anything to the server. It logs and returns CONTINUE_WITH_OBJECT_ERROR, as
        // do the create and update callbacks below.
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": "
            + "deleteObjectOnServer(id=" + objectId + ") must not be called for BuddyBeaconRepository");
        return SyncData.create(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @Override
    protected SyncData<ResultObject> createObjectOnServer(ObjectNode json, String localId) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": "
            + "createObjectOnServer() must not be called for BuddyBeaconRepository. Node: " + json.toString());
        return SyncData.create(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @Override
    protected SyncData<ResultObject> updateObjectOnServer(String objectId, ObjectNode json, List<SyncPatch> syncPatches, String backendChange) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": "
            + "updateObjectOnServer(id = " + objectId + ") must not be called for BuddyBeaconRepository.");
        return SyncData.create(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @Override
    protected SyncError handleQueue(SyncEngineQueueStore.Tag tag, String key, List<ObjectNode> nodes) {
        // Share links are deduplicated in queue order with a LinkedHashSet and followed one
        // request at a time. The loop stops on any error other than the two QUEUE_FAILED_CONTINUE
        // kinds. Only the last error is returned: if link a fails with CLEAR_KEY and link b then
        // succeeds, the result is null.
        if (QUEUE_KEY_SHARE_LINKS.equals(key)) {
            /* Syncing queued followings */
            Set<String> shareLinks = new LinkedHashSet<>();
            for (ObjectNode node : nodes) {
                String shareLink = node.path(KEY_SHARE_LINK).asText(null);
                if (shareLink != null && shareLink.isEmpty() == false) {
                    shareLinks.add(shareLink);
                }
            }
            SyncError error = null;
            for (String shareLink : shareLinks) {
                CommunityResult<Boolean> result = getOA().buddyBeacon()
                    .followUsingShareLink(shareLink)
                    .sync();

                error = mapResultToSyncError(result);
                if (error != null && error != SyncError.QUEUE_FAILED_CONTINUE_SYNC && error != SyncError.QUEUE_FAILED_CONTINUE_SYNC_CLEAR_KEY) {
                    break;
                }
            }
            return error;
        } else if (QUEUE_KEY_UNFOLLOW_USER_IDS.equals(key)) {
            /* Syncing queued unfollows */
            Set<String> userIds = new LinkedHashSet<>();
            for (ObjectNode node : nodes) {
                String userId = node.path(KEY_USER_ID).asText(null);
                if (userId != null && userId.isEmpty() == false) {
                    userIds.add(userId);
                }
            }
            if (userIds.isEmpty() == false) {
                CommunityResult<Boolean> result = getOA().buddyBeacon()
                    .unfollow(new ArrayList<>(userIds))
                    .sync();

                return mapResultToSyncError(result);
            }
        }

        // Unknown keys and an unfollow queue with no usable ids fall through to null without a
        // request.
        return null;
    }

    /**
     * Maps a result to an error. A null result becomes NETWORK_ERROR and NOT_LOGGED_IN is passed
     * through. Any other error, missing data or false becomes
     * QUEUE_FAILED_CONTINUE_SYNC_CLEAR_KEY, and only a true result yields null.
     */
    private SyncError mapResultToSyncError(CommunityResult<Boolean> result) {
        if (result == null) {
            return SyncError.NETWORK_ERROR;
        }

        if (result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            return SyncError.NOT_LOGGED_IN;
        }

        if (result.getError() != null || result.getData() == null || result.getData() == false) {
            return SyncError.QUEUE_FAILED_CONTINUE_SYNC_CLEAR_KEY;
        }

        return null;
    }

    @Override
    protected List<FilterSuggestion> generateSuggestions(IdListResponse response, RepositoryQuery query) {
        // Suggestions come from the category generator, using the sync engine and the id response.
        return FilterSuggestionGenerator.generateCategorySuggestions(getSyncEngine(), response, query);
    }

    @Override
    protected boolean allowEmptyIdListFromServer() {
        // Following nobody is a valid state, so an empty id list from the server is accepted
        // rather than treated as an error.
        return true;
    }

    @Override
    protected boolean supportsImages() {
        // Beacons carry no images, so image handling is turned off for this repository.
        return false;
    }
}
