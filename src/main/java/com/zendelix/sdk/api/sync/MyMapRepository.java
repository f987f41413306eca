/*
 * A read-only sync repository of detailed OOIs whose membership is the "my map" basket. Every
 * local write entry point logs an error and throws UnsupportedOperationException, and the server
 * write hooks log and return CONTINUE_WITH_OBJECT_ERROR. During sync, fetchAllIds reads the
 * basket's item ids, maps them to backend ids and asks the server for their timestamps, and
 * fetchObjectsFromServer then loads the objects themselves. Both report a NOT_LOGGED_IN answer as
 * NOT_LOGGED_IN and every other failure as NETWORK_ERROR. The paging loaders chain a query for a
 * block of ids with a contents lookup for those ids.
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
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.MyMapRepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class MyMapRepository extends Repository<OoiDetailed> {

    public MyMapRepository(@NonNull OAX oa, @Nullable Logger logger) {
        super(oa, Repository.Type.MY_MAP, logger);
    }

    @NonNull
    @Override
    protected Class<OoiDetailed> getObjectClass() {
        return OoiDetailed.class;
    }

    @Override
    public OoiDetailed newItem(@Nullable Bundle payload) {
        // The error is logged before the throw so the misuse also shows in the sync log and not
        // only in the caller's stack trace.
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": newItem() is not available for this repository");
        throw new UnsupportedOperationException("newItem() is not available for this repository");
    }

    @Override
    public BaseRequest<OoiDetailed> create(@NonNull OoiDetailed ooi) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": create() is not available for this repository");
        throw new UnsupportedOperationException("create() is not available for this repository");
    }

    @Override
    protected OoiDetailed createBlocking(@NonNull OoiDetailed ooi) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createBlocking() is not available for this repository");
        throw new UnsupportedOperationException("create() is not available for this repository");
    }

    @Override
    public BaseRequest<OoiDetailed> update(@NonNull final OoiDetailed ooi) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": update() is not available for this repository");
        throw new UnsupportedOperationException("update() is not available for this repository");
    }

    @Override
    protected OoiDetailed updateBlocking(@NonNull OoiDetailed ooi) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateBlocking() is not available for this repository");
        throw new UnsupportedOperationException("update() is not available for this repository");
    }

    @Override
    public BaseRequest<OoiDetailed> delete(@NonNull final OoiDetailed ooi) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": delete() is not available for this repository");
        throw new UnsupportedOperationException("delete() is not available for this repository");
    }

    @Override
    public BaseRequest<List<String>> deleteByIds(@NonNull final Collection<String> ids) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteByIds() is not available for this repository");
        throw new UnsupportedOperationException("deleteByIds() is not available for this repository");
    }

    @NonNull
    public PageableRequest<OoiSnippet> loadOoiSnippets(@NonNull MyMapRepositoryQuery query) {
        // Delegates with null caching options, which the two-argument overload passes on unchanged
        // to both the contents loader and the id loader.
        return loadOoiSnippets(query, null);
    }

    @NonNull
    public PageableRequest<OoiDetailed> loadOois(@NonNull MyMapRepositoryQuery query) {
        return loadOois(query, null);
    }

    @NonNull
    public PageableRequest<OoiSnippet> loadOoiSnippets(@NonNull MyMapRepositoryQuery query, @Nullable CachingOptions options) {
        // Paging runs in two stages: for each page the last lambda loads a block of ids through
        // query.newBlockQuery(count, skip), and the middle lambda resolves those ids to snippets;
        // query.mCount is handed to the pager as its count.
        return RequestFactory.createChainedPagerRequest(
                query.mCount,
                ids -> getOA().contents().loadOoiSnippets(ids, options),
                (count, skip) -> loadIds(query.newBlockQuery(count, skip), options));
    }

    @NonNull
    public PageableRequest<OoiDetailed> loadOois(@NonNull MyMapRepositoryQuery query, @Nullable CachingOptions options) {
        // Same chaining as loadOoiSnippets, but each block of ids is resolved to full OoiDetailed
        // objects instead of snippets.
        return RequestFactory.createChainedPagerRequest(
                query.mCount,
                ids -> getOA().contents().loadOois(ids, options),
                (count, skip) -> loadIds(query.newBlockQuery(count, skip), options));
    }

    @NonNull
    @Override
    protected SyncData<List<ResultIdObject>> fetchAllIds() {
        // The basket is loaded synchronously by the fixed my map local id; if nothing comes back,
        // the sync gets UNKNOWN_ERROR and no id list at all.
        Basket myMap = RepositoryManager.instance(getOA().getContext()).getBaskets().load(BasketsRepository.BasketId.MY_MAP.getLocalId()).sync();
        if (myMap == null) {
            return new SyncData<>(null, SyncError.UNKNOWN_ERROR);
        }

        // Basket items carry local ids, so they are translated to backend ids before the server is
        // asked for timestamps.
        List<String> localIds = CollectionUtils.asIdList(myMap.getItems());

        RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());
        Map<String, String> mapping = repositoryManager.mapLocalIdsToBackendIds(localIds);
        List<String> backendIds = new ArrayList<>(mapping.values());
        // Items without a backend mapping give null values; removing them keeps only ids the
        // server can answer for. Example: three basket items, one of them unmapped, yield two
        // backend ids.
        CollectionUtils.removeNulls(backendIds);
        // Blocking call; its answer carries each content's id together with its modification data.
        CommunityResult<IdListAnswer> result = getOA().communityX().synchronization().loadTimestamps(backendIds).sync();

        if (result != null && result.getData() != null) {
            IdListAnswer answer = result.getData();
            List<ResultIdObject> ids = new ArrayList<>();
            for (IdObject idObject : answer.getContents()) {
                String timestamp = SyncUtils.getLastModifiedAt(idObject);
                // A content without a last-modified timestamp still gets a fixed placeholder
                // string, so it is listed instead of dropped.
                if (timestamp == null) {
                    timestamp = "missing_timestamp";
                }
                ids.add(new ResultIdObject(idObject.getId(), timestamp));
            }
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): loaded " + ids.size() + " ids (ids = " + convertIdList(ids) + ")");
            return new SyncData<>(ids, null);
        } else if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error " + SyncError.NOT_LOGGED_IN.name());
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error " + SyncError.NETWORK_ERROR.name());
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @NonNull
    @Override
    protected SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull List<String> localIds) {
        // The given ids are sent to the server unchanged; each returned OOI becomes a ResultObject
        // holding its full JSON, its snippet JSON and its meta last-modified timestamp.
        CommunityResult<List<OoiDetailed>> result = getOA().communityX().synchronization().loadOois(localIds).sync();

        if (result != null && result.getData() != null) {
            List<ResultObject> objects = new ArrayList<>();
            for (OoiDetailed ooi : result.getData()) {
                objects.add(new ResultObject(ooi.getId(), getDbJson().asJson(ooi), getDbJson().asSnippetJson(ooi), SyncUtils.getMetaLastModifiedAt(ooi)));
            }
            // The logged count is that of returned objects, while the logged ids are the requested
            // ones; the two lists need not match in size.
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): loaded " + objects.size() + " ids (ids = " + Arrays.toString(localIds.toArray()) + ")");
            return new SyncData<>(objects, null);
        } else if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): error " + SyncError.NOT_LOGGED_IN.name() + " (ids = " + Arrays.toString(localIds.toArray()) + ")");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): error " + SyncError.NETWORK_ERROR.name() + " (ids = " + Arrays.toString(localIds.toArray()) + ")");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @NonNull
    @Override
    protected SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String id, @NonNull ObjectNode json) {
        // Since this repository refuses all local writes, this hook returns an error result
        // instead of throwing, so the sync call returns normally.
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + id + ") " +
                "must not be called for myMap");
        return SyncData.create(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @Nullable
    @Override
    protected SyncData<ResultObject> createObjectOnServer(@NonNull ObjectNode json, @Nullable String baseVersion) {
        // Returns an error result rather than throwing, as for deletes.
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer must " +
                "not be called for myMap");
        return SyncData.create(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @NonNull
    @Override
    protected SyncData<ResultObject> updateObjectOnServer(@NonNull String id, @NonNull ObjectNode json,
                                                          @NonNull List<SyncPatch> unsentPatches, @Nullable String baseVersion) {
        // Same as the other write hooks: logged and answered with CONTINUE_WITH_OBJECT_ERROR.
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + id + ") " +
                "must not be called for myMap");
        return SyncData.create(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    /**
     * Returns true because an empty my map basket yields an empty backend id list and therefore an
     * empty server answer.
     */
    @Override
    protected boolean allowEmptyIdListFromServer() {
        return true;
    }

    @Override
    protected boolean supportsImages() {
        // Returns false: this repository has no image handling.
        return false;
    }

    /**
     * Returning null reports no SyncError for any queued entry.
     */
    @Nullable
    @Override
    protected SyncError handleQueue(@NonNull SyncEngineQueueStore.Tag type, @NonNull String localId,
                                    @Nullable List<ObjectNode> data) {
        // Nothing to do here.
        return null;
    }
}
