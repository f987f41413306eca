package com.zendelix.sdk.api.sync;

import android.content.Context;
import android.os.Bundle;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.resources.AppResourceIds;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.api.BaseAnswer;
import com.zendelix.sdk.api.ChainedRequest;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.BasketsRepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.objects.SyncDatabaseObject;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Repository class for the baskets (see {@link BasketsRepository#loadBaskets(BasketsRepositoryQuery)} and {@link BasketsRepository#loadBasketSnippets(BasketsRepositoryQuery)})
 */
public class BasketsRepository extends Repository<Basket> {

    private static final String ARG_BASKET_ID = "basket_id";

    /**
     * The title of a new basket.
     */
    public static final String ARG_TITLE = "title";

    /**
     * The category id of a new basket.
     */
    public static final String DEFAULT_CATEGORY_ID = "4600";

    /**
     * The maximum number of recently viewed items
     */
    public static final int MAXIMUM_COUNT_RECENTLY_VIEWED_ITEMS = 30;

    /**
     * A new Random and a new list are built on every call. Each background colour is picked
     * uniformly from the 18 entries.
     */
    private static String randomBasketColor() {
        Random rand = new Random();
        List<String> colorList = new ArrayList<>();
        colorList.add("#E6D4D6");
        colorList.add("#E6D4DE");
        colorList.add("#E6D4E3");
        colorList.add("#E0D4E6");
        colorList.add("#DBD4E6");
        colorList.add("#D6D4E6");
        colorList.add("#D4D6E6");
        colorList.add("#D1DEE6");
        colorList.add("#D4E3E6");
        colorList.add("#D4E6E0");
        colorList.add("#D4E6D9");
        colorList.add("#D4E6D6");
        colorList.add("#D6E6D4");
        colorList.add("#DEE6D4");
        colorList.add("#E3E6D4");
        colorList.add("#E6E0D4");
        colorList.add("#E6DBD1");
        colorList.add("#E6D6D4");

        return colorList.get(rand.nextInt(colorList.size()));
    }

    /**
     * Maps basket ids to the set of item ids contained in the basket
     */
    private Map<String, Set<String>> mCachedBasketItemIds;

    /**
     * The constructor.
     *
     * @param oa The OAX
     */
    public BasketsRepository(OAX oa, Logger logger) {
        super(oa, Type.BASKETS, logger);

        // The system baskets are recreated on every construction. createBlocking returns null for
        // those whose creation fails, and only created ones are marked as synced.
        recreateDefaultBaskets();
    }

    @Override
    protected synchronized void refreshCachedIds() {
        super.refreshCachedIds();

        final RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());

        // Create a new map for the baskets in the database
        Map<String, Set<String>> databaseCachedBasketIds = new HashMap<>();

        // The whole cache map is rebuilt and swapped in with a single assignment at the end, so
        // readers in getContainingBaskets see either the old map or the new one, never a
        // half-filled map.
        for (SyncDatabaseObject object : getSyncEngine().loadSnippetsJsonsByLocalIds(null, false)) {
            ObjectNode json = object.getJson();
            if (json == null) {
                continue;
            }

            // Snippets whose json is missing or fails conversion are skipped, so such baskets
            // never appear in the cache.
            BasketSnippet basketSnippet = ObjectMappers.getSharedValidatingMapper()
                    .convertValue(json, BasketSnippet.class);
            if (basketSnippet == null) {
                continue;
            }

            Set<String> items = CollectionUtils.asIdSet(basketSnippet.getItems());

            // Let's do the local/backend mapping...
            Map<String, String> localMap = repositoryManager.mapLocalIdsToBackendIds(items);
            // Unmapped local ids come back with null values. Removing them keeps nulls out of the
            // item set, so each basket's set holds its local ids, the known backend ids and the
            // local ids behind those backend ids. That lets containment checks match any form of
            // an item's id.
            localMap.values().removeAll(Collections.singleton(null));

            items.addAll(localMap.values());

            Map<String, Set<String>> backendMap = repositoryManager.mapBackendIdsToLocalIds(items);
            backendMap.values().removeAll(Collections.singleton(null));

            for (Set<String> backendValue : backendMap.values()) {
                items.addAll(backendValue);
            }

            databaseCachedBasketIds.put(basketSnippet.getId(), items);
        }

        // Set the local cache
        mCachedBasketItemIds = databaseCachedBasketIds;
    }

    @Override
    protected void lazyInit() {
        super.lazyInit();
    }

    @Override
    protected Class<Basket> getObjectClass() {
        return Basket.class;
    }

    @Override
    public Basket newItem(Bundle arguments) {
        // A null bundle gives a basket with no title and a generated id.
        String title = arguments != null ? arguments.getString(ARG_TITLE, null) : null;
        // With a BasketId, the item gets that system basket's raw value as id and its derived
        // local id. Without one, a freshly generated id serves as both id and localId.
        BasketId basketId = arguments != null ? (BasketId) arguments.getSerializable(ARG_BASKET_ID) : null;

        Basket.Builder builder = Basket.builder()
                .title(title)
                .backgroundColor(randomBasketColor())
                .category(Category.builder().id(DEFAULT_CATEGORY_ID).title("")
                        .ooiType(OoiType.BASKET)
                        .build());

        if (basketId != null) {
            getSyncLogger().d(getClass().getSimpleName(), "Setting id and localId of basket to " + basketId);
            builder.id(basketId.mRawValue).set("localId", basketId.getLocalId());
        } else {
            String localId = getSyncEngine().generateId();
            builder.id(localId).set("localId", localId);
        }

        return builder.build();
    }

    @Override
    protected Basket createBlocking(Basket item) {
        // Unsyncable items are rejected with null before any timestamps are set.
        if (!SyncUtils.isSyncable(item)) {
            return null;
        }

        // Adjust the meta data
        Meta.Builder metaBuilder = item.getMeta() != null ? item.getMeta().newBuilder() : Meta.builder();
        Timestamp.Builder timestampBuilder = item.getMeta() != null && item.getMeta().getTimestamp() != null ? item.getMeta().getTimestamp().newBuilder() : Timestamp.builder();
        String timestamp = TimestampUtils.iso8601Timestamp();

        Basket basket = item.newBuilder()
                .meta(metaBuilder.timestamp(timestampBuilder
                                                    .createdAt(timestamp)
                                                    .lastModifiedAt(timestamp)
                                                    .build())
                              .build())
                .build();

        // Might be a system basket
        BasketId basketId = BasketId.asBasketId(basket.getId());

        // System baskets are stored with the zero timestamp, all others with the creation timestamp
        ObjectNode resultNode = getSyncEngine().create(null,
                                                       getDbJson().asJson(basket),
                                                       getDbJson().asSnippetJson(basket),
                                                       basketId != null
                                                               ? TimestampUtils.iso8601Timestamp(0L)
                                                               : timestamp);

        Basket result = resultNode != null
                ? getDbJson().fromJson(resultNode, Basket.class)
                : null;

        // Broadcasts and the cache refresh are skipped for system baskets, which
        // recreateDefaultBaskets creates during construction and reset.
        if (result != null && basketId == null) {
            sendCreateBroadcast(SyncUtils.getLocalId(result), SyncUtils.getBackendId(result));

            refreshCachedIds();
        }

        return result;
    }

    @Override
    protected Basket updateBlocking(Basket item) {
        if (!SyncUtils.isSyncable(item)) {
            return null;
        }

        // Adjust the meta data
        Meta.Builder metaBuilder = item.getMeta() != null ? item.getMeta().newBuilder() : Meta.builder();
        Timestamp.Builder timestampBuilder = item.getMeta() != null && item.getMeta().getTimestamp() != null ? item.getMeta().getTimestamp().newBuilder() : Timestamp.builder();
        String timestamp = TimestampUtils.iso8601Timestamp();

        Basket basket = item.newBuilder()
                .meta(metaBuilder.timestamp(timestampBuilder
                                                    .lastModifiedAt(timestamp)
                                                    .build())
                              .build())
                .build();

        ObjectNode resultNode = getSyncEngine()
                .update(SyncUtils.getLocalId(basket),
                        getDbJson().asJson(basket),
                        getDbJson().asSnippetJson(basket));

        // Mark recentlyViewed as synced so that they will never be uploaded
        if (SyncUtils.getLocalId(basket).equals(BasketId.RECENTLY_VIEWED.getLocalId())) {
            getSyncEngine().updateSyncObjectState(SyncUtils.getLocalId(basket),
                                                  SyncObject.State.SYNCED);
        }

        Basket result = resultNode != null
                ? getDbJson().fromJson(resultNode, Basket.class)
                : null;

        if (result != null) {
            sendUpdateBroadcast(SyncUtils.getLocalId(result), SyncUtils.getBackendId(result));

            refreshCachedIds();
        }

        return result;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public BaseRequest<Basket> tryUpdate(Basket item) {
        // If a local id is already present, the item is updated directly. Otherwise the local id
        // is looked up from the backend id first, and the update is chained onto that lookup.
        if (SyncUtils.getLocalId(item) != null) {
            return update(item);
        }

        // Check if we have a backend item that is being edited: search for the local id
        BaseRequest<String> localIdRequest = getOA().util().block(() -> getSyncEngine().mapBackendIdToLocalId(item.getId()));

        return new ChainedRequest<String, Basket>(localIdRequest) {
            @Override
            public BaseRequest<Basket> with(String localId) {
                return BasketsRepository.this.update(item.newBuilder().set("localId", localId).build());
            }
        };
    }

    @Override
    protected void reset() {
        super.reset();

        // The system baskets are recreated after the wipe and then announced one by one, so that
        // listeners reload them.
        recreateDefaultBaskets();

        sendUpdateBroadcast(BasketId.DEFAULT.getLocalId());
        sendUpdateBroadcast(BasketId.PLANNED.getLocalId());
        sendUpdateBroadcast(BasketId.DONE.getLocalId());
        sendUpdateBroadcast(BasketId.MY_MAP.getLocalId());
        sendUpdateBroadcast(BasketId.RECENTLY_VIEWED.getLocalId());
    }

    @Override
    protected void safeReset() {
        super.safeReset();

        recreateDefaultBaskets();

        sendUpdateBroadcast(BasketId.DEFAULT.getLocalId());
        sendUpdateBroadcast(BasketId.PLANNED.getLocalId());
        sendUpdateBroadcast(BasketId.DONE.getLocalId());
        sendUpdateBroadcast(BasketId.MY_MAP.getLocalId());
        sendUpdateBroadcast(BasketId.RECENTLY_VIEWED.getLocalId());
    }

    private void recreateDefaultBaskets() {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_TITLE, getOA().getContext().getString(AppResourceIds.string.BASKET_DEFAULT));
        bundle.putSerializable(ARG_BASKET_ID, BasketId.DEFAULT);

        // Marking the basket SYNCED right after creation keeps the sync engine from uploading this
        // local system basket as a new object.
        if (createBlocking(newItem(bundle)) != null) {
            // Make sure the default baskets don't get synced
            getSyncEngine().updateSyncObjectState(BasketId.DEFAULT.getLocalId(),
                                                  SyncObject.State.SYNCED);
        }

        bundle.putString(ARG_TITLE, getOA().getContext().getString(AppResourceIds.string.BASKET_PLANNED));
        bundle.putSerializable(ARG_BASKET_ID, BasketId.PLANNED);

        if (createBlocking(newItem(bundle)) != null) {
            // Make sure the default baskets don't get synced
            getSyncEngine().updateSyncObjectState(BasketId.PLANNED.getLocalId(),
                                                  SyncObject.State.SYNCED);
        }

        bundle.putString(ARG_TITLE, getOA().getContext().getString(AppResourceIds.string.BASKET_DONE));
        bundle.putSerializable(ARG_BASKET_ID, BasketId.DONE);

        if (createBlocking(newItem(bundle)) != null) {
            // Make sure the default baskets don't get synced
            getSyncEngine().updateSyncObjectState(BasketId.DONE.getLocalId(),
                                                  SyncObject.State.SYNCED);
        }

        bundle.putString(ARG_TITLE, getOA().getContext().getString(AppResourceIds.string.BASKET_MY_MAP));
        bundle.putSerializable(ARG_BASKET_ID, BasketId.MY_MAP);

        if (createBlocking(newItem(bundle)) != null) {
            // Make sure the default baskets don't get synced
            getSyncEngine().updateSyncObjectState(BasketId.MY_MAP.getLocalId(),
                                                  SyncObject.State.SYNCED);
        }

        bundle.putString(ARG_TITLE, getOA().getContext().getString(AppResourceIds.string.BASKET_RECENTLY_VIEWED));
        bundle.putSerializable(ARG_BASKET_ID, BasketId.RECENTLY_VIEWED);

        if (createBlocking(newItem(bundle)) != null) {
            // Make sure the default baskets don't get synced
            getSyncEngine().updateSyncObjectState(BasketId.RECENTLY_VIEWED.getLocalId(),
                                                  SyncObject.State.SYNCED);
        }
    }

    /**
     * Delivers as many basket snippets from local cache as defined in the query {@code query}.count. This method
     * runs on a background thread.
     *
     * @param query query containing count and filter variables
     *
     * @return The basket request
     */
    public PageableRequest<BasketSnippet> loadBasketSnippets(BasketsRepositoryQuery query) {
        return loadBasketSnippets(query, null);
    }

    /**
     * Delivers as many baskets from local cache as defined in the query {@code query}.count. This method
     * runs on a background thread.
     *
     * @param query query containing count and filter variables
     *
     * @return The basket request
     */
    public PageableRequest<Basket> loadBaskets(BasketsRepositoryQuery query) {
        return loadBaskets(query, null);
    }

    /**
     * Delivers as many basket snippets from local cache as defined in the query {@code query}.count. This method
     * runs on a background thread.
     *
     * @param query   query containing count and filter variables
     * @param options A {@link CachingOptions}
     *
     * @return The basket request
     */
    public PageableRequest<BasketSnippet> loadBasketSnippets(BasketsRepositoryQuery query, CachingOptions options) {
        return RequestFactory.createChainedPagerRequest(
                query.mCount,
                ids -> getOA().contents().loadBasketSnippets(ids, options),
                (startIndex, count) -> loadIds(query.newBlockQuery(startIndex, count), options));
    }

    /**
     * Delivers as many baskets from local cache as defined in the query {@code query}.count. This method
     * runs on a background thread.
     *
     * @param query   query containing count and filter variables
     * @param options A {@link CachingOptions}
     *
     * @return The basket request
     */
    public PageableRequest<Basket> loadBaskets(BasketsRepositoryQuery query, CachingOptions options) {
        return RequestFactory.createChainedPagerRequest(
                query.mCount,
                ids -> getOA().contents().loadBaskets(ids, options),
                (startIndex, count) -> loadIds(query.newBlockQuery(startIndex, count), options));
    }

    /**
     * Gets a list of the basket ids containing the requested {@code id}
     *
     * @param objectId The id of an object {@link IdObject#getId()}
     *
     * @return List of basket ids
     */
    public Set<String> getContainingBaskets(String objectId) {
        Set<String> baskets = new HashSet<>();

        // The field is copied to a local first, because refreshCachedIds may replace it
        // concurrently. A null map, before the first refresh, yields an empty set.
        Map<String, Set<String>> cachedBasketItemIds = mCachedBasketItemIds;
        if (cachedBasketItemIds != null) {
            for (Map.Entry<String, Set<String>> entry : cachedBasketItemIds.entrySet()) {
                if (entry.getValue() != null && entry.getValue().contains(objectId)) {
                    baskets.add(entry.getKey());
                }
            }
        }

        return baskets;
    }

    /**
     * Checks if an object with the given {@code objectId} is in the basket with the {@code basketId}.
     *
     * @param basketId The basket id {@link IdObject#getId()}
     * @param objectId The object id {@link IdObject#getId()}
     *
     * @return {@code true} if the basket contains the object, {@code false} otherwise
     */
    public boolean isContainedIn(String basketId, String objectId) {
        return getContainingBaskets(objectId).contains(basketId);
    }

    /**
     * Checks if an object with the given {@code objectId} is in any basket except the baskets given
     * in {@code exceptionBasketIds}.
     *
     * @param objectId           The object id {@link IdObject#getId()}
     * @param exceptionBasketIds An array of basket it to skip, e.g. if you want to check
     *                           if this objects is in any other basket but the basket with id "XYZ".
     *
     * @return {@code true} if the basket contains the object, {@code false} otherwise
     */
    public boolean isContainedInAny(String objectId, String... exceptionBasketIds) {
        Set<String> containingBaskets = getContainingBaskets(objectId);
        if (exceptionBasketIds != null && exceptionBasketIds.length > 0) {
            // The returned set is a fresh HashSet, so removing the exceptions does not touch the
            // cache.
            containingBaskets.removeAll(Arrays.asList(exceptionBasketIds));
        }

        return !containingBaskets.isEmpty();
    }

    /**
     * A helper method that loads the basket with the {@code basketId} then calls {@link Utils#updateItems(Context, Basket, Utils.BasketOp, String...)}
     * and will try to update the {@link Basket} in the repository with the updated items.
     *
     * @param basketId  The basket id {@link Basket#getId()}
     * @param op        A {@link Utils.BasketOp}
     * @param objectIds The list of object ids to affect
     *
     * @return The request
     */
    @SuppressWarnings("ConstantConditions")
    public BaseRequest<Basket> updateItems(String basketId, Utils.BasketOp op, String... objectIds) {
        return new ChainedRequest<Basket, Basket>(getOA().contents().loadBasket(basketId)) {
            @Override
            public BaseRequest<Basket> with(Basket basket) {
                Basket newBasket = Utils.updateItems(BasketsRepository.this.getOA().getContext(),
                                                     basket,
                                                     op,
                                                     objectIds);

                return BasketsRepository.this.tryUpdate(newBasket);
            }
        };
    }

    @Override
    protected void syncDidFinish(int operations, SyncTrigger syncTrigger, SyncError error) {
        // A sync might also delete/edit/create basket items so we should inform the listeners
        // to update also
        if (error == null) {
            // The "*" wildcard notifies all listeners, because a successful sync may have changed
            // any basket's items. No broadcast is sent on error.
            sendUpdateBroadcast("*");
        }

        super.syncDidFinish(operations, syncTrigger, error);
    }

    @Override
    protected SyncData<List<ResultIdObject>> fetchAllIds() {
        @SuppressWarnings("ConstantConditions")
        CommunityResult<IdListAnswer> result = getOA()
                .communityX()
                .synchronization()
                .loadBasketIds()
                .sync();

        if (result == null || result.getData() == null) {
            if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
                getSyncLogger().e(getClass().getSimpleName(),
                                       getType().mIdentifier + ": fetchAllIds(): error NOT_LOGGED_IN");

                // We always require the user to be logged in...
                return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
            }

            getSyncLogger().e(getClass().getSimpleName(),
                                   getType().mIdentifier + ": fetchAllIds(): error NETWORK_ERROR");

            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }

        final IdListAnswer answer = result.getData();

        List<ResultIdObject> resultIds = new ArrayList<>();
        for (IdObject idObject : answer.getContents()) {
            String lastModifiedAt = SyncUtils.getLastModifiedAt(idObject);
            // The fixed placeholder stands in for a missing modification time, so a ResultIdObject
            // is never built with a null timestamp.
            if (lastModifiedAt == null) {
                lastModifiedAt = "missing_timestamp";
            }
            resultIds.add(new ResultIdObject(idObject.getId(), lastModifiedAt));

            String name = SyncUtils.getName(idObject);
            // A name field marks a system basket. Its local record, keyed by that name, is
            // re-keyed to the backend id so that later syncs match it.
            if (name != null) {
                // In case we have the name field, the id is a System-Basket id and we need to relabel the id
                getSyncLogger().d(getClass().getSimpleName(),
                        getType().mIdentifier + ": Relabelling basketId from " + name + " to " + idObject.getId());

                getSyncEngine().updateSyncObjectId(name, idObject.getId());
            }
        }

        getSyncLogger().d(getClass().getSimpleName(),
            getType().mIdentifier + ": fetchAllIds(): loaded " + resultIds.size() + " ids (ids = "
            + convertIdList(resultIds) + ")");

        return new SyncData<>(resultIds, null);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> ids) {
        // Load from the backend
        CommunityResult<List<Basket>> result = getOA()
                .communityX()
                .synchronization()
                .loadBaskets(ids)
                .sync();

        if (result == null || result.getData() == null) {
            if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
                getSyncLogger().e(getClass().getSimpleName(),
                                       getType().mIdentifier + ": fetchObjectsFromServer(): error NOT_LOGGED_IN (ids: " + Arrays.toString(ids
                                               .toArray()) + ")");

                // We always require the user to be logged in...
                return new SyncData<List<ResultObject>>(null, SyncError.NOT_LOGGED_IN);
            }

            getSyncLogger().e(getClass().getSimpleName(),
                                   getType().mIdentifier + ": fetchObjectsFromServer(): error NETWORK_ERROR (ids: " + Arrays.toString(ids.toArray())
                                           + ")");

            return new SyncData<List<ResultObject>>(null, SyncError.NETWORK_ERROR);
        }

        List<ResultObject> resultObjects = new ArrayList<>();
        for (Basket basket : result.getData()) {
            resultObjects.add(new ResultObject(basket.getId(),
                                               getDbJson().asJson(basket),
                                               getDbJson().asSnippetJson(basket),
                                               SyncUtils.getMetaLastModifiedAt(basket)));
        }

        getSyncLogger().d(getClass().getSimpleName(),
            getType().mIdentifier + ": fetchObjectsFromServer(): loaded "
            + resultObjects.size() + " ids (ids = " + Arrays.toString(ids.toArray()) + ")");

        return new SyncData<>(resultObjects, null);
    }

    @Override
    protected SyncData<DeleteResultObject> deleteObjectOnServer(String id, ObjectNode node) {
        // If we have a system basket, don't try deleting it (should not even get here)
        if (BasketId.asBasketId(id) != null) {
            getSyncLogger().e(getClass().getSimpleName(),
                                   "deleteObjectOnServer(): fatal, trying to delete system basket " + id);

            return new SyncData<DeleteResultObject>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        @SuppressWarnings("ConstantConditions")
        CommunityResult<Boolean> deleteResult = getOA()
                .communityX()
                .synchronization()
                .deleteBasket(id)
                .sync();

        if (deleteResult == null || deleteResult.getData() == null || !deleteResult.getData()) {
            if (deleteResult != null && deleteResult.getError() != null && deleteResult.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
                getSyncLogger().e(getClass().getSimpleName(),
                                       getType().mIdentifier + ": deleteObjectOnServer(id=" + id + "): error NOT_LOGGED_IN");

                // We always require the user to be logged in...
                return new SyncData<DeleteResultObject>(null, SyncError.NOT_LOGGED_IN);
            }

            getSyncLogger().e(getClass().getSimpleName(),
                                   getType().mIdentifier + ": deleteObjectOnServer(id=" + id + "): error NETWORK_ERROR");

            return new SyncData<DeleteResultObject>(null, SyncError.NETWORK_ERROR);
        }

        getSyncLogger().d(getClass().getSimpleName(),
            getType().mIdentifier + ": deleteObjectOnServer(id=" + id + "): successfully deleted");

        return new SyncData<>(new DeleteResultObject(id, null), null);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected SyncData<ResultObject> createObjectOnServer(ObjectNode node, String localId) {
        Basket basket = getDbJson().fromJson(node, Basket.class);
        if (!SyncUtils.isSyncable(basket)) {
            if (basket == null) {
                getSyncLogger().e(getClass().getSimpleName(),
                                       getType().mIdentifier + ": createObjectOnServer(): basket is null: " + node.toString());
            } else {
                getSyncLogger().e(getClass().getSimpleName(),
                                       getType().mIdentifier + ": createObjectOnServer(id=" + SyncUtils.getLocalId(basket) + "): basket is not syncable: " + node
                                               .toString());
            }

            return new SyncData<ResultObject>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // Check if it's a system basket (see BasketId.getLocalId)
        BasketId systemBasketId = BasketId.asBasketId(SyncUtils.getLocalId(basket));
        if (systemBasketId != null) {
            // Empty system baskets stay local until they contain items, and recently viewed is
            // never uploaded at all.
            if (basket.getItems().isEmpty()) {
                // Empty system baskets are not uploaded
                getSyncLogger().e(getClass().getSimpleName(),
                                       getType().mIdentifier + ": createObjectOnServer(): skipping empty System-Basket (id=" + systemBasketId + " )");

                return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
            } else if (systemBasketId == BasketId.RECENTLY_VIEWED) {
                // We also never upload the local-only "Recently viewed" basket.
                getSyncLogger().e(getClass().getSimpleName(),
                                       getType().mIdentifier + ": createObjectOnServer(): skipping recentlyViewed-Basket (id=" + systemBasketId + " )");

                return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
            }
        }

        // Handle the images
        final Repository.ImageUploadHelper imageHelper = Repository.ImageUploadHelper.createBlocking(getOA().getContext(), basket);

        // Map all local ids with assigned backend ids to the backend ids, leave all others local ids as IDs we
        // have to send
        final ArrayList<String> uniqueItemIds = new ArrayList<>(new LinkedHashSet<>(CollectionUtils.asIdList(basket.getItems())));
        final List<String> remappedItemIds = RepositoryManager.instance(getOA().getContext()).mapLocalIdsToBackendIdsOrFail(uniqueItemIds);
        if (remappedItemIds == null) {
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // The meta data carries the local ID as external info
        final Meta.Builder metaBuilder = (basket.getMeta() != null ? basket.getMeta().newBuilder() : Meta.builder());
        // The local id travels in externalInfo so that the server copy can be associated with the
        // local record.
        final Meta meta = metaBuilder
                .externalInfo(IdObject.builder()
                                      .id(SyncUtils.getLocalId(basket))
                                      .build()
                )
                .build();

        // Build the upload basket
        Basket.Builder uploadBasketBuilder = basket.newBuilder()
                .id(null)
                .set("localId", null)
                .images(imageHelper.getUploadImages())
                .primaryImage(imageHelper.getUploadPrimaryImage())
                .meta(meta);
        // A system basket is uploaded with its raw value as the title in place of the localized
        // one, and its id and localId are cleared so that the server assigns a new id.
        if (systemBasketId != null) {
            // System baskets are uploaded with their raw value as title
            uploadBasketBuilder.title(systemBasketId.mRawValue);
        }
        final Basket uploadBasket = uploadBasketBuilder.build();

        final ObjectNode uploadJson = SyncUtils.asUploadJson(uploadBasket);
        CommunityResult<SyncAnswer<Basket>> createResult = getOA().communityX()
                .synchronization()
                .createBasket(uploadJson)
                .sync();

        // Errors are sorted as follows: a session error is either NOT_LOGGED_IN or UNKNOWN_ERROR,
        // API errors in the answer become CREATE_OR_UPDATE_ON_SERVER_FAILED, and anything else
        // becomes NETWORK_ERROR.
        if (createResult == null || createResult.getData() == null || createResult.getData().getObject() == null) {
            if (createResult != null && createResult.getError() != null) {
                final SyncError errorType;
                if (createResult.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
                    errorType = SyncError.NOT_LOGGED_IN;
                } else {
                    errorType = SyncError.UNKNOWN_ERROR;
                }

                getSyncLogger().e(getClass().getSimpleName(),
                                       getType().mIdentifier + ": createObjectOnServer(): session error: " + errorType.name() + "(Basket-ID " + systemBasketId
                                               + ")");

                return new SyncData<>(null, errorType);
            } else if (createResult != null && createResult.getData() != null && createResult.getData().getErrors() != null) {
                getSyncLogger().e(getClass().getSimpleName(),
                                       getType().mIdentifier + ": createObjectOnServer(): api error (Basket-ID " + systemBasketId + "): " + Arrays.toString(
                                               createResult.getData().getErrors().toArray(new BaseAnswer.Error[0])));

                return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
            } else {
                getSyncLogger().e(getClass().getSimpleName(),
                                       getType().mIdentifier + ": createObjectOnServer(): network error: NETWORK_ERROR (Basket-ID "
                                               + systemBasketId + ")");

                return new SyncData<>(null, SyncError.NETWORK_ERROR);
            }
        }

        Basket createdBasket = createResult.getData().getObject();
        // The stored result keeps the remapped item ids instead of what the server echoed back,
        // and rebuilds the images from the upload helper.
        Basket syncedBasket = createdBasket.newBuilder()
                .images(imageHelper.createResultImages(createdBasket))
                .items(CollectionUtils.asIdObjectList(remappedItemIds))
                .primaryImage(imageHelper.createResultPrimaryImage(createdBasket))
                .build();
        getSyncLogger().d(getClass().getSimpleName(),
                               getType().mIdentifier + ": createObjectOnServer(id=" + syncedBasket.getId() + "): successfully created");

        return new SyncData<>(new ResultObject(syncedBasket.getId(),
                                               getDbJson().asJson(syncedBasket),
                                               getDbJson().asSnippetJson(syncedBasket),
                                               SyncUtils.getMetaLastModifiedAt(syncedBasket)),
                              null
        );
    }

    @Override
    protected SyncData<ResultObject> updateObjectOnServer(String localId, ObjectNode node, List<SyncPatch> patches, String backendId) {
        Basket basket = getDbJson().fromJson(node, Basket.class);
        if (!SyncUtils.isSyncable(basket)) {
            getSyncLogger().e(getClass().getSimpleName(),
                                   getType().mIdentifier + ": updateObjectOnServer(id=" + localId + "): basket is not valid. Basket is not syncable: " + node
                                           .toString());

            // Cancel the update by marking this as error object
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // Handle the images
        final Repository.ImageUploadHelper imageHelper = Repository.ImageUploadHelper.createBlocking(getOA().getContext(), basket);

        // Map all local ids with assigned backend ids to the backend ids, leave all others local ids as IDs we
        // have to send
        final ArrayList<String> uniqueItemIds = new ArrayList<>(new LinkedHashSet<>(CollectionUtils.asIdList(basket.getItems())));
        final List<String> remappedItemIds = RepositoryManager.instance(getOA().getContext()).mapLocalIdsToBackendIdsOrFail(uniqueItemIds);
        if (remappedItemIds == null) {
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // The meta data must not include the localId anymore
        final Meta.Builder metaBuilder = (basket.getMeta() != null ? basket.getMeta().newBuilder() : Meta.builder());
        // Clearing externalInfo removes the local id that createObjectOnServer placed there.
        final Meta meta = metaBuilder
                .externalInfo(null)
                .build();

        // Build the upload basket
        final Basket uploadBasket = basket.newBuilder()
                .images(imageHelper.getUploadImages())
                .set("localId", null)
                .meta(meta)
                .primaryImage(imageHelper.getUploadPrimaryImage())
                .build();
        final ObjectNode uploadJson = SyncUtils.asUploadJson(uploadBasket);

        @SuppressWarnings("ConstantConditions")
        CommunityResult<SyncAnswer<Basket>> updateResult = getOA().communityX()
                .synchronization()
                .updateBasket(localId, uploadJson)
                .sync();

        if (updateResult == null || updateResult.getData() == null || updateResult.getData().getObject() == null) {
            if (updateResult != null && updateResult.getError() != null) {
                final SyncError errorType;
                if (updateResult.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
                    errorType = SyncError.NOT_LOGGED_IN;
                } else {
                    errorType = SyncError.UNKNOWN_ERROR;
                }

                getSyncLogger().e(getClass().getSimpleName(),
                                       getType().mIdentifier + ": updateObjectOnServer(id=" + localId + "): session error: " + errorType.name());

                return new SyncData<>(null, errorType);
            } else if (updateResult != null && updateResult.getData() != null && updateResult.getData().getErrors() != null) {
                getSyncLogger().e(getClass().getSimpleName(),
                                       getType().mIdentifier + ":updateObjectOnServer(id=" + localId + "): api error: " + Arrays.toString(
                                               updateResult.getData().getErrors().toArray(new BaseAnswer.Error[0])));

                return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
            } else {
                getSyncLogger().e(getClass().getSimpleName(),
                                       getType().mIdentifier + ": updateObjectOnServer(id=" + localId + "): network error: " + SyncError.NETWORK_ERROR.name());

                return new SyncData<>(null, SyncError.NETWORK_ERROR);
            }
        }

        getSyncLogger().d(getClass().getSimpleName(),
            getType().mIdentifier + ": updateObjectOnServer(id=" + localId + "): successfully updated");

        Basket updatedBasket = updateResult.getData().getObject();
        // As in creation, the items are replaced by the remapped id list before the result is
        // stored locally.
        Basket syncedBasket = updatedBasket.newBuilder()
                .images(imageHelper.createResultImages(updatedBasket))
                .items(CollectionUtils.asIdObjectList(remappedItemIds))
                .primaryImage(imageHelper.createResultPrimaryImage(updatedBasket))
                .build();

        return new SyncData<>(new ResultObject(syncedBasket.getId(),
                                               getDbJson().asJson(syncedBasket),
                                               getDbJson().asSnippetJson(syncedBasket),
                                               SyncUtils.getMetaLastModifiedAt(syncedBasket)),
                              null
        );
    }

    @Override
    protected SyncError handleQueue(SyncEngineQueueStore.Tag tag, String localId, List<ObjectNode> values) {
        // NOOP
        return null;
    }

    /**
     * Baskets of the repository
     */
    public enum BasketId {

        /**
         * The default basket
         */
        DEFAULT("default"),

        /**
         * The planned basket
         */
        PLANNED("planned"),

        /**
         * The done basket
         */
        DONE("done"),

        /**
         * The my map basket
         */
        MY_MAP("mymap"),

        /**
         * The recently viewed basket
         */
        RECENTLY_VIEWED("recently_viewed");

        public final String mRawValue;

        BasketId(String raw) {
            mRawValue = raw;
        }

        /**
         * Returns the local id of this system basket
         */
        public String getLocalId() {
            // Local ids of system baskets are derived from the raw value, so they are the same on
            // every run and across resets.
            return SyncEngine.generateId(Type.BASKETS, mRawValue);
        }

        /**
         * Returns the system basket whose local id is the given one, null otherwise
         */
        public static BasketId asBasketId(String localId) {
            // This is a linear scan over the five values. A null or unknown id yields null.
            for (BasketId basketId : BasketId.values()) {
                if (basketId.getLocalId().equals(localId)) {
                    return basketId;
                }
            }
            return null;
        }

        /**
         * Returns a list of all currently existing local ids for system-generated baskets
         */
        public static List<String> allLocalIds() {
            List<String> localIds = new ArrayList<>();
            for (BasketId basketId : BasketId.values()) {
                localIds.add(basketId.getLocalId());
            }
            return localIds;
        }
    }

    /**
     * Some basket focused helper methods
     */
    public static class Utils {

        /**
         * Adds, removes, toggles or overwrites the basket's list of objects with the given
         * {@code objectIds}.
         */
        public static Basket updateItems(Context context, Basket basket, BasketOp operation, String... objectIds) {
            // A null id array leaves the basket untouched and returns the same instance.
            if (objectIds == null) {
                return basket;
            }

            final Basket.Builder basketBuilder = basket.newBuilder();

            // Existing items are normalised to backend ids where one is known, and the
            // LinkedHashSet drops duplicates while keeping order. For example, local "L1" mapped
            // to backend "B1" next to an existing "B1" collapses to one "B1" entry.
            final Map<String, String> basketLocalToBackendIdMap = RepositoryManager.instance(context)
                    .mapLocalIdsToBackendIds(CollectionUtils.asIdList(basketBuilder.getItems()));
            final Set<String> backendIds = new LinkedHashSet<>();
            for (Map.Entry<String, String> item : basketLocalToBackendIdMap.entrySet()) {
                if (item.getValue() != null) {
                    backendIds.add(item.getValue());
                } else {
                    backendIds.add(item.getKey());
                }
            }

            final List<IdObject> basketItems = new ArrayList<>();
            for (String backendId : backendIds) {
                basketItems.add(IdObject.builder().id(backendId).build());
            }
            basketBuilder.items(basketItems);

            // Build the list without redundant ids
            List<IdObject> updatedItems = basketBuilder.getItems();

            // Resolve backend ids for the input objectIds that should be added, removed, ...
            final Map<String, String> objectLocalToBackendIdMap = RepositoryManager.instance(context)
                    .mapLocalIdsToBackendIds(Arrays.asList(objectIds));
            final Set<String> opBackendIds = new LinkedHashSet<>();
            for (Map.Entry<String, String> item : objectLocalToBackendIdMap.entrySet()) {
                if (item.getValue() != null) {
                    opBackendIds.add(item.getValue());
                } else {
                    opBackendIds.add(item.getKey());
                }
            }

            // If we do a SET, only overwrite
            if (operation == BasketOp.SET) {
                updatedItems = new ArrayList<>();

                for (String opBackendId : opBackendIds) {
                    // Only add objects that are not the basket itself
                    if (!opBackendId.equals(basket.getId()) && !opBackendId.equals(SyncUtils.getBackendId(basket))) {
                        updatedItems.add(IdObject.builder().id(opBackendId).build());
                    }
                }
            } else {
                for (String opBackendId : opBackendIds) {
                    // Only add objects that are not the basket itself
                    if (opBackendId.equals(basket.getId()) || opBackendId.equals(SyncUtils.getBackendId(basket))) {
                        continue;
                    }

                    IdObject idObject = IdObject.builder().id(opBackendId).build();

                    switch (operation) {
                        case ADD:
                            // indexOf relies on IdObject equality for a freshly built object with
                            // only an id; moving an existing entry to index 0 keeps the list free
                            // of duplicates. Index 0 needs no move.
                            int existingIndex = updatedItems.indexOf(idObject);
                            if (existingIndex == -1) {
                                updatedItems.add(0, idObject);
                            } else if (existingIndex > 0) {
                                // The object exists, but we want to make sure it's at the top -
                                // we just moved it to index 0.
                                updatedItems.add(0, updatedItems.remove(existingIndex));
                            }
                            break;

                        case REMOVE:
                            updatedItems.remove(idObject);
                            break;

                        case TOGGLE:
                            if (updatedItems.contains(idObject)) {
                                updatedItems.remove(idObject);
                            } else {
                                updatedItems.add(0, idObject);
                            }
                            break;
                    }
                }
            }

            // Make sure the items list of a recently viewed basket does not exceed the maximum size
            if (basket.getId().equals(BasketId.RECENTLY_VIEWED.mRawValue)) {
                // Remove items from the end
                while (updatedItems.size() > MAXIMUM_COUNT_RECENTLY_VIEWED_ITEMS) {
                    updatedItems.remove(updatedItems.size() - 1);
                }
            }

            return basketBuilder.items(updatedItems).build();
        }

        /**
         * Some operations we support on the items
         */
        public enum BasketOp {

            /**
             * Add these ids to the top of the basket.
             */
            ADD,

            /**
             * Removes these ids from the basket.
             */
            REMOVE,

            /**
             * If these ids exist in the basket, they get removed. If these
             * do not exist in the basket, they get added to the top of the basket instead.
             */
            TOGGLE,

            /**
             * Set the basket to contain these ids
             */
            SET
        }
    }
}
