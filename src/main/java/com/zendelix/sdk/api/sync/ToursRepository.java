/*
 * Keeps tours in a local sync engine, reads them through paged id-then-content requests, and
 * pushes local changes to the community service and pulls server changes back. newItem,
 * createBlocking and updateBlocking build and store local tours with fresh timestamps and send
 * broadcasts, while the sync hooks (fetchAllIds, fetchObjectsFromServer,
 * create/update/deleteObjectOnServer) turn each blocking CommunityResult into SyncData holding
 * either data or a SyncError. Reading goes through loadIds for a query and then loads contents for
 * each block of ids. Track import, GPX import and GPX export are built as chains of requests in
 * which each step receives the previous step's result, and a null at any step becomes a null
 * result or a typed error.
 */
package com.zendelix.sdk.api.sync;

import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.api.BaseAnswer;
import com.zendelix.sdk.api.ChainedOptionalRequest;
import com.zendelix.sdk.api.ChainedRequest;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.TransformOptionalRequest;
import com.zendelix.sdk.api.TransformRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQueryResult;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.api.util.StreamUtils;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.gpx.GPXData;
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer;
import com.zendelix.sdk.objects.filter.FilterSuggestion;
import com.zendelix.sdk.objects.geojson.GeoJsonFeature;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.objects.geojson.LineString;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.geojson.edit.TourPath;
import com.zendelix.sdk.objects.geojson.edit.TourPathSummary;
import com.zendelix.sdk.objects.ooi.Duration;
import com.zendelix.sdk.objects.ooi.Elevation;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Metrics;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.TourClientEdit;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.ConnectivityUtils;
import com.zendelix.sdk.utils.GeoJsonSimplification;
import com.zendelix.sdk.utils.TimestampUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Repository for {@link Tour}s.
 */
public class ToursRepository extends Repository<Tour> {

    /**
     * Bundle key read by newItem; when true, the new tour's only label is Label.PLAN, otherwise
     * its labels stay null.
     */
    public static final String ARG_IS_PLAN = "is_plan";

    /**
     * Bundle key read by newItem; the flag is written only when the bundle contains this key, so
     * leaving the key out leaves the tour without the flag at all.
     */
    public static final String ARG_IS_ALLOWED_TO_SYNC = "allowed_to_sync";

    /**
     * Bundle key for the new tour's title; if it is missing, the title is null.
     */
    public static final String ARG_TITLE = "title";

    /**
     * Bundle key for the new tour's category id; if it is missing, DEFAULT_CATEGORY_ID is used.
     */
    public static final String ARG_CATEGORY_ID = "category_id";

    /**
     * Bundle key for the new tour's category title; if it is missing, an empty string is used.
     */
    public static final String ARG_CATEGORY_TITLE = "category_title";

    /**
     * Category id that newItem uses when there is no bundle or the bundle has no ARG_CATEGORY_ID.
     */
    public static final String DEFAULT_CATEGORY_ID = "5143";

    /**
     * Returned by objectsBatchSize as this repository's batch size for server object fetches.
     */
    private static final int BATCH_SIZE = 25;

    /**
     * Registers the repository as Type.TOURS; syncLogger is the logger behind every
     * getSyncLogger() line in the sync hooks below.
     */
    public ToursRepository(OAX oa, Logger syncLogger) {
        super(oa, Type.TOURS, syncLogger);
    }

    /**
     * Gives the generic base repository the concrete item class, Tour.
     */
    @Override
    protected Class<Tour> getObjectClass() {
        return Tour.class;
    }

    /**
     * Builds an unsaved tour in memory; nothing reaches the sync engine until it is passed to
     * create.
     */
    @Override
    public Tour newItem(Bundle args) {
        // Each argument checks for a null bundle on its own, so a null bundle gives: title null,
        // category DEFAULT_CATEGORY_ID with title "", and not a plan.
        String title = (args != null ? args.getString(ARG_TITLE) : null);
        String categoryId = (args != null ? args.getString(ARG_CATEGORY_ID, DEFAULT_CATEGORY_ID) : DEFAULT_CATEGORY_ID);
        String categoryTitle = (args != null ? args.getString(ARG_CATEGORY_TITLE, "") : "");
        boolean isPlan = (args != null ? args.getBoolean(ARG_IS_PLAN, false) : false);

        // A non-plan tour gets null labels rather than an empty set.
        Set<Label> labels = isPlan ? CollectionUtils.wrapInSet(Label.PLAN) : null;
        // The engine-generated id is stored both as id and as "localId", so the new tour can be
        // found by its local id before it has a backend id.
        String id = getSyncEngine().generateId();
        Tour.Builder builder = Tour.builder()
                .id(id)
                .set("localId", id)
                .title(title)
                .category(Category.builder()
                        .id(categoryId)
                        .title(categoryTitle)
                        .ooiType(OoiType.TOUR)
                        .build())
                .meta(Meta.builder()
                        .workflow(Meta.WorkflowState.NEW)
                        .build())
                .labels(labels);

        // getBoolean's default of true only applies if the value stored under the key is not a
        // boolean, because the key is already known to be present.
        if (args != null && args.containsKey(ARG_IS_ALLOWED_TO_SYNC)) {
            SyncUtils.setIsAllowedToSync(builder, args.getBoolean(ARG_IS_ALLOWED_TO_SYNC, true));
        }

        return builder.build();
    }

