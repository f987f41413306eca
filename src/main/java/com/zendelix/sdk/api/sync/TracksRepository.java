/*
 * Keeps Track objects in the local sync engine store and moves them to and from the community
 * synchronization backend. Local writes stamp meta timestamps, pass full and snippet JSON to the
 * sync engine, and broadcast the change. Reads return pageable requests that first load one block
 * of ids and then load tracks or snippets for those ids. During synchronization the base
 * Repository calls the fetch, create, update and delete hooks; each one makes a blocking backend
 * call and wraps its outcome in SyncData, holding either a payload or a SyncError. Uploads drop
 * local identifiers, swap images through ImageUploadHelper and prepare the path before sending.
 */
package com.zendelix.sdk.api.sync;

import android.os.Bundle;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.api.BaseAnswer;
import com.zendelix.sdk.api.ChainedRequest;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.TransformRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.query.TracksRepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQueryResult;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer;
import com.zendelix.sdk.objects.filter.FilterSuggestion;
import com.zendelix.sdk.objects.geojson.edit.TourPath;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The {@link TracksRepository} provides access to {@link Track} objects.
 * <p>
 * Tracks carry an "allowed to sync" flag (see {@link SyncUtils#isAllowedToSync(IdObject)}).
 * Only tracks that are allowed to sync are uploaded to the backend. The flag can be set for all
 * stored tracks using {@link #setAllAllowedToSyncExcept(String...)}.
 */
public class TracksRepository extends Repository<Track>
{
    /**
     * Returned by objectsBatchSize() as the batch size for track objects.
     */
    private static final int BATCH_SIZE = 25;

    /**
     * Category id that newItem uses when args is null or has no ARG_CATEGORY_ID entry.
     */
    public static final String DEFAULT_CATEGORY_ID = "5643";
    /**
     * The ARG_ keys are Bundle keys read by newItem; each one is optional.
     */
    public static final String ARG_TITLE = "title";
    public static final String ARG_CATEGORY_ID = "category_id";
    public static final String ARG_CATEGORY_TITLE = "category_title";

    /**
     * Indicates, if the track is allowed to be synchronized with the backend (Boolean).<br>
     *
     * @see SyncUtils#setIsAllowedToSync(Track.Builder, boolean)
     */
    public static final String ARG_IS_ALLOWED_TO_SYNC = "allowed_to_sync";

    /**
     * Passes Type.TRACKS to the base class, which ties this repository to the track type and its
     * mIdentifier used in the sync log lines.
     */
    public TracksRepository(OAX oa, Logger syncLogger)
    {
        super(oa, Repository.Type.TRACKS, syncLogger);
    }

    @Override
    protected Class<Track> getObjectClass()
    {
        return Track.class;
    }

    @Override
    protected int objectsBatchSize()
    {
        return BATCH_SIZE;
    }

    @Override
    public Track newItem(Bundle args)
    {
        // With null args the title stays null and the category falls back to DEFAULT_CATEGORY_ID
        // with an empty title.
        String newTitle = args != null ? args.getString(ARG_TITLE) : null;
        // Bundle.getString(key, default) returns the default when the key is absent or mapped to
        // null, so a null category id in args still yields DEFAULT_CATEGORY_ID.
        String defaultCategoryId = args != null ? args.getString(ARG_CATEGORY_ID, DEFAULT_CATEGORY_ID) : DEFAULT_CATEGORY_ID;
        String defaultCategoryTitle = args != null ? args.getString(ARG_CATEGORY_TITLE, "") : "";

        // The generated id is used both as the object id and as the "localId" property, so the
        // item can be addressed locally before it has any backend id.
        String localId = getSyncEngine().generateId();

        // Builds the track in memory only; nothing is stored until create is called, and the meta
        // starts in workflow state NEW.
        Track.Builder trackBuilder = Track.<Track.Builder>builder()
                .id(localId)
                .set("localId", localId)
                .title(newTitle)
                .category(Category.builder().id(defaultCategoryId).title(defaultCategoryTitle).ooiType(OoiType.TRACK).build())

                .meta(Meta.builder()
                        .workflow(Meta.WorkflowState.NEW)
                        .build());

        // SyncFlag
        if (args != null && args.containsKey(ARG_IS_ALLOWED_TO_SYNC)) {
            // The flag is set only when the key is present, so without it the track keeps no
            // explicit flag. Because containsKey was checked first, the default true applies only
            // if the stored value is not a boolean.
            SyncUtils.setIsAllowedToSync(trackBuilder, args.getBoolean(ARG_IS_ALLOWED_TO_SYNC, true));
        }

        // The returned track is unsaved, so callers must pass it to create before the sync engine
        // knows about it.
        return trackBuilder.build();
    }

    /**
     * Stores a new track.
     * <p>
     * When the track is not {@link SyncUtils#isSyncable(IdObject)}, the method returns {@code null}.
     * <p>
     * The "createdAt" and "lastModifiedAt" {@link Timestamp} values are set to the current time.
     *
     * @param track the new track
     * @return the stored track, or null if an error occurs
     * @see SyncUtils
     * @see Timestamp
     */
    @Override
    protected Track createBlocking(Track track)
    {
        // Rejects tracks that fail the syncable check before any store write, so no broadcast is
        // sent and the cached ids stay unchanged.
        if (!SyncUtils.isSyncable(track)) {
            return null;
        }

        // Starts from the existing meta, so fields such as the NEW workflow state set by newItem
        // survive; only the timestamp is replaced.
        Meta.Builder synchronizationMetaBuilder = track.getMeta() != null ? track.getMeta().newBuilder() : Meta.builder();

        // set internal createdAt and lastModifiedAt timestamps
        Timestamp.Builder synchronizationTimestampBuilder = track.getMeta() != null && track.getMeta().getTimestamp() != null ?
                track.getMeta().getTimestamp().newBuilder() : Timestamp.builder();
        // One timestamp string serves as createdAt, lastModifiedAt and the lastModifiedAt argument
        // to the engine, so all three values are equal for a new track.
        String now = TimestampUtils.iso8601Timestamp();
        synchronizationTimestampBuilder.createdAt(now);
        synchronizationTimestampBuilder.lastModifiedAt(now);

        synchronizationMetaBuilder.timestamp(synchronizationTimestampBuilder.build());
        Track synchronizationTrack = track.newBuilder()
                .meta(synchronizationMetaBuilder.build())
                .build();

        // Passes null as localId, and the engine's returned node, not the input track, becomes the
        // result.
        ObjectNode resultNode = getSyncEngine().create(
                null, // localId
                getDbJson().asJson(synchronizationTrack), // objectJson
                getDbJson().asSnippetJson(synchronizationTrack), // objectSnippetJson
                now // lastModifiedAt
        );
        // A null node from the engine turns into a null result, which the caller sees as an error.
        Track result = resultNode != null ? getDbJson().fromJson(resultNode, Track.class) : null;
        if (result != null) {
            // New ids enter the cache only on create; updateBlocking does not call this because an
            // update keeps the same set of ids.
            refreshCachedIds();
            sendCreateBroadcast(SyncUtils.getLocalId(result), SyncUtils.getBackendId(result));
        }
        return result;
    }

    /**
     * Updates the track in the backing store and returns the stored object, or null if an error occurs.
     * <p>
     * When the track is not {@link SyncUtils#isSyncable(IdObject)}, the method returns {@code null}.
     * <p>
     * The "lastModifiedAt" {@link Timestamp} value is set to the current time.
     *
     * @param track the modified track
     * @return the updated track or null if an error occurs
     * @see SyncUtils
     * @see Timestamp
     */
    @Override
    protected Track updateBlocking(Track track)
    {
        // Same guard as createBlocking: tracks that fail the syncable check return null without
        // touching the store.
        if (!SyncUtils.isSyncable(track)) {
            return null;
        }

        Meta.Builder synchronizationMetaBuilder = track.getMeta() != null ? track.getMeta().newBuilder() : Meta.builder();

        // set internal lastModifiedAt timestamp
        Timestamp.Builder synchronizationTimestampBuilder = track.getMeta() != null && track.getMeta().getTimestamp() != null ?
                track.getMeta().getTimestamp().newBuilder() : Timestamp.builder();
        // Only lastModifiedAt changes; createdAt is kept from the existing timestamp. When the
        // meta or timestamp is null, the new Timestamp holds only lastModifiedAt.
        String now = TimestampUtils.iso8601Timestamp();
        synchronizationTimestampBuilder.lastModifiedAt(now);

        synchronizationMetaBuilder.timestamp(synchronizationTimestampBuilder.build());
        Track synchronizationTrack = track.newBuilder()
                .meta(synchronizationMetaBuilder.build())
                .build();

        // The stored object is addressed by the track's localId, so a track without one cannot be
        // matched in the store.
        ObjectNode resultNode = getSyncEngine().update(
                SyncUtils.getLocalId(synchronizationTrack),
                getDbJson().asJson(synchronizationTrack), // objectJson
                getDbJson().asSnippetJson(synchronizationTrack) // objectSnippetJson
        );
        Track result = resultNode != null ? getDbJson().fromJson(resultNode, Track.class) : null;
        if (result != null) {
            // Broadcasts both ids of the stored result, so listeners get the backend id once the
            // track has been synced.
            sendUpdateBroadcast(SyncUtils.getLocalId(result), SyncUtils.getBackendId(result));
        }
        return result;
    }

    /**
     * Same as {@link #loadTrackSnippets(TracksRepositoryQuery, CachingOptions)} without caching options.
     *
     * @param query the query to apply
     * @return a pageable request that delivers {@link TrackSnippet} objects
     */
    public PageableRequest<TrackSnippet> loadTrackSnippets(final TracksRepositoryQuery query)
    {
        // Null caching options are passed through to both the id and the snippet loads.
        return loadTrackSnippets(query, null);
    }

    /**
     * Returns a pageable request that delivers the backing store objects matching the
     * provided query as {@link TrackSnippet} objects.
     *
     * @param query   the query to apply
     * @param options the {@link CachingOptions} to use
     * @return a pageable request that delivers {@link TrackSnippet} objects
     */
    public PageableRequest<TrackSnippet> loadTrackSnippets(final TracksRepositoryQuery query, final CachingOptions options)
    {
        // The pager is sized by query.mCount. For each page it builds a block query for that
        // offset and count, loads the matching ids, and then loads snippets for exactly those ids.
        // For example, a page at offset 20 with count 10 requests only that block of ids.
        return RequestFactory.createChainedPagerRequest(query.mCount,
                ids -> getOA().contents().loadTrackSnippets(ids, options),
                (offset, count) -> {
                    final RepositoryQuery restRequestQuery = query.newBlockQuery(offset, count);
                    return loadIds(restRequestQuery, options);
                });
    }

    /**
     * Same as {@link #loadTracks(TracksRepositoryQuery, CachingOptions)} without caching options.
     *
     * @param query the query to apply
     * @return a pageable request that delivers {@link Track} objects
     */
    public PageableRequest<Track> loadTracks(final TracksRepositoryQuery query)
    {
        // Null caching options are passed through to both the id and the track loads.
        return loadTracks(query, null);
    }

    /**
     * Returns a pageable request that delivers the backing store objects matching the
     * provided query as {@link Track} objects.
     *
     * @param query   the query to apply
     * @param options the {@link CachingOptions} to use
     * @return a pageable request that delivers {@link Track} objects
     */
    public PageableRequest<Track> loadTracks(final TracksRepositoryQuery query, final CachingOptions options)
    {
        // Same paging as loadTrackSnippets, but the ids of each block are resolved to full Track
        // objects through the contents API.
        return RequestFactory.createChainedPagerRequest(query.mCount,
                ids -> getOA().contents().loadTracks(ids, options),
                (offset, count) -> {
                    final RepositoryQuery restRequestQuery = query.newBlockQuery(offset, count);
                    return loadIds(restRequestQuery, options);
                });
    }

    /**
     * Calls {@link #loadIds(RepositoryQuery, CachingOptions)} and delivers the number of
     * loaded ids as result. When no ids are delivered, 0 is delivered.
     *
     * @param query   the query to apply
     * @param options the {@link CachingOptions} to use
     * @return the number of matching tracks
     * @see #loadIds(RepositoryQuery, CachingOptions)
     */
    public BaseRequest<Integer> loadTrackCount(final TracksRepositoryQuery query, final CachingOptions options)
    {
        final BaseRequest<IdListResponse> sourceRequest = loadIds(query, options);
        return new TransformRequest<IdListResponse, Integer>(sourceRequest)
        {
            @Override
            public Integer to(IdListResponse source)
            {
                // A null response or null id list counts as 0; otherwise the result is the size of
                // the id list, e.g. a response with 3 ids yields 3.
                return source != null && source.getIds() != null ? source.getIds().size() : 0;
            }
        };
    }

    // Synchronization

    @Override
    protected SyncData<List<ResultIdObject>> fetchAllIds()
    {
        // Blocking backend call that lists every track id together with its timestamps.
        CommunityResult<IdListAnswer> result = getOA().communityX().synchronization()
                .loadTrackIds()
                .sync();
        if (result != null && result.getData() != null) {
            IdListAnswer idListData = result.getData();
            List<ResultIdObject> resultIdObjects = new ArrayList<>();

            // Each id object becomes one ResultIdObject pairing its id with its lastModifiedAt
            // value.
            for (IdObject ido : idListData.getContents()) {
                String lastModifiedAt = SyncUtils.getLastModifiedAt(ido);
                // A placeholder string replaces the missing timestamp, so the id still enters the
                // list instead of being dropped.
                if (lastModifiedAt == null) {
                    // ugly if this happens, we do not have timestamps for this ido
                    lastModifiedAt = "missing_timestamp";
                }

                resultIdObjects.add(new ResultIdObject(ido.getId(), lastModifiedAt));
            }

            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): loaded " + resultIdObjects.size() + " ids (ids = " + convertIdList(resultIdObjects) + ")");
            return new SyncData<>(resultIdObjects, null);
        }
        else if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        }
        else {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @Override
    protected SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> ids)
    {
        CommunityResult<List<Track>> result = getOA().communityX().synchronization()
                .loadTracks(ids)
                .sync();
        if (result != null && result.getData() != null) {
            List<ResultObject> resultObjects = new ArrayList<>();

            final long ts1 = System.currentTimeMillis();
            // Converts the whole list in one pass to full JSON and in a second pass to snippet
            // JSON, timing each pass for the log.
            final List<ObjectNode> objectNodes = getDbJson().asJsons(result.getData());
            final long ts2 = System.currentTimeMillis();
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": Converting objects back to json took " + (ts2 - ts1));

            final long ts3 = System.currentTimeMillis();
            final List<ObjectNode> snippetNodes = getDbJson().asSnippetJson(result.getData());
            final long ts4 = System.currentTimeMillis();
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": Converting objects to snippet-json took " + (ts4 - ts3));

            // Relies on asJsons and asSnippetJson returning lists of the same size and order as
            // the data, because index i pairs each track with its two nodes.
            for (int i = 0; i < result.getData().size(); ++i) {
                Track track = result.getData().get(i);
                // The lastModifiedAt value comes from the track's meta, so it reflects the
                // backend's timestamp for that object.
                resultObjects.add(new ResultObject(track.getId(), objectNodes.get(i), snippetNodes.get(i), SyncUtils.getMetaLastModifiedAt(track)));
            }

            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): loaded " + resultObjects.size() + " ids (ids = " + Arrays.toString(ids.toArray()) + ")");
            return new SyncData<>(resultObjects, null);
        }
        else if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): error NOT_LOGGED_IN (ids = " + Arrays.toString(ids.toArray()) + ")");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        }
        else {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): error NETWORK_ERROR (ids = " + Arrays.toString(ids.toArray()) + ")");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @Override
    protected SyncData<DeleteResultObject> deleteObjectOnServer(String id, final ObjectNode objectNode)
    {
        CommunityResult<Boolean> result = getOA().communityX().synchronization()
                .deleteTrack(id)
                .sync();
        // Success needs the data to be Boolean true. A false answer with no error falls through to
        // the last branch and is reported as NETWORK_ERROR.
        if (result != null && result.getData() != null && result.getData()) {
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + id + "): successfully deleted");
            return new SyncData<>(new DeleteResultObject(id, null), null);
        }
        else if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + id + "): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        }
        else {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + id + "): error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @Override
    protected SyncData<ResultObject> createObjectOnServer(final ObjectNode objectNode, final String patchedJson)
    {
        Track track = getDbJson().fromJson(objectNode, Track.class);
        // Tracks that are not syncable or not allowed to sync yield CONTINUE_WITH_OBJECT_ERROR, so
        // the sync run skips this object and moves on.
        if (!SyncUtils.isSyncable(track) || !SyncUtils.isAllowedToSync(track)) {
            if (track == null) {
                getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): track is null: " + objectNode.toString());
            }
            else {
                getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): track is not syncable: " + objectNode.toString());
            }

            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR); // continue with other objects
        }

        // The helper is created before the upload because it supplies the images to send and later
        // maps the response images back.
        final ImageUploadHelper imageUploadHelper = ImageUploadHelper.createBlocking(getOA().getContext(), track);

        // The local id goes into the meta's externalInfo, so the uploaded object carries a link to
        // the local track even though id and localId are removed below.
        Meta synchronizationMeta = (track.getMeta() != null ? track.getMeta().newBuilder() : Meta.builder())
                .externalInfo(IdObject.builder().id(SyncUtils.getLocalId(track)).build())
                .build();

        // A path that cannot be prepared skips this object with CONTINUE_WITH_OBJECT_ERROR, the
        // same way as an unsyncable track.
        TourPath uploadPath = SyncUtils.preparePathForUpload(getOA().getContext(), track.getPath());
        if (uploadPath == null) {
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): track.path is not valid: " + objectNode.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR); // continue with other objects
        }

        // mark the path as modified
        uploadPath = uploadPath.newBuilder()
                .isModified(true)
                .build();

        // Clears both id and localId, so the create payload holds no local identifiers.
        Track synchronizationTrack = track.<Track.Builder>newBuilder()
                .id(null) // remove id
                .set("localId", null)

                .primaryImage(imageUploadHelper.getUploadPrimaryImage())
                .images(imageUploadHelper.getUploadImages())
                .path(uploadPath)

                .meta(synchronizationMeta)
                .build();

        final ObjectNode json = SyncUtils.asUploadJson(synchronizationTrack);

        CommunityResult<SyncAnswer<Track>> result = getOA().communityX().synchronization()
                .createTrack(json)
                .sync();

        // Success needs an object in the answer; an answer without one falls through to the error
        // branches.
        if (result != null && result.getData() != null && result.getData().getObject() != null) {
            Track responseTrack = result.getData().getObject();
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(id=" + responseTrack.getId() + "): successfully created");

            // Replaces the response images with those built by the helper from the response, so
            // the stored result keeps image data tied to the local images.
            Track resultTrack = responseTrack.newBuilder()
                    .images(imageUploadHelper.createResultImages(responseTrack))
                    .primaryImage(imageUploadHelper.createResultPrimaryImage(responseTrack))
                    .build();

            // The ResultObject uses the backend id from the response and carries full JSON,
            // snippet JSON and the meta lastModifiedAt value.
            return new SyncData<>(new ResultObject(
                    resultTrack.getId(),
                    getDbJson().asJson(resultTrack),
                    getDbJson().asSnippetJson(resultTrack),
                    SyncUtils.getMetaLastModifiedAt(resultTrack)
            ), null);
        }
        else if (result != null && result.getError() != null) {
            SyncError syncError;
            if (result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
                syncError = SyncError.NOT_LOGGED_IN;
            }
            else {
                syncError = SyncError.UNKNOWN_ERROR;
            }

            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): session error: " + syncError.name());
            return new SyncData<>(null, syncError);
        }
        else if (result != null && result.getData() != null && result.getData().getErrors() != null) {
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): api error: " + Arrays.toString(result.getData().getErrors().toArray(new BaseAnswer.Error[0])));
            return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
        }
        else {
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): network error: NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @Override
    protected SyncData<ResultObject> updateObjectOnServer(final String id, final ObjectNode objectNode,
            final List<SyncPatch> syncPatches, final String patchedJson)
    {
        final Track track = getDbJson().fromJson(objectNode, Track.class);
        // Same gate as createObjectOnServer; failing objects are skipped with
        // CONTINUE_WITH_OBJECT_ERROR.
        if (!SyncUtils.isSyncable(track) || !SyncUtils.isAllowedToSync(track)) {
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + id + "): track is not valid: " + objectNode.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR); // continue with other objects
        }

        final ImageUploadHelper imageUploadHelper = ImageUploadHelper.createBlocking(getOA().getContext(), track);

        // Clears the externalInfo that createObjectOnServer set, so the update payload carries no
        // local id link.
        Meta synchronizationMeta = (track.getMeta() != null ? track.getMeta().newBuilder() : Meta.builder())
                .externalInfo(null)
                .build();

        // Keeps the track id and removes only localId; the backend id travels separately as the id
        // argument of updateTrack.
        final Track synchronizationTrack = track.<Track.Builder>newBuilder()
                .set("localId", null)

                .primaryImage(imageUploadHelper.getUploadPrimaryImage())
                .images(imageUploadHelper.getUploadImages())
                .path(SyncUtils.preparePathForUpload(getOA().getContext(), track.getPath()))

                .meta(synchronizationMeta)
                .build();

        final ObjectNode json = SyncUtils.asUploadJson(synchronizationTrack);

        CommunityResult<SyncAnswer<Track>> result = getOA().communityX().synchronization()
                .updateTrack(id, json)
                .sync();

        // The success and error handling mirrors createObjectOnServer, with the same branch order
        // and SyncError mapping.
        if (result != null && result.getData() != null && result.getData().getObject() != null) {
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + id + "): successfully updated");
            Track responseTrack = result.getData().getObject();

            // Response images are replaced with the helper's result images before the object is
            // stored, as on create.
            Track resultTrack = responseTrack.newBuilder()
                    .images(imageUploadHelper.createResultImages(responseTrack))
                    .primaryImage(imageUploadHelper.createResultPrimaryImage(responseTrack))
                    .build();

            return new SyncData<>(new ResultObject(
                    resultTrack.getId(),
                    getDbJson().asJson(resultTrack),
                    getDbJson().asSnippetJson(resultTrack),
                    SyncUtils.getMetaLastModifiedAt(resultTrack)
            ), null);
        }
        else if (result != null && result.getError() != null) {
            SyncError syncError;
            if (result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
                syncError = SyncError.NOT_LOGGED_IN;
            }
            else {
                syncError = SyncError.UNKNOWN_ERROR;
            }

            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + id + "): session error: " + syncError.name());
            return new SyncData<>(null, syncError);
        }
        else if (result != null && result.getData() != null && result.getData().getErrors() != null) {
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + id + "): api error: " + Arrays.toString(result.getData().getErrors().toArray(new BaseAnswer.Error[0])));
            return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
        }
        else {
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): network error: NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @Override
    protected Set<String> blacklistedKeysForDiff()
    {
        // Adds the three geometry keys to the set that the base class returned; that set is
        // changed in place and returned.
        Set<String> keys = super.blacklistedKeysForDiff();
        keys.add("path");
        keys.add("geoJson");
        keys.add("rawGeoJson");
        return keys;
    }

    /**
     * Returns null for every tag and queue, so queued track entries get no extra handling here.
     */
    @Override
    protected SyncError handleQueue(SyncEngineQueueStore.Tag tag, String backendIdOrLocalId, List<ObjectNode> queue)
    {
        // Nothing to handle for tracks
        return null;
    }

    // Synchronization - Track Specific

    /**
     * Mark all tracks as {@code allowedToSync} except the ones whose {@code localId} or {@code backendId}
     * is one of the values provided in {@code excludeLocalIds}.
     *
     * @param excludeLocalIds the {@code localId} or {@code backendId} values to leave unchanged
     * @return a {@link BaseRequest} that updates the tracks
     */
    public BaseRequest<Void> setAllAllowedToSyncExcept(String... excludeLocalIds)
    {
        // Filter map from property name to the values a matching object must not have; it stays
        // empty when nothing is excluded.
        Map<String, Set<String>> noneOfStringProperties = new LinkedHashMap<>();

        // A null or empty argument list means no exclusions, so every matching track is updated.
        if (excludeLocalIds != null && excludeLocalIds.length > 0) {
            // The set removes duplicates and the nulls are dropped next; e.g. ("a", null, "a")
            // becomes {"a"}. If only nulls were passed, the set is empty and no filter is added.
            Set<String> ids = new HashSet<>(Arrays.asList(excludeLocalIds));
            CollectionUtils.removeNulls(ids);
            if (!ids.isEmpty()) {
                // The same set is checked against both localId and backendId, so a track is
                // excluded when either of its ids is listed.
                noneOfStringProperties.put("localId", ids);
                noneOfStringProperties.put("backendId", ids);
            }
        }

        // Selects stored objects whose json.isAllowedToSync property is false and whose localId
        // and backendId are not in the excluded set.
        SyncEngineObjectStoreQuery syncEngineObjectStoreQuery = SyncEngineObjectStoreQuery.builder()
                .falseBooleanProperties(CollectionUtils.wrapInSet(String.format(Locale.ENGLISH, "json.%s", "isAllowedToSync")))
                .noneOfStringProperties(noneOfStringProperties)
                .build();

        // The store query runs right away, when this method is called, so the list of tracks to
        // update is fixed before the returned request runs.
        List<SyncEngineObjectStoreQueryResult> objectStoreQueryData = getSyncEngine().query(syncEngineObjectStoreQuery);
        List<BaseRequest<Track>> requests = new ArrayList<>();

        for (SyncEngineObjectStoreQueryResult result : objectStoreQueryData) {
            // Each match is reloaded by its localId, and the update is chained onto that load.
            requests.add(new ChainedRequest<Track, Track>(load(result.getString("localId")))
            {
                @Override
                public BaseRequest<Track> with(Track track)
                {
                    // The flag is checked again on the loaded track because the request runs after
                    // the query; tracks already allowed are returned unchanged without a write.
                    if (!SyncUtils.isAllowedToSync(track)) {
                        Track trackToUpdate = SyncUtils.setIsAllowedToSync(track.newBuilder(), true).build();
                        // Goes through update, so the change passes through updateBlocking with
                        // its syncable check, new lastModifiedAt and update broadcast.
                        return TracksRepository.this.update(trackToUpdate);
                    }
                    else {
                        return new ResultRequest<>(track);
                    }
                }
            });
        }

        // Combines the per-track requests into a single request through util().iterative; with no
        // matches the list is empty.
        return getOA().util().iterative(requests);
    }

    // Suggestions Generator

    @Override
    protected List<FilterSuggestion> generateSuggestions(IdListResponse idListResponse, RepositoryQuery filter)
    {
        // Suggestions are category-based and are built from the sync engine store for the given
        // ids and filter.
        return FilterSuggestionGenerator.generateCategorySuggestions(getSyncEngine(), idListResponse, filter);
    }
}
