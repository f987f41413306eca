/*
 * Implements the repository for points of interest, linking the local sync engine store with the
 * community synchronization endpoints. On the local side, newItem builds an unsaved draft with a
 * temporary id. createBlocking and updateBlocking stamp meta fields, write full and snippet JSON
 * to the sync engine, and broadcast the change. On the server side, the fetch, delete, create and
 * update overrides call communityX().synchronization() and block on sync(). Each wraps its outcome
 * in a SyncData that carries either data or a SyncError. loadPois and loadPoiSnippets page through
 * ids matching a query, then resolve each page of ids into objects through contents().
 */
package com.zendelix.sdk.api.sync;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.resources.AppResourceIds;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.api.BaseAnswer;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.PoisRepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * {@link Repository} implementation for {@link Poi}s.
 */
@SuppressWarnings("WeakerAccess")
public class PoisRepository extends Repository<Poi> {

    /**
     * Category id given to every draft built by newItem, paired with an empty title and the POI
     * type.
     */
    private static final String DEFAULT_CATEGORY_ID = "6348";

    /**
     * Few accepted arguments for {@link #newItem(Bundle)}.
     *
     * @value ARG_TITLE New Poi title argument
     * @value ARG_TEXT New Poi text argument
     * @value ARG_LOCATION New Poi location argument
     */
    public static final String ARG_TITLE = "title";
    public static final String ARG_TEXT = "text";
    public static final String ARG_LOCATION = "location";

    /**
     * Type.POIS is what getType() returns here, so its mIdentifier prefixes every sync log line
     * this class writes.
     */
    public PoisRepository(OAX oa, Logger syncLogger) {
        super(oa, Type.POIS, syncLogger);
    }

    /**
     * Concrete class the generic Repository base uses for this repository's objects.
     */
    @Override
    protected Class<Poi> getObjectClass() {
        return Poi.class;
    }

    /**
     * Create new item from arguments define in {@link #ARG_TITLE}, {@link #ARG_TEXT} and {@link #ARG_LOCATION}
     *
     * @param args Might contain {@link #ARG_TITLE}, {@link #ARG_TEXT} and {@link #ARG_LOCATION}
     * @return new Poi instance
     */
    @Override
    public Poi newItem(@Nullable final Bundle args) {
        // A null Bundle yields a draft with null title, text and location; a Bundle lacking a key
        // yields null only for that field.
        final String title = args != null ? args.getString(ARG_TITLE) : null;
        final String text = args != null ? args.getString(ARG_TEXT) : null;
        final ApiLocation location = args != null ? BundleUtils.getApiLocation(args, ARG_LOCATION) : null;
        // The generated id is written both as id and as localId, so the draft can be found locally
        // before any backend id exists; createObjectOnServer clears both before upload.
        final String tmpLocalId = getSyncEngine().generateId();

        // The single text argument fills both the teaser and the long text, and the workflow
        // starts as NEW.
        return Poi.builder()
                .id(tmpLocalId)
                .set("localId", tmpLocalId)
                .title(title)
                .category(Category.builder()
                        .id(DEFAULT_CATEGORY_ID)
                        .title("")
                        .ooiType(OoiType.POI)
                        .build())
                .teaserText(text)
                .texts(Texts.builder().longText(text).build())
                .point(location)
                .meta(Meta.builder()
                        .workflow(Meta.WorkflowState.NEW)
                        .build())
                .build();
    }

