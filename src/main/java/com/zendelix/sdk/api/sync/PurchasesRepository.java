/*
 * Serves purchased items as a read-only sync repository. Data comes in through fetchAllIds, which
 * loads the purchase id list with last-modified timestamps, and fetchObjectsFromServer, which
 * loads full objects for given ids and keeps each as full and snippet JSON. The paged load methods
 * first page through ids with loadIds on block queries, then resolve each page of ids through the
 * contents API. Local write entry points log an error and throw UnsupportedOperationException. The
 * server-side write hooks instead log and return CONTINUE_WITH_OBJECT_ERROR. Both fetch methods
 * turn an explicit NOT_LOGGED_IN community error into SyncError.NOT_LOGGED_IN and every other
 * failure into NETWORK_ERROR.
 */
package com.zendelix.sdk.api.sync;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.PurchasesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.filter.FilterSuggestion;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Items are OoiDetailed, the class handed back by getObjectClass, and the repository registers
 * under Type.PURCHASES.
 */
public class PurchasesRepository extends Repository<OoiDetailed> {

    public PurchasesRepository(@NonNull OAX oa, @NonNull Logger syncLogger) {
        super(oa, Type.PURCHASES, syncLogger);
    }

    @NonNull
    @Override
    protected Class<OoiDetailed> getObjectClass() {
        return OoiDetailed.class;
    }

    //
    // Repository methods
    //