    /**
     * Stores a new tour locally; it returns null without writing anything when
     * SyncUtils.isSyncable rejects the item, or when the engine returns no object.
     */
    @Override
    protected Tour createBlocking(Tour item) {
        if (!SyncUtils.isSyncable(item)) {
            return null;
        }

        // Builders start from the existing meta and timestamp when they exist, so fields other
        // than the two dates are kept.
        Meta.Builder meta = (item.getMeta() != null ? item.getMeta().newBuilder() : Meta.builder());

        Timestamp.Builder timestamp = (item.getMeta() != null && item.getMeta().getTimestamp() != null ? item.getMeta().getTimestamp().newBuilder() : Timestamp.builder());
        // One timestamp value is used for createdAt, lastModifiedAt and the engine's create call,
        // so all three agree exactly.
        String now = TimestampUtils.iso8601Timestamp();
        timestamp = timestamp.createdAt(now).lastModifiedAt(now);

        Tour updatedItem = item.newBuilder()
                .meta(meta.timestamp(timestamp.build()).build())
                .build();
        // The engine gets both the full JSON and the snippet JSON of the stamped tour; the tour
        // returned is parsed from the engine's response, not taken from the input.
        ObjectNode response = getSyncEngine().create(null,
                getDbJson().asJson(updatedItem),
                getDbJson().asSnippetJson(updatedItem),
                now);
        Tour newItem = (response != null ? getDbJson().fromJson(response, Tour.class) : null);

        // The cached ids are refreshed and a create broadcast with the local and backend ids is
        // sent only when the engine returned a stored object.
        if (newItem != null) {
            refreshCachedIds();
            sendCreateBroadcast(SyncUtils.getLocalId(newItem), SyncUtils.getBackendId(newItem));
        }

        return newItem;
    }

    /**
     * Works like createBlocking, but only lastModifiedAt is replaced, so createdAt survives. The
     * write is keyed by the item's local id, and unlike create it does not refresh the cached ids.
     */
    @Override
    protected Tour updateBlocking(Tour item) {
        if (!SyncUtils.isSyncable(item)) {
            return null;
        }

        Meta.Builder meta = (item.getMeta() != null ? item.getMeta().newBuilder() : Meta.builder());

        Timestamp.Builder timestamp = (item.getMeta() != null && item.getMeta().getTimestamp() != null ? item.getMeta().getTimestamp().newBuilder() : Timestamp.builder());
        timestamp = timestamp.lastModifiedAt(TimestampUtils.iso8601Timestamp());

        Tour updatedItem = item.newBuilder()
                .meta(meta.timestamp(timestamp.build()).build())
                .build();
        // The engine row is looked up by the local id, so an item without a local id cannot be
        // matched here.
        ObjectNode response = getSyncEngine().update(SyncUtils.getLocalId(updatedItem),
                getDbJson().asJson(updatedItem),
                getDbJson().asSnippetJson(updatedItem));
        Tour newItem = (response != null ? getDbJson().fromJson(response, Tour.class) : null);

        // An update broadcast is sent only when the engine returned the stored object; on a null
        // response the caller gets null and no broadcast is sent.
        if (newItem != null) {
            sendUpdateBroadcast(SyncUtils.getLocalId(newItem), SyncUtils.getBackendId(newItem));
        }

        return newItem;
    }

    // ------------------------------------------------------------------------
    // Reading
    // ------------------------------------------------------------------------

    /**
     * Loads the specified {@link ToursRepositoryQuery} and paginates the results.
     */
    @NonNull
    public PageableRequest<TourSnippet> loadTourSnippets(@NonNull final ToursRepositoryQuery query) {
        // Same as the two-argument form with no caching options.
        return loadTourSnippets(query, null);
    }

    /**
     * Loads the specified {@link ToursRepositoryQuery} and paginates the results.
     */
    @NonNull
    public PageableRequest<Tour> loadTours(@NonNull final ToursRepositoryQuery query) {
        // Same as the two-argument form with no caching options.
        return loadTours(query, null);
    }

    /**
     * Loads the specified {@link ToursRepositoryQuery} and paginates the results.
     */
    @NonNull
    public PageableRequest<TourSnippet> loadTourSnippets(@NonNull final ToursRepositoryQuery query,
                                                         @Nullable final CachingOptions cachingOptions) {
        // Paging works in two stages: for each page, loadIds runs a block query derived from the
        // original query with that offset and count, and the returned id block is then passed to
        // the contents API for snippets. query.mCount is handed to the pager as its count.
        return RequestFactory.createChainedPagerRequest(
                query.mCount,

                // Loads the data for the given block of ids
                (idBlock) -> getOA().contents().loadTourSnippets(idBlock, cachingOptions),

                // Loads the selected block of ids
                (offset, count) -> loadIds(query.newBlockQuery(offset, count), cachingOptions));
    }

    /**
     * Loads the specified {@link ToursRepositoryQuery} and paginates the results.
     */
    @NonNull
    public PageableRequest<Tour> loadTours(@NonNull final ToursRepositoryQuery query,
                                           @Nullable final CachingOptions cachingOptions) {
        // Same two-stage paging as loadTourSnippets, but each id block is loaded as full tours
        // instead of snippets.
        return RequestFactory.createChainedPagerRequest(
                query.mCount,

                // Loads the data for the given block of ids
                (idBlock) -> getOA().contents().loadTours(idBlock, cachingOptions),

                // Loads the selected block of ids
                (offset, count) -> loadIds(query.newBlockQuery(offset, count), cachingOptions));
    }