    /**
     * Create Poi blocking and add it to sync storage.
     * In addition write some default values to Poi properties.
     *
     * @param poiToCreate Poi instance to create
     * @return created Poi instance, or null if it could not be created
     */
    @Override
    public Poi createBlocking(Poi poiToCreate) {
        // Non-syncable input returns null before anything is written, cached or broadcast.
        if (!SyncUtils.isSyncable(poiToCreate)) {
            return null;
        }
        Meta.Builder metaBuilder = poiToCreate.getMeta() != null ? poiToCreate.getMeta().newBuilder() : Meta.builder();
        // When the override resource is false, the workflow is forced to NEW. When it is true, the
        // existing workflow is kept, or stays unset if the Poi had no meta.
        boolean shouldNotSetNewWorkflowState = !getOA().getContext().getResources().getBoolean(AppResourceIds.BooleanResourceIds.WORKFLOW_STATE_NEW_OVERRIDE);
        if (shouldNotSetNewWorkflowState) {
            metaBuilder.workflow(Meta.WorkflowState.NEW);
        }

        // Reusing the existing timestamp builder keeps other timestamp fields, while createdAt and
        // lastModifiedAt both receive the same now value.
        Timestamp.Builder tsBuilder = poiToCreate.getMeta() != null && poiToCreate.getMeta().getTimestamp() != null ? poiToCreate.getMeta().getTimestamp().newBuilder() : Timestamp.builder();
        // The teaser is overwritten with the long text. If texts is null, the teaser becomes null
        // even if one was set before.
        String longTeaserText = poiToCreate.getTexts() != null ? poiToCreate.getTexts().getLong() : null;
        String now = TimestampUtils.iso8601Timestamp();
        poiToCreate = poiToCreate.newBuilder()
                .meta(metaBuilder.timestamp(tsBuilder.createdAt(now).lastModifiedAt(now).build()).build())
                .teaserText(longTeaserText)
                .build();
        // Full JSON and snippet JSON are stored together, and the same now string is handed over
        // as the creation timestamp, so engine and object agree on it.
        ObjectNode result = getSyncEngine().create(null, getDbJson().asJson(poiToCreate), getDbJson().asSnippetJson(poiToCreate), now);
        Poi resultPoi = null;
        // A null engine result makes the method return null with no cache refresh and no
        // broadcast.
        if (result != null) {
            resultPoi = getDbJson().fromJson(result, Poi.class);
        }
        if (resultPoi != null) {
            // Cached ids are refreshed only after a successful create and before the broadcast
            // goes out; updates skip this because the id set does not change.
            refreshCachedIds();
            sendCreateBroadcast(SyncUtils.getLocalId(resultPoi), SyncUtils.getBackendId(resultPoi));
        }
        return resultPoi;
    }

    /**
     * Update Poi blocking to sync storage. In addition write some default values to Poi properties.
     *
     * @param poiToUpdate Poi instance to update
     * @return updated Poi instance, or null if it could not be updated
     */
    @Override
    protected Poi updateBlocking(Poi poiToUpdate) {
        // Same gate as createBlocking: non-syncable input returns null and nothing is stored.
        if (!SyncUtils.isSyncable(poiToUpdate)) {
            return null;
        }
        Meta.Builder metaBuilder = poiToUpdate.getMeta() != null ? poiToUpdate.getMeta().newBuilder() : Meta.builder();
        // Same resource rule as createBlocking, so with the override false every local update also
        // resets the workflow to NEW.
        boolean shouldNotSetNewWorkflowState = !getOA().getContext().getResources().getBoolean(AppResourceIds.BooleanResourceIds.WORKFLOW_STATE_NEW_OVERRIDE);
        if (shouldNotSetNewWorkflowState) {
            metaBuilder.workflow(Meta.WorkflowState.NEW);
        }
        // Only lastModifiedAt is refreshed here; createdAt stays as carried in the existing
        // timestamp.
        Timestamp.Builder tsBuilder = poiToUpdate.getMeta() != null && poiToUpdate.getMeta().getTimestamp() != null ? poiToUpdate.getMeta().getTimestamp().newBuilder() : Timestamp.builder();
        poiToUpdate = poiToUpdate.newBuilder().meta(metaBuilder.timestamp(tsBuilder.lastModifiedAt(TimestampUtils.iso8601Timestamp()).build()).build()).build();
        // The engine row is addressed by local id, not backend id, so this works before the object
        // has reached the server.
        ObjectNode result = getSyncEngine().update(SyncUtils.getLocalId(poiToUpdate), getDbJson().asJson(poiToUpdate), getDbJson().asSnippetJson(poiToUpdate));
        Poi resultPoi = null;
        if (result != null) {
            resultPoi = getDbJson().fromJson(result, Poi.class);
        }
        // The broadcast carries both ids and is sent only when the engine returned a stored
        // object.
        if (resultPoi != null) {
            sendUpdateBroadcast(SyncUtils.getLocalId(resultPoi), SyncUtils.getBackendId(resultPoi));
        }
        return resultPoi;
    }

