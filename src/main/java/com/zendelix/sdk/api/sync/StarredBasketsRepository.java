/*
 * Keeps the user's starred baskets in the sync engine and mirrors them to the server. star()
 * stores a copy of a basket under a fresh local id and its backend id, while unstar() goes through
 * the inherited delete. On a later sync run the engine turns those local changes into starBasket
 * and unstarBasket calls through createObjectOnServer and deleteObjectOnServer. fetchAllIds and
 * fetchObjectsFromServer give it the server's current state. Creating, building or editing basket
 * content is refused, and the load methods page through starred ids before fetching the matching
 * basket content.
 */
package com.zendelix.sdk.api.sync;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.api.ChainedOptionalRequest;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.TransformOptionalRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.StarredBasketsRepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A repository for the starred baskets.
 * <p>
 * Baskets can only be starred and unstarred here; newItem(), create() and update() are not available.
 */
public class StarredBasketsRepository extends Repository<Basket> {

    /**
     * Binds the repository to the STARRED_BASKETS type and to the logger that every method here
     * writes to.
     */
    protected StarredBasketsRepository(final OAX oa, final Logger syncLogger) {
        super(oa, Type.STARRED_BASKETS, syncLogger);
    }

    @Override
    protected Class<Basket> getObjectClass() {
        return Basket.class;
    }