    /**
     * Loads only the <b>count</b> of tours for the specified query.
     */
    @NonNull
    public BaseRequest<Integer> loadTourCount(@NonNull final ToursRepositoryQuery query, @Nullable final CachingOptions cachingOptions) {
        // The count is the size of the full id list for the query, so no tour content is loaded.
        BaseRequest<IdListResponse> idListRequest = loadIds(query, cachingOptions);
        return new TransformRequest<IdListResponse, Integer>(idListRequest) {
            @Override
            public Integer to(@Nullable IdListResponse result) {
                // A null response or a null id list counts as 0.
                return (result != null && result.getIds() != null ? result.getIds().size() : 0);
            }
        };
    }

    // ------------------------------------------------------------------------
    // Sync engine
    // ------------------------------------------------------------------------

    @Override
    protected SyncData<List<ResultIdObject>> fetchAllIds() {
        // Blocking call; sync() waits for the community service to answer.
        CommunityResult<IdListAnswer> result = getOA().communityX().synchronization().loadTourIds().sync();
        if (result != null && result.getData() != null) {
            IdListAnswer answer = result.getData();
            List<ResultIdObject> ids = new ArrayList<>();
            // Each id is paired with its last-modified value; when SyncUtils finds none, the fixed
            // text "missing_timestamp" is used, so no entry carries a null timestamp.
            for (IdObject object : answer.getContents()) {
                String lastModifiedAt = SyncUtils.getLastModifiedAt(object);
                if (lastModifiedAt == null) {
                    lastModifiedAt = "missing_timestamp";
                }

                ids.add(new ResultIdObject(object.getId(), lastModifiedAt));
            }

            // The log lists every fetched id through convertIdList, so the line grows with the
            // number of tours.
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): loaded " + ids.size() + " ids (ids = " + convertIdList(ids) + ")");

            return new SyncData<>(ids, null);
        }