    /**
     * Load list of PoiSnippet matching the query.
     *
     * @param query to configure how items are loaded
     * @return pageable request with PoiSnippets
     */
    public PageableRequest<PoiSnippet> loadPoiSnippets(PoisRepositoryQuery query) {
        // Delegates with null caching options.
        return loadPoiSnippets(query, null);
    }

    /**
     * Load list of Poi matching the query.
     *
     * @param query to configure how items are loaded
     * @return pageable request with Pois
     */
    public PageableRequest<Poi> loadPois(PoisRepositoryQuery query) {
        // Delegates with null caching options.
        return loadPois(query, null);
    }

    /**
     * Load list of PoiSnippet matching the query.
     *
     * @param query          to configure how items are loaded
     * @param cachingOptions configure caching
     * @return pageable request with PoiSnippets
     */
    public PageableRequest<PoiSnippet> loadPoiSnippets(PoisRepositoryQuery query, CachingOptions cachingOptions) {
        // query.mCount bounds the total. Each page first loads ids through loadIds with a block
        // query for its window, then resolves those ids to snippets; for example, offset 20 and
        // limit 10 requests ids for that block, then those snippets.
        return RequestFactory.createChainedPagerRequest(query.mCount,
                ids -> getOA().contents()
                        .loadPoiSnippets(ids, cachingOptions),
                (offset, limit) -> loadIds(query.newBlockQuery(offset, limit), cachingOptions));
    }

    /**
     * Load list of Poi matching the query.
     *
     * @param query          to configure how items are loaded
     * @param cachingOptions configure caching
     * @return pageable request with Pois
     */
    public PageableRequest<Poi> loadPois(PoisRepositoryQuery query, CachingOptions cachingOptions) {
        // Same chaining as loadPoiSnippets, but each id page resolves to full Poi objects instead
        // of snippets.
        return RequestFactory.createChainedPagerRequest(query.mCount,
                ids -> getOA().contents()
                        .loadPois(ids, cachingOptions),
                (offset, limit) -> loadIds(query.newBlockQuery(offset, limit), cachingOptions));
    }