    /**
     * Logs the misuse through the sync logger first and then throws, so a caller that swallows the
     * exception still leaves a log entry.
     */
    @Override
    public Basket newItem(@NonNull Bundle bundle) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": newItem() is not available for this repository");
        throw new UnsupportedOperationException("newItem() is not available for this repository");
    }

    @Override
    public BaseRequest<Basket> create(@NonNull Basket object) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": create() is not available for this repository");
        throw new UnsupportedOperationException("create() is not available for this repository");
    }

    /**
     * The blocking variant throws at once without logging.
     */
    @Override
    protected Basket createBlocking(@NonNull Basket object) {
        throw new UnsupportedOperationException("create() is not available for this repository");
    }

    /**
     * Starring is the only write path. Editing a starred basket would have no server call to
     * match, since updateObjectOnServer also refuses.
     */
    @Override
    public BaseRequest<Basket> update(@NonNull Basket object) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": update() is not available for this repository");
        throw new UnsupportedOperationException("update() is not available for this repository");
    }

    @Override
    protected Basket updateBlocking(@NonNull Basket object) {
        throw new UnsupportedOperationException("update() is not available for this repository");
    }

    /**
     * Stars the given {@link Basket}.
     *
     * @param star The basket to star.
     * @return {@code true} if the basket was starred, {@code false} otherwise.
     */
    @NonNull
    public BaseRequest<Boolean> star(@NonNull final Basket star) {
        // Only a backend id can be starred on the server. A basket that is unknown, still carries
        // only a local id, or fails isValid() gives false at once and the engine is never touched.
        final String basketId = SyncUtils.getBackendId(star);
        if (basketId == null || SyncUtils.isLocalId(basketId) || !star.isValid()) {
            // We need a valid, remote OoiId
            return new ResultRequest<>(false);
        }

        // Copy of the basket with its backend id and a new local id
        final String localId = getSyncEngine().generateId();
        // The stored copy keeps the backend id as its id and gets a new local id from the sync
        // engine. That local id is later sent in the create broadcast together with the backend
        // id.
        final Basket basketObject = star.newBuilder().id(basketId).set("localId", localId).build();

        // The engine write runs inside a blocking request, so nothing touches the store until the
        // returned request runs.
        final BaseRequest<Basket> request = getOA().util().block(() -> {
            // The timestamp comes from the current time.
            final String timestamp = TimestampUtils.iso8601Timestamp();

            // Both the full JSON and the snippet JSON of the copy are written, so snippet and full
            // loads can both read the new entry.
            final ObjectNode response = getSyncEngine().create(
                null,
                getDbJson().asJson(basketObject),
                getDbJson().asSnippetJson(basketObject),
                timestamp);

            // Update all cached ids
            if (response != null) {
                // Ids are refreshed and the broadcast sent only after a non-null engine response;
                // a null response skips both and yields null.
                refreshCachedIds();

                sendCreateBroadcast(localId, basketId);

                return getDbJson().fromJson(response, Basket.class);
            }

            return null;
        });

        // Turns the stored basket into the boolean result: non-null means starred, null means the
        // engine write failed.
        return new TransformOptionalRequest<Basket, Boolean>(request) {
            @Override
            public Boolean to(@Nullable Basket object) {
                return object != null;
            }
        };
    }

    /**
     * Unstars the given {@link Basket}.
     *
     * @param star The basket to unstar.
     * @return {@code true} if the basket was unstarred, {@code false} otherwise.
     */
    @NonNull
    public BaseRequest<Boolean> unstar(@NonNull final Basket star) {
        // delete() may return null, which gives false without any request. Otherwise the deleted
        // basket, or null, is mapped to true or false.
        final BaseRequest<Basket> request = delete(star);
        return request != null
            ? new ChainedOptionalRequest<Basket, Boolean>(request) {
                @Override
                public BaseRequest<Boolean> with(@Nullable Basket result) {
                    return new ResultRequest<>(result != null);
                }
            }
            : new ResultRequest<>(false);
    }

    /**
     * Checks if the given basket is starred.
     *
     * @param star A basket.
     * @return {@code true} if the basket is in this repository, {@code false} otherwise.
     */
    public boolean isStarred(@NonNull final Basket star) {
        // Looks up the backend id rather than the basket's local id, because star() saves the copy
        // under the backend id.
        return super.hasId(SyncUtils.getBackendId(star));
    }

    /**
     * Returns a list of {@link BasketSnippet} matching the given query.
     */
    @NonNull
    public PageableRequest<BasketSnippet> loadBasketSnippets(@NonNull final StarredBasketsRepositoryQuery query) {
        // Delegates with null caching options; the same holds for the loadBaskets overload below.
        return loadBasketSnippets(query, null);
    }

    /**
     * Returns a list of {@link Basket} matching the given query.
     */
    @NonNull
    public PageableRequest<Basket> loadBaskets(@NonNull final StarredBasketsRepositoryQuery query) {
        return loadBaskets(query, null);
    }

    /**
     * Returns a list of {@link BasketSnippet} matching the given query.
     */
    @NonNull
    public PageableRequest<BasketSnippet> loadBasketSnippets(
        @NonNull final StarredBasketsRepositoryQuery query,
        @Nullable final CachingOptions cachingOptions) {

        // Pages in two steps: for each offset/count block, loadIds reads that slice of starred
        // ids, and the first lambda loads snippets for those ids. query.mCount is passed as the
        // pager's count.
        return RequestFactory.createChainedPagerRequest(
            query.mCount,
            ids -> getOA().contents().loadBasketSnippets(ids, cachingOptions),
            (offset, count) -> loadIds(query.newBlockQuery(offset, count), cachingOptions));

    }

    /**
     * Returns a list of {@link Basket} matching the given query.
     */
    @NonNull
    public PageableRequest<Basket> loadBaskets(
        @NonNull final StarredBasketsRepositoryQuery query,
        @Nullable final CachingOptions cachingOptions) {

        // Same paging as loadBasketSnippets, but each block of ids loads full Basket objects.
        return RequestFactory.createChainedPagerRequest(
            query.mCount,
            ids -> getOA().contents().loadBaskets(ids, cachingOptions),
            (offset, count) -> loadIds(query.newBlockQuery(offset, count), cachingOptions));

    }

    // SyncEngine

    @Override
    @NonNull
    protected SyncData<List<ResultIdObject>> fetchAllIds() {
        // Asks the server for the complete list of starred basket ids, each with its last-modified
        // time, for the engine to compare with local state.
        final CommunityResult<IdListAnswer> result = getOA().communityX().synchronization()
            .loadStarredBasketIds().sync();

        if (result != null && result.getData() != null) {
            final IdListAnswer idListAnswer = result.getData();

            final List<ResultIdObject> resultObjects = new ArrayList<>();
            for (final IdObject idObject : idListAnswer.getContents()) {
                String lastModifiedAt = SyncUtils.getLastModifiedAt(idObject);

                // Each ResultIdObject must carry a timestamp, so a missing one gets the fixed
                // "missing_timestamp" text in its place.
                if (lastModifiedAt == null) {
                    // This is N/A for this object info, use placeholder
                    lastModifiedAt = "missing_timestamp";
                }

                resultObjects.add(new ResultIdObject(idObject.getId(), lastModifiedAt));
            }

            getSyncLogger().d(getClass().getSimpleName(),
                getType().mIdentifier + ": fetchAllIds(): loaded "
                    + resultObjects.size() + " ids (ids = " + convertIdList(resultObjects) + ")");
            // Success wraps the list with no error. An empty list is valid here, because
            // allowEmptyIdListFromServer returns true.
            return new SyncData<>(resultObjects, null);
        } else if (result != null && result.getError() != null
            && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            // NOT_LOGGED_IN is reported as its own error. A null result or any other error is
            // reported as NETWORK_ERROR below.
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @Override
    @NonNull
    protected SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull final List<String> objectIds) {
        // Fetches full baskets for the requested ids. Each one becomes a ResultObject with full
        // JSON, snippet JSON and the server's last-modified value from its metadata.
        final CommunityResult<List<Basket>> objects = getOA().communityX().synchronization()
            .loadBaskets(objectIds).sync();

        if (objects != null && objects.getData() != null) {
            final List<ResultObject> resultObjects = new ArrayList<>();
            for (final Basket basket : objects.getData()) {
                resultObjects.add(new ResultObject(
                    basket.getId(),
                    getDbJson().asJson(basket),
                    getDbJson().asSnippetJson(basket),
                    SyncUtils.getMetaLastModifiedAt(basket)));
            }

            getSyncLogger().d(getClass().getSimpleName(),
                getType().mIdentifier + ": fetchObjectsFromServer(): loaded "
                    + resultObjects.size() + " ids (ids = " + Arrays.toString(objectIds.toArray()) + ")");
            return SyncData.create(resultObjects, null);
        } else if (objects != null && objects.getError() != null
            && objects.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): error NOT_LOGGED_IN");
            return SyncData.create(null, SyncError.NOT_LOGGED_IN);
        } else {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): error NETWORK_ERROR");
            return SyncData.create(null, SyncError.NETWORK_ERROR);
        }
    }

    @NonNull
    @Override
    protected SyncData<DeleteResultObject> deleteObjectOnServer(final String id, @NonNull final ObjectNode objectNode) {
        // Unstars on the server. The objectNode argument is not read; only the id is sent.
        CommunityResult<IdListAnswer> result = getOA().communityX().synchronization()
            .unstarBasket(id).sync();

        // Success needs both data and no error; a result with data plus an error falls to the last
        // branch.
        if (result != null && result.getData() != null && result.getError() == null) {
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + id + "): successfully deleted/unstarred");
            // The delete result carries only the id, with null in its second field.
            return SyncData.create(new DeleteResultObject(id, null), null);
        } else if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + id + "): error NOT_LOGGED_IN");
            return SyncData.create(null, SyncError.NOT_LOGGED_IN);
        } else {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(): error UNKNOWN_ERROR -> continue");
            return SyncData.create(null, SyncError.NETWORK_ERROR);
        }
    }

    @NonNull
    @Override
    protected SyncData<ResultObject> createObjectOnServer(@NonNull final ObjectNode objectNode, final String timestamp) {
        // The id comes from the stored JSON, which star() set to the backend id. path() never
        // returns null, and asText(null) gives null when the field is missing or null, so the
        // object is skipped with CONTINUE_WITH_OBJECT_ERROR.
        final String id = objectNode.path("id").asText(null);
        if (id == null) {
            return SyncData.create(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // Starring sends only the id; the rest of the stored JSON stays local.
        CommunityResult<IdListAnswer> result = getOA().communityX().synchronization()
            .starBasket(id).sync();

        if (result != null && result.getData() != null && result.getError() == null) {
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(id=" + id + "): successfully created/starred");

            // The given client-side timestamp is used as the last modification time
            return SyncData.create(new ResultObject(
                id,
                objectNode,
                getDbJson().asSnippetJson(getDbJson().fromJson(objectNode, Basket.class)),
                timestamp), null);
        } else if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(id=" + id + "): error NOT_LOGGED_IN");
            return SyncData.create(null, SyncError.NOT_LOGGED_IN);
        } else {
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(id=" + id + "): error UNKNOWN_ERROR -> continue");
            // Every failure other than NOT_LOGGED_IN, including a null result, is reported as
            // NETWORK_ERROR.
            return SyncData.create(null, SyncError.NETWORK_ERROR);
        }
    }

    @NonNull
    @Override
    protected SyncData<ResultObject> updateObjectOnServer(
        @NonNull final String ooiId,
        @NonNull final ObjectNode objectNode,
        @Nullable final List<SyncPatch> patches,
        @NonNull final String operationId) {

        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer must not be called for the starred baskets");
        // Updates have no server call for starred baskets, so the object is skipped with
        // CONTINUE_WITH_OBJECT_ERROR.
        return SyncData.create(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @Override
    protected boolean supportsImages() {
        // Starred entries carry no images of their own for the engine to handle.
        return false;
    }

    @Override
    protected boolean prioritizeLocalDeletesOverRemoteUpdates() {
        // Set to true for this repository, so a local unstar takes precedence over a remote update
        // of the same basket.
        return true;
    }

    @Override
    protected boolean allowEmptyIdListFromServer() {
        // An empty id list is valid here, since a user may have no starred baskets at all.
        return true;
    }

    @Nullable
    @Override
    protected SyncError handleQueue(final SyncEngineQueueStore.Tag tag, final String localId, @Nullable List<ObjectNode> queue) {
        // Ignore
        return null;
    }

}