        // Only an explicit NOT_LOGGED_IN error is reported as such; every other failure, including
        // a null result, falls through to NETWORK_ERROR.
        if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NOT_LOGGED_IN");

            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        }

        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NETWORK_ERROR");
        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    @Override
    protected int objectsBatchSize() {
        return BATCH_SIZE;
    }

    /**
     * Loads one batch of tours by id and turns each into a ResultObject holding its id, full JSON,
     * snippet JSON and meta last-modified time; error handling follows fetchAllIds.
     */
    @Override
    protected SyncData<List<ResultObject>> fetchObjectsFromServer(final List<String> objectIds) {
        CommunityResult<List<Tour>> result = getOA().communityX().synchronization().loadTours(objectIds).sync();
        if (result != null && result.getData() != null) {

            List<ResultObject> objects = new ArrayList<>();

            // The two JSON lists are later read by the same index as result.getData(), so both
            // conversions must keep the order and length of that list.
            List<ObjectNode> jsons;
            List<ObjectNode> jsonSnippets;

            long firstStart = System.currentTimeMillis();

            // Conversion times in milliseconds are measured around each conversion only for the
            // debug log.
            jsons = getDbJson().asJsons(result.getData());

            long firstEnd = System.currentTimeMillis();

            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": Converting objects back to json took " + (firstEnd - firstStart));

            long secondStart = System.currentTimeMillis();

            jsonSnippets = getDbJson().asSnippetJson(result.getData());

            long secondEnd = System.currentTimeMillis();

            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": Converting objects to snippet-json took " + (secondEnd - secondStart));

            // Index i matches the tour with its full JSON and snippet JSON from the two lists
            // built above.
            for (int i = 0; i < result.getData().size(); i++) {
                Tour object = result.getData().get(i);
                objects.add(new ResultObject(object.getId(),
                        jsons.get(i),
                        jsonSnippets.get(i),
                        SyncUtils.getMetaLastModifiedAt(object)));
            }

            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): loaded " + objects.size() + " ids (ids = " + Arrays.toString(objectIds.toArray()) + ")");

            return new SyncData<>(objects, null);
        }

        if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): error NOT_LOGGED_IN (ids = " + Arrays.toString(objectIds.toArray()) + ")");

            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        }

        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): error NETWORK_ERROR (ids = " + Arrays.toString(objectIds.toArray()) + ")");
        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    /**
     * Sends a delete for the backend id and maps the answer to SyncData.
     */
    @Override
    protected SyncData<DeleteResultObject> deleteObjectOnServer(final String id, final ObjectNode json) {
        CommunityResult<Boolean> result = getOA().communityX().synchronization().deleteTour(id).sync();
        // Success needs the data to be Boolean TRUE; a FALSE answer with no NOT_LOGGED_IN error is
        // reported as NETWORK_ERROR.
        if (result != null && result.getData() != null && result.getData()) {
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + id + "): successfully deleted");

            return new SyncData<>(new DeleteResultObject(id, null), null);
        }

        // The session check runs only after the success check, so a result holding both TRUE data
        // and an error still counts as deleted.
        if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + id + "): error NOT_LOGGED_IN");

            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        }

        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + id + "): error NETWORK_ERROR");
        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    /**
     * Uploads a local tour as a new server object. The steps are: validate it, prepare images and
     * meta, clean the path if it changed, strip the local ids, send the upload, then map the
     * stored images back onto the server's answer.
     */
    @Override
    protected SyncData<ResultObject> createObjectOnServer(final ObjectNode json, final String localId) {
        // A tour that is not syncable or not allowed to sync gives CONTINUE_WITH_OBJECT_ERROR, not
        // a hard error, and nothing is uploaded.
        Tour item = getDbJson().fromJson(json, Tour.class);
        if (!SyncUtils.isSyncable(item) || !SyncUtils.isAllowedToSync(item)) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): tour is not valid: " + json.toString());

            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // Images, upload json, convert
        ImageUploadHelper imageUploadHelper = ImageUploadHelper.createBlocking(getOA().getContext(), item);

        // Setup meta
        Meta.Builder meta = (item.getMeta() != null ? item.getMeta().newBuilder() : Meta.builder());
        // The local id travels in meta.externalInfo, since the id fields themselves are cleared
        // before upload below.
        meta = meta.externalInfo(IdObject.builder()
                .id(SyncUtils.getLocalId(item))
                .build());

        // An unmodified path is uploaded as it is; only a modified path goes through
        // SyncUtils.preparePathForUpload.
        TourPath path = item.getPath();
        if (path.isModified()) {
            TourPath cleanedPath = SyncUtils.preparePathForUpload(getOA().getContext(), item.getPath());
            // If preparing the path gives null, the tour is skipped with
            // CONTINUE_WITH_OBJECT_ERROR and no request is sent.
            if (cleanedPath == null) {
                getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): tour.path is not valid: " + json.toString());

                return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
            }

            // The cleaned path is marked modified again, because the rebuilt copy is not assumed
            // to carry the flag.
            path = cleanedPath.newBuilder().isModified(true).build();
        }

        // Overwrite summary info in search indexes
        TourPath.Meta updatePathMeta = path.getMeta()
                .newBuilder()
                .summary(path.getMeta().getSummary(), true)
                .build();
        // Whatever branch was taken, the uploaded path is marked modified and its summary is set
        // again with the flag true, as the search-index comment above describes.
        TourPath updatePath = path.newBuilder().isModified(true).meta(updatePathMeta).build();

        // id and "localId" are cleared so the server assigns its own id; the images are swapped
        // for the forms ImageUploadHelper prepared for upload.
        Tour updatedItem = (item.newBuilder()
                .id(null)
                .set("localId", null)
                .primaryImage(imageUploadHelper.getUploadPrimaryImage())
                .images(imageUploadHelper.getUploadImages())
                .path(updatePath)
                .meta(meta.build()))
                .build();
        // This JSON, built from the cleared copy, is the whole request body.
        ObjectNode uploadJson = SyncUtils.asUploadJson(updatedItem);

        // Request
        CommunityResult<SyncAnswer<Tour>> result = getOA().communityX().synchronization().createTour(uploadJson).sync();
        // Success needs a returned object; the ResultObject is built from the server's tour, not
        // the local one, so its id is the backend id.
        if (result != null && result.getData() != null && result.getData().getObject() != null) {
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(id=" + result.getData().getObject().getId() + "): successfully created");

            // The server's tour has its images and primary image rebuilt from the helper's local
            // image data, so they are not lost in the stored copy.
            Tour tour = result.getData().getObject();

            // Convert media objects
            updatedItem = tour.newBuilder()
                    .images(imageUploadHelper.createResultImages(tour))
                    .primaryImage(imageUploadHelper.createResultPrimaryImage(tour))
                    .build();

            ResultObject resultObject = new ResultObject(updatedItem.getId(),
                    getDbJson().asJson(updatedItem),
                    getDbJson().asSnippetJson(updatedItem),
                    SyncUtils.getMetaLastModifiedAt(updatedItem));
            return new SyncData<>(resultObject, null);
        }

        // Checks run in this order: a returned object, then any session error (NOT_LOGGED_IN,
        // otherwise UNKNOWN_ERROR), then API errors listed in the answer, then NETWORK_ERROR for
        // everything else.
        if (result != null && result.getError() != null) {
            SyncError error = (result.getError() == CommunityResult.Error.NOT_LOGGED_IN) ? SyncError.NOT_LOGGED_IN : SyncError.UNKNOWN_ERROR;
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): session error: " + error.name());

            return new SyncData<>(null, error);
        }

        // API validation errors in the answer become CREATE_OR_UPDATE_ON_SERVER_FAILED, and the
        // whole error list is logged.
        if (result != null && result.getData() != null && result.getData().getErrors() != null) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): api error: " + Arrays.toString(result.getData().getErrors().toArray(new BaseAnswer.Error[0])));

            return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
        }

        // Reached for a null result, or a result with neither an object, an error nor an error
        // list.
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): network error: NETWORK_ERROR");

        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    /**
     * Sends a changed tour to the server under its backend id. The validation, image handling and
     * error mapping are the same as in createObjectOnServer; the patches and lastModifiedAt are
     * not passed on.
     */
    @Override
    protected SyncData<ResultObject> updateObjectOnServer(final String id, final ObjectNode json, final List<SyncPatch> patches, final String lastModifiedAt) {
        // The whole tour JSON is parsed and uploaded, not just the diff in patches.
        Tour item = getDbJson().fromJson(json, Tour.class);
        if (!SyncUtils.isSyncable(item) || !SyncUtils.isAllowedToSync(item)) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + id + "): tour is not valid: " + json.toString());

            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // Images, upload json, convert
        ImageUploadHelper imageUploadHelper = ImageUploadHelper.createBlocking(getOA().getContext(), item);

        // Setup meta
        Meta.Builder meta = (item.getMeta() != null ? item.getMeta().newBuilder() : Meta.builder());
        // externalInfo is cleared on update, while create fills it with the local id.
        meta = meta.externalInfo(null);

        // Only "localId" is cleared; id stays, matching the id used in the request. Unlike create,
        // the path always goes through preparePathForUpload and its summary is not set again.
        Tour updatedItem = (item.newBuilder()
                .set("localId", null)
                .primaryImage(imageUploadHelper.getUploadPrimaryImage())
                .images(imageUploadHelper.getUploadImages())
                .path(SyncUtils.preparePathForUpload(getOA().getContext(), item.getPath()))
                .meta(meta.build()))
                .build();
        ObjectNode uploadJson = SyncUtils.asUploadJson(updatedItem);

        // Request
        CommunityResult<SyncAnswer<Tour>> result = getOA().communityX().synchronization().updateTour(id, uploadJson).sync();
        // Success is handled as in create: the server's tour has its image fields rebuilt from the
        // helper before being stored as the result.
        if (result != null && result.getData() != null && result.getData().getObject() != null) {
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + id + "): successfully updated");

            Tour tour = result.getData().getObject();

            // Convert media objects
            updatedItem = tour.newBuilder()
                    .images(imageUploadHelper.createResultImages(tour))
                    .primaryImage(imageUploadHelper.createResultPrimaryImage(tour))
                    .build();

            ResultObject resultObject = new ResultObject(updatedItem.getId(),
                    getDbJson().asJson(updatedItem),
                    getDbJson().asSnippetJson(updatedItem),
                    SyncUtils.getMetaLastModifiedAt(updatedItem));
            return new SyncData<>(resultObject, null);
        }

        // Same error order as create: a session error first, then API errors, then NETWORK_ERROR.
        if (result != null && result.getError() != null) {
            SyncError error = (result.getError() == CommunityResult.Error.NOT_LOGGED_IN) ? SyncError.NOT_LOGGED_IN : SyncError.UNKNOWN_ERROR;
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + id + "): session error: " + error.name());

            return new SyncData<>(null, error);
        }

        // API errors from the update become CREATE_OR_UPDATE_ON_SERVER_FAILED, with the list in
        // the log.
        if (result != null && result.getData() != null && result.getData().getErrors() != null) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + id + "): api error: " + Arrays.toString(result.getData().getErrors().toArray(new BaseAnswer.Error[0])));

            return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
        }

        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + id + "): network error: NETWORK_ERROR");

        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    /**
     * "geoJson" and "track" are added to the base set of keys the diff leaves out.
     */
    @Override
    protected Set<String> blacklistedKeysForDiff() {
        Set<String> blacklist = super.blacklistedKeysForDiff();
        blacklist.add("geoJson");
        blacklist.add("track");
        return blacklist;
    }

    /**
     * Returns null for every tag and id, reporting no error and doing no queue work.
     */
    @Override
    protected @Nullable SyncError handleQueue(SyncEngineQueueStore.Tag tag, String id, List<ObjectNode> jsonObjects) {
        // no-op
        return null;
    }

    /**
     * Sets the allowed to sync flag for all tours that don't have it yet, using a blocking query.
     * Tours whose local or backend id is contained in `localIds` are excluded.
     */
    @NonNull
    public BaseRequest<Void> setAllAllowedToSyncExcept(@NonNull final String... localIds) {
        // LinkedHashMap from property name to the ids to exclude; while it is empty, the query
        // below excludes nothing.
        Map<String, Set<String>> localIdsAndBackendIds = new LinkedHashMap<>();

        // Null entries are dropped. For example, ("a", null) leaves {"a"}, while (null) alone
        // leaves an empty set and no exclusion.
        if (localIds != null && localIds.length > 0) {
            Set<String> localIdSet = new HashSet<>(Arrays.asList(localIds));
            CollectionUtils.removeNulls(localIdSet);

            // The same set is used for both localId and backendId, so a passed id excludes a tour
            // whichever of the two it matches.
            if (!localIdSet.isEmpty()) {
                localIdsAndBackendIds.put("localId", localIdSet);
                localIdsAndBackendIds.put("backendId", localIdSet);
            }
        }

        // The boolean property path comes out as "json.isAllowedToSync", the flag inside the
        // stored JSON.
        SyncEngineObjectStoreQuery query = SyncEngineObjectStoreQuery.builder()
                .falseBooleanProperties(CollectionUtils.wrapInSet(String.format(Locale.ENGLISH,
                        "json.%s",
                        "isAllowedToSync")))
                .noneOfStringProperties(localIdsAndBackendIds)
                .build();

        // The engine query runs here, when this method is called, not when the returned request is
        // executed.
        List<SyncEngineObjectStoreQueryResult> result = getSyncEngine().query(query);

        List<BaseRequest<Tour>> requests = new ArrayList<>();
        // One chained request per matching row: load by local id, then update only if the loaded
        // tour still is not allowed to sync.
        for (SyncEngineObjectStoreQueryResult row : result) {
            // The second check inside with() lets a tour that changed between the query and the
            // load be passed through unchanged as a ResultRequest.
            BaseRequest<Tour> request = new ChainedRequest<Tour, Tour>(load(row.getString("localId"))) {
                @Override
                public BaseRequest<Tour> with(@NonNull Tour result) {
                    // The tour is rebuilt with the flag set to true and saved through this
                    // repository's update, which stamps a new lastModifiedAt.
                    if (!SyncUtils.isAllowedToSync(result)) {
                        Tour.Builder builder = result.newBuilder();
                        result = SyncUtils.setIsAllowedToSync(builder, true).build();
                        return ToursRepository.this.update(result);
                    }

                    return new ResultRequest<>(result);
                }
            };
            requests.add(request);
        }

        // All row requests are handed to util().iterative; when no rows matched, the list is
        // empty.
        return getOA().util().iterative(requests);
    }

    /**
     * Imports the {@link Track} with the given ID as a {@link Tour}.
     */
    @NonNull
    public BaseRequest<Tour> importTrack(@NonNull final String trackId) {
        // The track comes from the shared tracks repository of RepositoryManager for this context.
        final RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());
        BaseRequest<Track> trackRequest = repositoryManager.getTracks().load(trackId);

        ChainedOptionalRequest<Track, Tour> tourFromTrackRequest = new ChainedOptionalRequest<Track, Tour>(trackRequest) {

            @Override
            public BaseRequest<Tour> with(@Nullable final Track track) {
                // A missing track or a track with no path ends the chain with a null result;
                // nothing is created.
                if (track == null) {
                    return RequestFactory.createResultRequest(null);
                }

                TourPath path = track.getPath();
                if (path == null) {
                    return RequestFactory.createResultRequest(null);
                }

                // Simplification and building the tour run inside util().block, off the calling
                // request's chain step.
                return getOA().util().block(() -> {
                    // Simplify tour path.
                    List<Segment> simplifiedSegments = new ArrayList<>();
                    // Segments with no main feature collection are skipped, so the imported path
                    // can have fewer segments than the track.
                    for (Segment segment : path.getSegments()) {
                        GeoJsonFeatureCollection mainFeatureCollection = segment.getMain();
                        if (mainFeatureCollection == null) {
                            continue;
                        }

                        List<GeoJsonFeature> features = new ArrayList<>();
                        for (GeoJsonFeature feature : mainFeatureCollection.getFeatures()) {
                            // Each feature's joined coordinates are simplified, and the feature is
                            // replaced by a fresh LineString feature, so only its geometry is
                            // kept.
                            List simplifiedCoordinates = GeoJsonSimplification.simplify(feature.joinedCoordinates());
                            feature = LineString.builder().coordinates(simplifiedCoordinates).build().asFeature();
                            features.add(feature);
                        }

                        mainFeatureCollection = mainFeatureCollection.newBuilder()
                                .features(features)
                                .build();
                        // The segment keeps its other fields, and only its main collection is
                        // replaced.
                        simplifiedSegments.add(segment.newBuilder().from(mainFeatureCollection).build());
                    }

                    // The path meta is copied from the track with originalTourId set to the track
                    // id, which links the new tour to its source.
                    TourPath simplifiedPath = TourPath.builder()
                            .segments(simplifiedSegments)
                            .meta(path.getMeta()
                                    .newBuilder()
                                    .originalTourId(trackId)
                                    .build())
                            .build();

                    // Copy necessary fields from track.
                    TourPathSummary simplifiedSummary = simplifiedPath.getMeta().getSummary();
                    // Tour metrics come from the simplified path's summary, with lengths and
                    // heights rounded to whole numbers; for example, a length of 1234.6 becomes
                    // 1235.
                    Metrics metrics = Metrics.builder()
                            .length((int) Math.round(simplifiedSummary.getLength()))
                            .duration(Duration.builder().minimal(simplifiedSummary.getDuration()).build())
                            .elevation(Elevation.builder()
                                    .ascent((int) Math.round(simplifiedSummary.getAscent()))
                                    .descent((int) Math.round(simplifiedSummary.getDescent()))
                                    .maxAltitude((int) Math.round(simplifiedSummary.getMaxAltitude()))
                                    .minAltitude((int) Math.round(simplifiedSummary.getMinAltitude()))
                                    .build())
                            .build();

                    TourPathSummary originalSummary = path.getMeta().getSummary();
                    // The client-edit metrics keep the original track summary. Its duration is the
                    // track's moving time when present, otherwise the simplified duration.
                    Metrics clientEditMetrics = Metrics.builder()
                            .length((int) Math.round(originalSummary.getLength()))
                            .duration(Duration.builder()
                                    .minimal(originalSummary.getMovingTime() != null ? originalSummary.getMovingTime() : simplifiedSummary.getDuration())
                                    .build())
                            .elevation(Elevation.builder()
                                    .ascent((int) Math.round(originalSummary.getAscent()))
                                    .descent((int) Math.round(originalSummary.getDescent()))
                                    .maxAltitude((int) Math.round(originalSummary.getMaxAltitude()))
                                    .minAltitude((int) Math.round(originalSummary.getMinAltitude()))
                                    .build())
                            .build();

                    // The category is copied with its type switched to TOUR; texts, waypoints,
                    // images and point are carried over from the track.
                    Tour tour = Tour.builder()
                            .category(track.getCategory().newBuilder().ooiType(OoiType.TOUR).build())
                            .title(track.getTitle())
                            .point(track.getPoint())
                            .texts(track.getTexts())
                            .waypoints(track.getWaypoints())
                            .images(track.getImages())
                            .metrics(metrics)
                            .clientEdit(TourClientEdit.builder().metrics(clientEditMetrics).build())
                            .path(simplifiedPath)
                            .build();

                    // Tags are generated only after the tour is built, because
                    // Utils.generateTagsFor reads the finished tour.
                    tour = tour.newBuilder()
                            .properties(Utils.generateTagsFor(getOA().getContext(), tour))
                            .build();

                    return tour;
                });
            }
        };

        // The built tour is saved through create; a null tour, or a null request from create,
        // gives a null result instead of failing.
        return new ChainedOptionalRequest<Tour, Tour>(tourFromTrackRequest) {
            @Override
            public BaseRequest<Tour> with(@Nullable Tour tour) {
                BaseRequest<Tour> next = (tour != null) ? create(tour) : null;
                if (next == null) {
                    next = RequestFactory.createResultRequest(null);
                }

                return next;
            }
        };
    }

    /**
     * Imports a GPX file from the given {@link Uri} as a {@link Tour}.
     */
    @NonNull
    public BaseRequest<GPXImport> importGPXTrack(@NonNull final Uri uri) {
        // Same as the two-argument form, saving the imported tour.
        return importGPXTrack(uri, true);
    }

    /**
     * Imports a GPX file from the given {@link Uri} as a {@link Tour},
     * optionally storing the imported tour.
     */
    @NonNull
    public BaseRequest<GPXImport> importGPXTrack(@NonNull final Uri uri, final boolean importAsTour) {
        // Prepare the GPXData object using the given Uri

        BaseRequest<GPXData> gpxDataFromUri = getOA().util().block(() -> {
            // The step gives null on any read failure: no bytes, a SecurityException from the
            // content provider, or an empty encoding. The next step reports all of these as
            // INVALID_FILE.
            String encodedString;

            try {
                // Load bytes from the Uri and convert it into a Base64 encoded String
                byte[] bytes = StreamUtils.getBytesFromUri(getOA().getContext(), uri);
                if (bytes == null) {
                    return null;
                }
                // The file is sent as Base64 text because GPXData carries it as a string.
                encodedString = Base64.encodeToString(bytes, 0);
            } catch (SecurityException se) {
                return null;
            }

            if (encodedString == null || encodedString.isEmpty()) {
                return null;
            }

            // Return the GPXData object using the last path segment as the
            // filename and the Base64 encoded String as the data parameter
            return GPXData.builder()
                    .filename(uri.getLastPathSegment())
                    .data(encodedString)
                    .build();
        });

        // Chain: the read result, then the server import, then conversion to a Tour, then an
        // optional local save.
        ChainedOptionalRequest<GPXData, GPXImport> importTourFromGPXTrack = new ChainedOptionalRequest<GPXData, GPXImport>(gpxDataFromUri) {
            @Override
            public BaseRequest<GPXImport> with(@Nullable GPXData result) {
                // A file that could not be read gives INVALID_FILE without any network call.
                if (result == null) {
                    return new ResultRequest<GPXImport>(
                            new GPXImport(null, GPXImport.Error.INVALID_FILE));
                }

                // The server parses the GPX and answers with tour JSON.
                BaseRequest<CommunityResult<ObjectNode>> gpxImportRequest = getOA().communityX().gpx().importTrack(result);
                return new ChainedOptionalRequest<CommunityResult<ObjectNode>, GPXImport>(gpxImportRequest) {
                    @Override
                    public BaseRequest<GPXImport> with(@Nullable CommunityResult<ObjectNode> result) {
                        // Connectivity is checked only after the request has finished, so a
                        // request that succeeded while the device then went offline is still
                        // reported as NETWORK_ERROR.
                        if (result == null || !ConnectivityUtils.isNetworkAvailable(getOA().getContext())) {
                            return new ResultRequest<GPXImport>(
                                    new GPXImport(null, GPXImport.Error.NETWORK_ERROR));
                        }

                        // With no data, only NOT_LOGGED_IN is told apart; any other server failure
                        // is reported as INVALID_FILE.
                        if (result.getData() == null) {
                            GPXImport.Error error = (result.getError() == CommunityResult.Error.NOT_LOGGED_IN)
                                    ? GPXImport.Error.NOT_LOGGED_IN
                                    : GPXImport.Error.INVALID_FILE;

                            return new ResultRequest<GPXImport>(
                                    new GPXImport(null, error));
                        }

                        // Try to convert the response into a Tour object
                        ObjectMapper objectMapper = ObjectMappers.getSharedMapper();
                        // The server JSON is mapped to Tour with the shared mapper, then tags are
                        // generated for it before it is saved or returned.
                        Tour importedTour = objectMapper.convertValue(result.getData(), Tour.class);

                        // Add tags to the imported tour
                        importedTour = importedTour.newBuilder()
                                .properties(Utils.generateTagsFor(getOA().getContext(), importedTour))
                                .build();

                        // When importAsTour is true, the tour is saved through create and the
                        // saved copy is returned; a null request or a null saved tour gives
                        // UNKNOWN.
                        if (importAsTour) {
                            BaseRequest<Tour> importTourRequest = create(importedTour);
                            if (importTourRequest != null) {
                                return new TransformOptionalRequest<Tour, GPXImport>(importTourRequest) {
                                    @Override
                                    public GPXImport to(@Nullable Tour result) {
                                        if (result != null) {
                                            return new GPXImport(result, null);
                                        } else {
                                            return new GPXImport(
                                                    null, GPXImport.Error.UNKNOWN);
                                        }
                                    }
                                };
                            } else {
                                return new ResultRequest<GPXImport>(new GPXImport(null, GPXImport.Error.UNKNOWN));
                            }
                        } else {
                            // When importAsTour is false, the parsed tour is returned without
                            // being stored, so it has no local id from the engine.
                            return new ResultRequest<GPXImport>(
                                    new GPXImport(importedTour, null));
                        }
                    }
                };
            }
        };

        return importTourFromGPXTrack;
    }

    /**
     * Suggestions are the category suggestions built from the sync engine for the given id list
     * and base query.
     */
    @Override
    protected List<FilterSuggestion> generateSuggestions(IdListResponse idList, RepositoryQuery baseQuery) {
        return FilterSuggestionGenerator.generateCategorySuggestions(getSyncEngine(), idList, baseQuery);
    }


    /**
     * Result of a GPX export.
     */
    public static class GPXExport {

        /**
         * The GPX export errors.
         */
        public static enum Error {
            /**
             * The user is not logged in.
             */
            NOT_LOGGED_IN,
            /**
             * Invalid file.
             */
            INVALID_FILE,
            /**
             * Network error.
             */
            NETWORK_ERROR,
            /**
             * Tour is not synced.
             */
            UNSYNCED_CONTENT,
            /**
             * Unknown error.
             */
            UNKNOWN
        }

        /**
         * In every GPXExport built in this class, exactly one of file and error is non-null; the
         * file is set only after the bytes were written.
         */
        private final File mFile;
        private final Error mError;


        /**
         * Main constructor.
         */
        public GPXExport(@Nullable final File file, @Nullable final Error error) {
            mFile = file;
            mError = error;
        }

        /**
         * @return the exported file.
         */
        @Nullable
        public final File getFile() {
            return mFile;
        }

        /**
         * @return the error (if any).
         */
        @Nullable
        public final Error getError() {
            return mError;
        }
    }

    /**
     * Result of a GPX import.
     */
    public static class GPXImport {

        /**
         * The GPX import errors.
         */
        public static enum Error {
            /**
             * The user is not logged in.
             */
            NOT_LOGGED_IN,
            /**
             * Invalid file.
             */
            INVALID_FILE,
            /**
             * Network error.
             */
            NETWORK_ERROR,
            /**
             * Unknown error.
             */
            UNKNOWN
        }

        /**
         * In every GPXImport built in this class, either a tour or an error is set, never both.
         */
        private final Tour mData;
        private final Error mError;


        /**
         * Main constructor.
         */
        public GPXImport(@Nullable final Tour data, @Nullable final Error error) {
            mData = data;
            mError = error;
        }

        /**
         * @return the imported object.
         */
        @Nullable
        public final Tour getData() {
            return mData;
        }

        /**
         * @return the error (if any).
         */
        @Nullable
        public final Error getError() {
            return mError;
        }
    }

    /**
     * Exports the {@link Tour} with the given ID to a GPX file.
     * Currently only works for tours that are synced.
     */
    @NonNull
    public BaseRequest<GPXExport> exportGPXTrack(@NonNull final String localOrBackendId, @NonNull final File file, @Nullable final OoiType ooiType) {
        // Stops early with INVALID_FILE when there is no target file; no request is made.
        if (file == null) {
            return new ResultRequest<>(new GPXExport(null, GPXExport.Error.INVALID_FILE));
        }

        // Missing parent directories are created first, so a new file can be opened in a folder
        // that does not exist yet.
        if (!file.exists()) {
            File parentFile = file.getParentFile();
            if (parentFile != null) {
                parentFile.mkdirs();
            }
        }

        // A directory cannot be written as the GPX file, so it is rejected before any request.
        if (file.isDirectory()) {
            return new ResultRequest<GPXExport>(new GPXExport(null, GPXExport.Error.INVALID_FILE));
        }

        // A backend id is used as it is; a local id is replaced by its mapped backend id below.
        BaseRequest<String> ensureId = new ResultRequest<>(localOrBackendId);

        // Mapping runs in a blocking step; anything other than exactly one mapped id gives null,
        // meaning the tour has no backend id yet.
        if (SyncUtils.isLocalId(localOrBackendId)) {
            ensureId = getOA().util().block(() -> {
                final RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());
                List<String> mapped = repositoryManager.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(localOrBackendId));
                return (mapped != null && mapped.size() == 1) ? mapped.get(0) : null;
            });
        }

        return new ChainedOptionalRequest<String, GPXExport>(ensureId) {
            @Override
            public BaseRequest<GPXExport> with(@Nullable String tourId) {
                // Export needs a backend id, so a tour that has never synced gives
                // UNSYNCED_CONTENT.
                if (tourId == null) {
                    return new ResultRequest<GPXExport>(new GPXExport(null, GPXExport.Error.UNSYNCED_CONTENT));
                }

                // Checks on the export answer run in this order: no result gives NETWORK_ERROR, no
                // data gives NOT_LOGGED_IN or UNKNOWN, no encoded content gives UNKNOWN, and
                // otherwise the content is written to the file.
                return getOA().util().afterOptional(getOA().communityX().gpx().exportTrack(tourId, ooiType), (result) -> {
                    if (result == null) {
                        return new GPXExport(null, GPXExport.Error.NETWORK_ERROR);
                    }

                    if (result.getData() == null) {
                        GPXExport.Error error = (result.getError() == CommunityResult.Error.NOT_LOGGED_IN)
                                ? GPXExport.Error.NOT_LOGGED_IN
                                : GPXExport.Error.UNKNOWN;

                        return new GPXExport(null, error);
                    }

                    // The server sends the GPX file as Base64 text inside the answer's data.
                    String encodedString = result.getData().getData();
                    if (encodedString == null) {
                        return new GPXExport(null, GPXExport.Error.UNKNOWN);
                    }

                    byte[] data = Base64.decode(encodedString, 0);

                    // FileOutputStream replaces any existing content of the file with the decoded
                    // bytes.
                    try (FileOutputStream fileOutputStream = new FileOutputStream(file);
                         ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data)) {

                        StreamUtils.copyStream(byteArrayInputStream, fileOutputStream);

                        fileOutputStream.flush();
                        fileOutputStream.close();
                        byteArrayInputStream.close();
                    } catch (IOException e) {
                        // A write failure is printed and reported as UNKNOWN, with no file
                        // returned.
                        e.printStackTrace();
                        return new GPXExport(null, GPXExport.Error.UNKNOWN);
                    }

                    return new GPXExport(file, null);
                });
            }
        };
    }
}