    @Nullable
    @Override
    protected SyncData<List<ResultIdObject>> fetchAllIds() {
        // Filled only on the success path; the error branches return null data instead.
        List<ResultIdObject> resultObjects = new ArrayList<>();
        // sync() blocks until the response arrives, so this must run off the main thread.
        CommunityResult<IdListAnswer> communityResult = getOA().communityX()
                .synchronization()
                .loadPoiIds()
                .sync();
        // Success needs only non-null data. Each IdObject becomes a ResultIdObject of its id and
        // last-modified value.
        if (communityResult != null && communityResult.getData() != null) {
            IdListAnswer answer = communityResult.getData();
            List<IdObject> fetchedIdObjects = answer.getContents();
            for (IdObject idObject : fetchedIdObjects) {
                // A missing timestamp becomes the "missing_timestamp" placeholder, so every
                // ResultIdObject carries a non-null value.
                String lastModifiedAt = SyncUtils.getLastModifiedAt(idObject);
                if (lastModifiedAt == null) {
                    lastModifiedAt = "missing_timestamp";
                }
                resultObjects.add(new ResultIdObject(idObject.getId(), lastModifiedAt));
            }
            // Logs the count and every loaded id, so large syncs produce long log lines.
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): loaded " + resultObjects.size() + " ids (ids = " + convertIdList(resultObjects) + ")");
            return new SyncData<>(resultObjects, null);
        } else if (communityResult != null && communityResult.getError() != null && communityResult.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @Nullable
    @Override
    protected SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> ids) {
        List<Poi> poisFromServer;
        List<ResultObject> resultData = new ArrayList<>();
        CommunityResult<List<Poi>> communityResult = getOA().communityX()
                .synchronization()
                .loadPois(ids)
                .sync();
        // Each returned Poi becomes a ResultObject holding its id, full JSON, snippet JSON and
        // meta last-modified time, in response order.
        if (communityResult != null && communityResult.getData() != null) {
            poisFromServer = communityResult.getData();
            for (Poi poi : poisFromServer) {
                resultData.add(new ResultObject(poi.getId(), getDbJson().asJson(poi),
                        getDbJson().asSnippetJson(poi), SyncUtils.getMetaLastModifiedAt(poi)));
            }
            // The logged ids are the requested ones, not the ids actually returned.
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): loaded " + resultData.size() + " ids (ids = " + Arrays.toString(ids.toArray()) + ")");
            return new SyncData<>(resultData, null);
        } else if (communityResult != null && communityResult.getError() != null && communityResult.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @Nullable
    @Override
    protected SyncData<DeleteResultObject> deleteObjectOnServer(String id, ObjectNode dataSnippet) {
        CommunityResult<Boolean> communityResult = getOA().communityX()
                .synchronization()
                .deletePoi(id)
                .sync();
        // Success requires data equal to true. A false answer with no error set is reported as
        // NETWORK_ERROR by the last branch.
        if (communityResult != null && communityResult.getData() != null && communityResult.getData()) {
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + id + "): successfully deleted");
            // The result carries the deleted id and a null second value.
            return new SyncData<>(new DeleteResultObject(id, null), null);
        } else if (communityResult != null && communityResult.getError() != null && communityResult.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + id + "): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + id + "): error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @Nullable
    @Override
    protected SyncError handleQueue(@NonNull SyncEngineQueueStore.Tag tag, String localId, List<ObjectNode> queue) {
        // Returns no SyncError for any tag and leaves the queue list unchanged.
        return null;
    }

    @Nullable
    @Override
    protected SyncData<ResultObject> createObjectOnServer(final ObjectNode json, final String creationTimestamp) {
        // The stored JSON is rebuilt into a Poi. If it is not syncable, CONTINUE_WITH_OBJECT_ERROR
        // is returned and nothing is uploaded.
        Poi poi = getDbJson().fromJson(json, Poi.class);
        if (!SyncUtils.isSyncable(poi)) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): poi is not valid: " + json.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }
        // The helper is kept for the whole call, because the same instance later rebuilds image
        // data from the server's answer.
        Repository.ImageUploadHelper imageUploadHelper = ImageUploadHelper.createBlocking(getOA().getContext(), poi);

        Meta.Builder metaBuilder = poi.getMeta() != null ? poi.getMeta().newBuilder() : Meta.builder();
        // The local id is copied into meta.externalInfo before id and localId are cleared below,
        // so the uploaded object still carries a reference to its local record.
        IdObject externalInfo = IdObject.builder().id(SyncUtils.getLocalId(poi)).build();
        metaBuilder.externalInfo(externalInfo);
        Meta meta = metaBuilder.build();

        Poi poiToUpload = poi.newBuilder().id(null) // <-- id has to be null!
                .set("localId", null) // <-- local_id has to be null!
                .images(imageUploadHelper.getUploadImages())
                .primaryImage(imageUploadHelper.getUploadPrimaryImage())
                .meta(meta)
                .build();

        // Conversion happens after clearing ids and swapping in upload images, so the JSON
        // reflects all of those changes.
        ObjectNode uploadJson = SyncUtils.asUploadJson(poiToUpload);
        CommunityResult<SyncAnswer<Poi>> communityResult = getOA().communityX()
                .synchronization()
                .createPoi(uploadJson)
                .sync();
        // Success needs an object inside the SyncAnswer. Its images and primary image are rebuilt
        // through the helper before the result is stored with the server's id and last-modified
        // time.
        if (communityResult != null && communityResult.getData() != null && communityResult.getData().getObject() != null) {
            Poi resultPoi = communityResult.getData().getObject();
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(id=" + resultPoi.getId() + "): successfully created");
            resultPoi = resultPoi.newBuilder()
                    .images(imageUploadHelper.createResultImages(resultPoi))
                    .primaryImage(imageUploadHelper.createResultPrimaryImage(resultPoi))
                    .build();
            ResultObject resultObject = new ResultObject(resultPoi.getId(), getDbJson().asJson(resultPoi), getDbJson().asSnippetJson(resultPoi), SyncUtils.getMetaLastModifiedAt(resultPoi));
            return new SyncData<>(resultObject, null);
        } else if (communityResult != null && communityResult.getError() != null) {
            SyncError syncError;
            switch (communityResult.getError()) {
                case NOT_LOGGED_IN:
                    syncError = SyncError.NOT_LOGGED_IN;
                    break;
                default:
                    syncError = SyncError.UNKNOWN_ERROR;
                    break;
            }
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): session error: " + syncError.name());
            return new SyncData<>(null, syncError);
        } else if (communityResult != null && communityResult.getData() != null && communityResult.getData().getErrors() != null) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": reateObjectOnServer(): api error: " + Arrays.toString(communityResult.getData().getErrors().toArray(new BaseAnswer.Error[]{})));
            return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
        } else {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): network error: " + SyncError.NETWORK_ERROR.name());
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @Nullable
    @Override
    protected SyncData<ResultObject> updateObjectOnServer(String id, ObjectNode contentData, List<SyncPatch> patchList, String modifiedAt) {
        // Same validation as createObjectOnServer: a non-syncable object yields
        // CONTINUE_WITH_OBJECT_ERROR without any server call.
        Poi poi = getDbJson().fromJson(contentData, Poi.class);
        if (!SyncUtils.isSyncable(poi)) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + id + "): poi is not valid: " + contentData.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }
        Repository.ImageUploadHelper imageUploadHelper = ImageUploadHelper.createBlocking(getOA().getContext(), poi);

        Meta.Builder metaBuilder = poi.getMeta() != null ? poi.getMeta().newBuilder() : Meta.builder();
        // Unlike create, externalInfo is cleared, so the local-id reference is not sent with
        // updates.
        Meta meta = metaBuilder.externalInfo(null).build();

        // Only localId is cleared; the Poi keeps its id, and the server object is addressed
        // through the separate id argument.
        ObjectNode uploadJson = SyncUtils.asUploadJson(poi.newBuilder().images(imageUploadHelper.getUploadImages())
                .primaryImage(imageUploadHelper.getUploadPrimaryImage())
                .set("localId", null)
                .meta(meta)
                .build());
        CommunityResult<SyncAnswer<Poi>> communityResult = getOA().communityX()
                .synchronization()
                .updatePoi(id, uploadJson)
                .sync();

        // On success the result is handled exactly as in create: images are rebuilt through the
        // helper and stored with the server's last-modified time.
        if (communityResult != null && communityResult.getData() != null && communityResult.getData().getObject() != null) {
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + id + "): successfully updated");
            Poi resultPoi = communityResult.getData().getObject();
            resultPoi = resultPoi.newBuilder()
                    .images(imageUploadHelper.createResultImages(resultPoi))
                    .primaryImage(imageUploadHelper.createResultPrimaryImage(resultPoi))
                    .build();
            ResultObject resultObject = new ResultObject(resultPoi.getId(), getDbJson().asJson(resultPoi), getDbJson().asSnippetJson(resultPoi), SyncUtils.getMetaLastModifiedAt(resultPoi));
            return new SyncData<>(resultObject, null);
        } else if (communityResult != null && communityResult.getError() != null) {
            SyncError syncError;
            switch (communityResult.getError()) {
                case NOT_LOGGED_IN:
                    syncError = SyncError.NOT_LOGGED_IN;
                    break;
                default:
                    syncError = SyncError.UNKNOWN_ERROR;
                    break;
            }
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + id + "): session error: " + syncError.name());
            return new SyncData<>(null, syncError);
        } else if (communityResult != null && communityResult.getData() != null && communityResult.getData().getErrors() != null) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + id + "): api error: " + Arrays.toString(communityResult.getData().getErrors().toArray(new BaseAnswer.Error[]{})));
            return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
        } else {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + id + "): network error: " + SyncError.NETWORK_ERROR.name());
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

}