    @NonNull
    @Override
    public OoiDetailed newItem(@Nullable Bundle bundle) {
        // The error goes to the sync logger before the throw, so it is recorded whatever the
        // caller then does with the exception; the same pattern repeats in every write method
        // below.
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": newItem() is not available for this repository");
        throw new UnsupportedOperationException("newItem() is not available for this repository");
    }

    @NonNull
    @Override
    public BaseRequest<OoiDetailed> create(@NonNull OoiDetailed ooi) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": create() is not available for this repository");
        throw new UnsupportedOperationException("create() is not available for this repository");
    }

    @Override
    protected OoiDetailed createBlocking(@NonNull OoiDetailed ooi) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createBlocking() is not available for this repository");
        throw new UnsupportedOperationException("createBlocking() is not available for this repository");
    }

    @NonNull
    @Override
    public BaseRequest<OoiDetailed> update(@NonNull OoiDetailed ooi) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": update() is not available for this repository");
        throw new UnsupportedOperationException("update() is not available for this repository");
    }

    @Override
    protected OoiDetailed updateBlocking(@NonNull OoiDetailed ooi) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateBlocking() is not available for this repository");
        throw new UnsupportedOperationException("update() is not available for this repository");
    }

    @NonNull
    @Override
    public BaseRequest<OoiDetailed> delete(@NonNull OoiDetailed ooi) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": delete() is not available for this repository");
        throw new UnsupportedOperationException("delete() is not available for this repository");
    }

    @NonNull
    @Override
    public BaseRequest<List<String>> deleteByIds(@NonNull Collection<String> ids) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteByIds() is not available for this repository");
        throw new UnsupportedOperationException("deleteByIds() is not available for this repository");
    }

    @NonNull
    public PageableRequest<OoiSnippet> loadOoiSnippets(@NonNull PurchasesRepositoryQuery filter) {
        // Delegates with no CachingOptions; the cast ties the null argument to the CachingOptions
        // overload.
        return loadOoiSnippets(filter, (CachingOptions) null);
    }

    @NonNull
    public PageableRequest<OoiDetailed> loadOois(@NonNull PurchasesRepositoryQuery filter) {
        return loadOois(filter, (CachingOptions) null);
    }

    @NonNull
    public PageableRequest<OoiSnippet> loadOoiSnippets(@NonNull PurchasesRepositoryQuery filter, @Nullable CachingOptions cachingOptions) {
        // The chained pager takes filter.mCount and two steps: the second lambda loads the ids for
        // an index range through loadIds, using a block query built from the filter for that
        // range, and the first resolves those ids to snippets through the contents API. The same
        // cachingOptions go to both steps.
        return RequestFactory.createChainedPagerRequest(filter.mCount,
                ooiIds -> getOA().contents().loadOoiSnippets(ooiIds, cachingOptions),
                (from, to) -> loadIds(filter.newBlockQuery(from, to), cachingOptions));
    }

    @NonNull
    public PageableRequest<OoiDetailed> loadOois(@NonNull PurchasesRepositoryQuery filter, @Nullable CachingOptions cachingOptions) {
        // Same chaining as loadOoiSnippets, except each page of ids resolves to full OoiDetailed
        // objects instead of snippets.
        return RequestFactory.createChainedPagerRequest(filter.mCount,
                ooiIds -> getOA().contents().loadOois(ooiIds, cachingOptions),
                (from, to) -> loadIds(filter.newBlockQuery(from, to), cachingOptions));
    }

    //
    // Repository implementations
    //

    @NonNull
    @Override
    protected SyncData<List<ResultIdObject>> fetchAllIds() {
        // sync() runs the request on the calling thread and blocks until the community result is
        // there.
        CommunityResult<IdListAnswer> result = getOA().communityX()
                .synchronization()
                .loadPurchaseIds()
                .sync();
        // Success needs both a result and its data; an empty contents list still succeeds and
        // yields an empty id list.
        if (result != null && result.getData() != null) {
            IdListAnswer data = result.getData();
            List<ResultIdObject> idList = new ArrayList<>();
            for (IdObject id : data.getContents()) {
                String timestamp = SyncUtils.getLastModifiedAt(id);
                // When an id has no last-modified value, the placeholder "missing_timestamp" is
                // stored instead, so every ResultIdObject gets a non-null timestamp.
                if (timestamp == null) {
                    timestamp = "missing_timestamp";
                }
                idList.add(new ResultIdObject(id.getId(), timestamp));
            }
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier
                    + ": fetchAllIds(): loaded " + idList.size() + " ids (ids = " + convertIdList(idList) + ")");
            return new SyncData<>(idList, null);
        } else {
            // Only an explicit NOT_LOGGED_IN error is reported as such; a null result, a null
            // error or any other error value all fall through to NETWORK_ERROR.
            if (result != null &&
                    result.getError() != null &&
                    result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
                getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier
                        + ": fetchAllIds(): error NOT_LOGGED_IN");
                return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
            } else {
                getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier
                        + ": fetchAllIds(): error NETWORK_ERROR");
                return new SyncData<>(null, SyncError.NETWORK_ERROR);
            }
        }
    }

    @NonNull
    @Override
    protected SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull List<String> ids) {
        CommunityResult<List<OoiDetailed>> result = getOA().communityX()
                .synchronization()
                .loadOois(ids)
                .sync();
        // The log reports how many objects came back, followed by the ids that were requested, so
        // the count and the listed ids can differ when the server returns fewer objects.
        if (result != null && result.getData() != null) {
            List<ResultObject> objectList = new ArrayList<>();
            for (OoiDetailed ooi : result.getData()) {
                // Each object is serialised twice through getDbJson, as full JSON and as snippet
                // JSON. Its meta last-modified value is passed as is, with no placeholder as in
                // fetchAllIds.
                objectList.add(new ResultObject(ooi.getId(), getDbJson().asJson(ooi), getDbJson().asSnippetJson(ooi),
                        SyncUtils.getMetaLastModifiedAt(ooi)));
            }
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier
                    + ": fetchObjectsFromServer(): loaded " + objectList.size()
                    + " ids (ids = " + Arrays.toString(ids.toArray()) + ")");
            return new SyncData<>(objectList, null);
        } else {
            if (result != null &&
                    result.getError() != null &&
                    result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
                getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier
                        + ": fetchObjectsFromServer(): error NOT_LOGGED_IN");
                return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
            } else {
                getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier
                        + ": fetchObjectsFromServer(): error NETWORK_ERROR");
                return new SyncData<>(null, SyncError.NETWORK_ERROR);
            }
        }
    }

    @Override
    protected boolean supportsImages() {
        // Purchases carry no image handling in the sync.
        return false;
    }

    @NonNull
    @Override
    protected SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String localId, @NonNull ObjectNode tagPayload) {
        // These server hooks return an error result rather than throwing, unlike the public write
        // methods above; createObjectOnServer and updateObjectOnServer below behave the same way.
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier
                + ": deleteObjectOnServer must not be called for the purchases");
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @NonNull
    @Override
    protected SyncData<ResultObject> createObjectOnServer(@NonNull ObjectNode objectPayload, @Nullable String parentId) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier
                + ": createObjectOnServer must not be called for the purchases");
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @NonNull
    @Override
    protected SyncData<ResultObject> updateObjectOnServer(@NonNull String localId,
                                                          @NonNull ObjectNode objectPayload,
                                                          @NonNull List<SyncPatch> patches,
                                                          @NonNull String lastModifiedAt) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier
                + ": updateObjectOnServer must not be called for the purchases");
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    /**
     * Returns null as the error for every tag and payload list, so the queue entries are not
     * processed here.
     */
    @Nullable
    @Override
    protected SyncError handleQueue(@NonNull SyncEngineQueueStore.Tag tag, @NonNull String localId, @NonNull List<ObjectNode> payloads) {
        // no need to handle a queue
        return null;
    }

    @NonNull
    @Override
    protected List<FilterSuggestion> generateSuggestions(@Nullable IdListResponse idListResponse, @NonNull RepositoryQuery query) {
        // Suggestions come only from categories, built from the sync engine, the id list response
        // and the query.
        return FilterSuggestionGenerator.generateCategorySuggestions(getSyncEngine(), idListResponse, query);
    }
}
