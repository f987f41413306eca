package com.zendelix.sdk.api.sync;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.PatternMatcher;
import android.os.Process;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.resources.AppResourceIds;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.ChainedRequest;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.TransformRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.MediaResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.store.blobs.SyncBlob;
import com.zendelix.sdk.api.sync.store.images.SyncMedia;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.objects.SyncDatabaseObject;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQueryResult;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.LogcatLogger;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer;
import com.zendelix.sdk.objects.filter.FilterSuggestion;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unused")
public abstract class Repository<T extends Identifiable> {
    private final OAX mOA;
    private final Type mType;
    private final SyncEngine mSyncEngine;
    private final DbJson mDbJson;
    private final Logger mSyncLogger;

    private static final int DEFAULT_BATCH_SIZE = 50;

    // Broadcasts
    private static final String ACTION_SYNC_FINISHED = "com.zendelix.sdk.api.sync.ACTION_SYNC_FINISHED";
    public static final String ACTION_DOCUMENT_CREATED = "com.zendelix.sdk.api.sync.ACTION_DOCUMENT_CREATED";
    static final String ACTION_CREATED = "com.zendelix.sdk.api.sync.%s.ACTION_CREATED";
    static final String ACTION_UPDATED = "com.zendelix.sdk.api.sync.%s.ACTION_UPDATED";
    static final String ACTION_DELETED = "com.zendelix.sdk.api.sync.%s.ACTION_DELETED";
    private static final String REPOSITORY_URI = "repository://%s";
    private static final String EXTRA_PID = "pid";
    private static final String EXTRA_SYNC_TRIGGER = "sync_trigger";
    private static final String EXTRA_SYNC_ERROR = "sync_error";

    static final String OBJECT_URI = "%s://object/%s";

    @Nullable
    private Set<String> mCachedIds;
    private SyncTrigger mSyncTrigger;

    public enum Type {
        BASKETS("baskets"),
        FOREIGN_BASKETS("foreign_baskets"),
        BUDDY_BEACON("buddy_beacon"),
        CHALLENGES("challenges"),
        COMMENTS("comments"),
        CONDITIONS("conditions"),
        FOREIGN_CONDITIONS("foreign_conditions"),
        CONTENT_REACH("contentreach"),
        FACILITIES("facilities"),
        FOREIGN_FACILITIES("foreign_facilities"),
        IMAGES("images"),
        FOREIGN_IMAGES("foreign_images"),
        MOCK("mock"),
        MY_MAP("my_map"),
        OFFLINE("offline"),
        OFFLINE_MAPS("offline_maps"),
        POIS("pois"),
        FOREIGN_POIS("foreign_pois"),
        GASTRONOMIES("gastros"),
        FOREIGN_GASTRONOMIES("foreign_gastros"),
        PURCHASES("purchases"),
        STARRED_BASKETS("starred_baskets"),
        TASKS("tasks"),
        FOREIGN_TASKS("foreign_tasks"),
        TOURS("tours"),
        FOREIGN_TOURS("foreign_tours"),
        TRACKS("tracks"),
        FOREIGN_TRACKS("foreign_tracks"),
        USER_PROFILE("userprofile"),
        SOCIAL_GROUPS("social_groups");

        public final String mIdentifier;

        Type(String id) {
            this.mIdentifier = id;
        }

        public static Type fromIdentifier(String id) {
            if (id == null) {
                return null;
            }
            for (Type t : values()) {
                if (t.mIdentifier.equals(id)) {
                    return t;
                }
            }
            return null;
        }

        /**
         * This only works for repository ids of sync objects, such as of baskets,
         * tours or pois.
         *
         * @param id The id of a sync repository object
         * @return The repository type or null if the id is null, does not contain a ':' or has an unknown prefix.
         */
        public static Type fromId(String id) {
            if (id == null || !id.contains(":")) {
                return null;
            }

            String[] split = id.split(":");
            return Type.fromIdentifier(split[0]);
        }
    }

    protected Repository(OAX oa, Type t) {
        this(oa, t, new LogcatLogger());
    }

    protected Repository(OAX oa, Type t, Logger logger) {
        mOA = oa;
        mType = t;
        mSyncEngine = new SyncEngine(oa.getContext(), this);
        mDbJson = new DbJson();
        mSyncTrigger = SyncTrigger.AUTOMATIC;
        mSyncLogger = logger;
        BroadcastReceiver syncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The sync finished broadcast might be arriving in another process.
                // Make sure to only execute the code below if the other process is not the current one.
                int currentPid = Process.myPid();
                // A missing intent or missing pid yields -1, which is never a real process id, so
                // such broadcasts are ignored. Broadcasts from this same process are skipped as
                // well, because syncDidFinish already ran locally before the broadcast was sent.
                int otherPid = (intent != null ? intent.getIntExtra(EXTRA_PID, -1) : -1);
                if (otherPid != -1 && otherPid != currentPid) {
                    SyncTrigger trigger = SyncTrigger.from(intent, EXTRA_SYNC_TRIGGER, SyncTrigger.AUTOMATIC);
                    SyncError error = (intent.hasExtra(EXTRA_SYNC_ERROR) ? (SyncError) intent.getSerializableExtra(EXTRA_SYNC_ERROR) : null);
                    // syncDidFinish is run asynchronously on a block request rather than inside
                    // onReceive, so the receiver returns quickly and the cache refresh and
                    // broadcasts happen off the receiving thread.
                    Repository.this.mOA.util().block(() -> Repository.this.syncDidFinish(otherPid, trigger, error)).async(null);
                }
            }
        };
        // The filter matches on the action plus the repository scheme and authority, so each
        // repository only hears sync-finished broadcasts for its own type.
        IntentFilter intentFilter = Repository.createSyncDidFinish(t);
        // The receiver is registered for the lifetime of the context and is never unregistered
        // here.
        oa.getContext().registerReceiver(syncReceiver, intentFilter);
    }

    protected void lazyInit() {
        getSyncLogger().d(getClass().getSimpleName(), "Lazy-Init Repository " + this.getType().mIdentifier + ". " +
                "ShouldCacheIdsInMemory: " + shouldCacheIdsInMemory());

        if (shouldCacheIdsInMemory()) {
            // Cache all ids in memory
            refreshCachedIds();
        }
    }

    /**
     * Fetch all backend ids for objects of this repository.
     *
     * @return A set of backend ids of objects of this repository.
     */
    protected Set<String> loadCachedIds() {
        return new HashSet<>(getSyncEngine().loadBackendIds());
    }

    private synchronized Set<String> getCachedIds(boolean force) {
        // The cache is loaded lazily on first use and reloaded only when force is true. Both this
        // method and refreshCachedIds are synchronized, so a reload cannot interleave with a read.
        if (shouldCacheIdsInMemory() && (mCachedIds == null || force)) {
            mCachedIds = loadCachedIds();
        }
        // A copy is returned so that callers cannot mutate the shared cache. When caching is
        // disabled, or when loading yielded null, an empty set is returned instead of null.
        return (mCachedIds != null ? new HashSet<>(mCachedIds) : new HashSet<>());
    }

    protected synchronized void refreshCachedIds() {
        getCachedIds(true);
    }

    protected synchronized SyncTrigger getSyncTrigger() {
        return mSyncTrigger;
    }

    /**
     * Will set the localId to the given value if there is no localId set.
     *
     * @param o       an {@link T} instance
     * @param localId a new localId
     * @return The modified {@link T} instance or the original if the localId should not be set
     */
    protected T setLocalIdIfMissing(T o, String localId) {
        if (o instanceof IdObject) {
            IdObject idObject = (IdObject) o;
            // A null localId and an empty localId are both treated as missing, so an empty localId
            // is overwritten as well.
            if (SyncUtils.getLocalId(idObject) == null || SyncUtils.getLocalId(idObject).isEmpty()) {
                //noinspection unchecked
                return (T) idObject.newBuilder()
                        .set("localId", localId)
                        .build();
            }
        } else {
            // Objects that are not IdObjects are returned unchanged. Subclasses with such objects
            // have to override this method, or created items will keep no local id.
            Log.e(getType().mIdentifier, "Missing override implementation for setLocalIdIfMissing: Repository objects are not of type IdObject");
        }
        return o;
    }

    /**
     * Creates a new instance of {@link T}.
     *
     * @param args from this builds the new instance of {@link T}. The content of this Bundle is
     *             application specific and can be null depending on the concrete subclass implementation.
     * @return new instance of {@link T}
     */
    abstract public T newItem(Bundle args);

    /**
     * Loads an object by id.
     *
     * @param id the object id, may also be a backend id.
     * @return A request for the loaded object or null if it cannot be loaded from this repository.
     */
    @CallSuper
    public BaseRequest<T> load(String id) {
        if (id == null) {
            return null;
        }
        // Local ids are recognised by their format. A local id whose prefix names this
        // repository's type is loaded directly. A local id of any other type is resolved through
        // its backend id into a local id of this repository.
        if (SyncUtils.isLocalId(id)) {
            // The local id belongs to this repository.
            if (Type.fromId(id) == getType()) {
                return new TransformRequest<OoiDetailed, T>(getOA().contents().loadOoi(id)) {
                    @Override
                    public T to(OoiDetailed input) {
                        return (T) input;
                    }
                };
            }

            // If the id was for another type, fall back to backend ids request, but map
            // the id to all possible backend ids in all repositories.
            RepositoryManager rm = RepositoryManager.instance(mOA.getContext());
            List<String> backendIds = rm.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(id));
            // If we have exactly one backend id,...
            if (backendIds != null && backendIds.size() == 1) {
                String backendId = backendIds.get(0);
                // ...and if that one is truly a backend id (not a local id)...
                if (!SyncUtils.isLocalId(backendId)) {
                    // ...map it to possible local ids in all repositories. If that mapping
                    // is not empty and part of THIS repository, make the recursive call.
                    Map<String, Set<String>> backend2local = rm.mapBackendIdsToLocalIds(CollectionUtils.wrap(backendId));
                    // The mapping result must have exactly one key, namely the one backend id that
                    // was passed in. Anything else falls through and returns null.
                    if (backend2local != null && backend2local.size() == 1) {
                        Set<String> localIds = backend2local.get(backendId);
                        if (localIds != null && !localIds.isEmpty()) {
                            for (String localId : localIds) {
                                // The recursion always ends after one step, because the local id
                                // passed on has this repository's type and therefore takes the
                                // direct-load branch.
                                if (Type.fromId(localId) == getType()) {
                                    // We found a local id mapping that belongs to THIS repository,
                                    // so we are done and have the correct local id.
                                    return this.load(localId);
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }
        // Backend ids are first checked with hasId, which may use the cached id set. The backend
        // id is then mapped to a local id asynchronously, and the load is chained onto that
        // result.
        if (hasId(id)) {
            // If there is a local id for this backend id, load using the local id
            return new ChainedRequest<String, T>(
                    getOA().util().block(() -> getSyncEngine().mapBackendIdToLocalId(id))
            ) {
                @Override
                public BaseRequest<T> with(String localId) {
                    return Repository.this.load(localId);
                }
            };
        }
        return null;
    }

    /**
     * Create an object in the local database. A local id is set first if the object has none, see
     * {@link #setLocalIdIfMissing(Identifiable, String)}.
     *
     * @param item The {@link T} object to be added. If the item has already a backend id, you have to
     *             make sure that for this item there is no local object representation yet. Otherwise
     *             these two items might become duplicates on the backend.
     * @return a {@link BaseRequest} for the newly created item or null if the item is not syncable
     */
    public BaseRequest<T> create(T item) {
        // Generate a new local id if the given item does not have one yet.
        item = setLocalIdIfMissing(item, getSyncEngine().generateId());

        if (!isSyncable(item)) {
            return null;
        }

        T finalItem = item;

        return mOA.util().block(() -> createBlocking(finalItem));
    }

    protected boolean isSyncable(T item) {
        return SyncUtils.isSyncable(item);
    }

    /**
     * Create an object in the local database.
     *
     * @param item The {@link T} object to be added.
     * @return The {@link T} object that will be saved into database or null, if the db add was erroneous.
     */
    abstract protected T createBlocking(T item);

    /**
     * Update an object in the local database.
     *
     * @param item The {@link T} object to save on database.
     * @return a {@link BaseRequest} for an updated item or null if the item is not syncable
     */
    public BaseRequest<T> update(T item) {
        if (!isSyncable(item)) {
            return null;
        }

        return mOA.util().block(() -> updateBlocking(item));
    }

    /**
     * Updates an object in the local database. If the item has no local id, its public id
     * (possibly a backend id) is mapped to a local id first.
     *
     * @param item The {@link T} object to save on database.
     * @return a {@link BaseRequest} for an updated item
     */
    public BaseRequest<T> tryUpdate(T item) {
        // Items that already carry a local id go straight to update. Otherwise getId() is treated
        // as a backend id and mapped to a local id first.
        if (SyncUtils.getLocalId(item) != null) {
            return update(item);
        }

        BaseRequest<String> localIdRequest = mOA.util().block(()
                -> getSyncEngine().mapBackendIdToLocalId(item.getId()));
        return new ChainedRequest<String, T>(localIdRequest) {
            @Override
            public BaseRequest<T> with(String localId) {
                // If the mapping finds no local id, localId is null. setLocalIdIfMissing then
                // writes a null localId and passes the item to update.
                return Repository.this.update(Repository.this.setLocalIdIfMissing(item, localId));
            }
        };
    }

    /**
     * Update an object in the local database.
     *
     * @param item The {@link T} object to save on database.
     * @return The updated {@link T} object that has been saved or null if an error occurred.
     */
    abstract protected T updateBlocking(T item);

    /**
     * Delete an object in the local database.
     *
     * @param item The {@link T} object to delete.
     * @return a request for the deleted {@link T} object, or null if the item is unknown.
     */
    public BaseRequest<T> delete(T item) {
        // Unknown ids short-circuit to null, so no deletion and no broadcast happen. The check is
        // repeated inside deleteBlocking because that method can also be called directly.
        if (item == null || !hasId(item.getId())) {
            return null;
        }

        T finalItem = item;

        return mOA.util().block(() -> deleteBlocking(finalItem));
    }

    protected T deleteBlocking(T item) {
        if (item == null || !hasId(item.getId())) {
            return null;
        }

        T finalItem = item;
        List<String> ids = deleteByIdsBlocking(CollectionUtils.wrap(item.getId()));

        // An empty list means the engine delete failed or no local id matched, and either case is
        // reported as null.
        return (ids.isEmpty() ? null : finalItem);
    }

    /**
     * Deletes objects and related media from the local database.
     *
     * @param ids of deleted objects
     * @return List of processed ids
     */
    public BaseRequest<List<String>> deleteByIds(Collection<String> ids) {
        return mOA.util().block(() -> deleteByIdsBlocking(ids));
    }

    /**
     * Takes the given ids, maps them to local ids if necessary, deletes the objects,
     * and send out delete broadcasts for all affected ids (local and backend id, if present).
     *
     * @param ids IDs of objects to delete
     * @return List of deleted object ids (if successful)
     */
    protected List<String> deleteByIdsBlocking(Collection<String> ids) {
        List<String> localIds = findMatchingLocalIdsBlocking(ids);

        // For broadcasts, we need the local and the backend id (if present).
        Map<String, String> localToBackend = getSyncEngine().mapLocalIdsToBackendIds(localIds);
        //noinspection unchecked
        CollectionUtils.removeNulls(localToBackend.values());

        if (getSyncEngine().deleteObjectsAndRelatedMedia(localIds)) {
            // The id cache is refreshed before the broadcast, so receivers that call hasId or
            // getCount already see the deletion.
            refreshCachedIds();
            // Both the local id and the backend id of each object are broadcast, because listeners
            // may have registered for either one. The set removes any duplicates between them.
            Set<String> sendIds = new HashSet<>(localIds);
            sendIds.addAll(localToBackend.values()); // The Collection returned by values() will have null values removed.
            sendDeleteBroadcast(sendIds.toArray(new String[0]));
            return localIds;
        }

        return Collections.emptyList();
    }

    /**
     * Converts a list of local and/or backend ids into a pure list of local ids.
     *
     * @param ids to find local ids for
     * @return List of local ids that match
     */
    protected List<String> findMatchingLocalIdsBlocking(Collection<String> ids) {
        List<String> items = new ArrayList<>();
        for (String id : ids) {
            // Ids carrying this repository's prefix are accepted without checking that they exist.
            // Every other id goes through mapping, and it is dropped when no local id is found.
            if (Type.fromId(id) == getType()) {
                items.add(id);
            } else {
                // A local id of another repository is first turned into its single backend id. Ids
                // with zero or several backend ids are skipped.
                if (SyncUtils.isLocalId(id)) {
                    // backendId could be from another repository, but that is okay, because
                    // mapBackendIdToLocalId() will return null if there is no mapping in this repo.
                    RepositoryManager rm = RepositoryManager.instance(getOA().getContext());
                    List<String> backendIds = rm.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(id));
                    if (backendIds != null && backendIds.size() == 1) {
                        id = backendIds.get(0);
                    } else {
                        continue;
                    }
                }
                String localId = getSyncEngine().mapBackendIdToLocalId(id);
                if (localId != null) {
                    items.add(localId);
                }
            }
        }

        return items;
    }

    /**
     * Loads the ids related to the given query object without caching options.
     *
     * @param query the query arguments with the search criteria
     * @return a request for the response with the found ids
     */
    public BaseRequest<IdListResponse> loadIds(RepositoryQuery query) {
        return loadIds(query, null);
    }

    /**
     * Loads the ids related to the given query object, either local or backend ids depending on
     * the query. If caching options are given, they are evaluated and a sync may be started
     * before querying.
     *
     * @param query   the query arguments with the search criteria
     * @param options optional CachingOptions
     * @return a request for the response with the found ids
     */
    public BaseRequest<IdListResponse> loadIds(RepositoryQuery query, CachingOptions options) {
        // The query flag decides whether local ids or backend ids are returned. Backend ids are
        // derived from the local query result.
        if (query.mUseBackendIds) {
            return loadBackendIds(query, options);
        } else {
            return loadLocalIds(query, options);
        }
    }

    public BaseRequest<IdListResponse> loadLocalIds(RepositoryQuery query) {
        return loadLocalIds(query, null);
    }

    public BaseRequest<IdListResponse> loadLocalIds(RepositoryQuery query, CachingOptions options) {
        return mOA.util().block(() -> {
            // When caching options are given, a sync may run synchronously on the request thread
            // before the local query is made.
            SyncUtils.evaluateCachingOptionsAndSync(mOA.getContext(), this, options);
            return getSyncEngine().queryLocalIds(query);
        });
    }

    private BaseRequest<IdListResponse> loadBackendIds(RepositoryQuery query) {
        return loadBackendIds(query, null);
    }

    private BaseRequest<IdListResponse> loadBackendIds(RepositoryQuery query, CachingOptions options) {
        return mOA.util().block(() -> {
            SyncUtils.evaluateCachingOptionsAndSync(mOA.getContext(), this, options);
            IdListResponse localQueryResult = getSyncEngine().queryLocalIds(query);
            if (localQueryResult == null) {
                return null;
            }

            List<String> localIds = localQueryResult.getIds();
            Map<String, String> localToBackendIds = getSyncEngine().mapLocalIdsToBackendIds(localIds);
            // The order of the backend ids follows the iteration order of the map returned by the
            // engine. That order is only the query order if the engine returns an ordered map.
            List<String> backendIds = new ArrayList<>(localToBackendIds.values());

            // Get rid of null entries for local ids without a backend id.
            CollectionUtils.removeNulls(backendIds);

            // Local ids that could not be mapped to backend ids are subtracted
            // from the page size and the total count.
            int localCount = localIds.size() - backendIds.size();
            int pageSize = localIds.size() - localCount;
            int totalCount = localQueryResult.getTotalCount() - localCount;

            return new IdListResponse.Simple(
                    backendIds,
                    localQueryResult.getStartIndex(),
                    pageSize,
                    totalCount
            );
        });
    }

    /**
     * Checks if the given id is locally available.
     *
     * @param id the unique resource id - may be local or backend id
     * @return true, if the id is available locally, false otherwise
     */
    public boolean hasId(String id) {
        return hasId(id, true);
    }

    public boolean hasId(String id, boolean useCache) {
        // Any id with this repository's prefix counts as present, even if the object has since
        // been deleted.
        if (Type.fromId(id) == getType()) {
            // It is a local id for this repository.
            return true;
        }
        if (shouldCacheIdsInMemory()) {
            // With useCache set to false, the cache is reloaded before the lookup, which costs a
            // full id load.
            return getCachedIds(!useCache).contains(id);
        }
        return getSyncEngine().containsBackendId(id);
    }

    public int getCount() {
        return getCount(true);
    }

    public BaseRequest<Integer> getCountRequest() {
        return mOA.util().block(() -> getCount(true));
    }

    public int getCount(boolean useCache) {
        if (shouldCacheIdsInMemory()) {
            return getCachedIds(!useCache).size();
        }
        // Without the in-memory cache, every call loads all backend ids only to count them.
        return getSyncEngine().loadBackendIds().size();
    }

    /*
     * Trash
     */
    public BaseRequest<List<String>> restoreByIds(Collection<String> ids) {
        return mOA.util().block(() -> {
            List<String> items = new ArrayList<>();
            for (String id : ids) {
                if (Type.fromId(id) == getType()) {
                    items.add(id);
                } else {
                    if (SyncUtils.isLocalId(id)) {
                        // backendId could be from another repository, but that is okay, because
                        // mapBackendIdToLocalId() will return null if there is no mapping in this repo.
                        RepositoryManager rm = RepositoryManager.instance(getOA().getContext());
                        List<String> tempBackendIds = rm.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(id));
                        // Same mapping rules as in findMatchingLocalIdsBlocking: ids with zero or
                        // several backend ids are skipped.
                        if (tempBackendIds == null || tempBackendIds.size() != 1) {
                            continue;
                        }
                        id = tempBackendIds.get(0);
                    }
                    String localId = getSyncEngine().mapBackendIdToLocalId(id);
                    if (localId != null) {
                        items.add(localId);
                    }
                }
            }
            // The cache refresh and the update broadcast happen only when the engine reports
            // success. On failure an empty list is returned, even if some ids matched.
            if (getSyncEngine().restoreObjects(items)) {
                refreshCachedIds();
                Set<String> sendIds = new HashSet<>(items);
                Map<String, String> localToBackend = this.getSyncEngine().mapLocalIdsToBackendIds(items);
                CollectionUtils.removeNulls(localToBackend.values());
                sendIds.addAll(localToBackend.values());
                // Restored objects are announced as updates, not as creations.
                sendUpdateBroadcast(sendIds.toArray(new String[sendIds.size()]));
                return items;
            }
            return Collections.emptyList();
        });
    }

    /*
     * Images
     */

    /**
     * Set images for a given object.
     * If the object supports images implementation have to be overrided.
     * @return object with new images, or input object if image support is missing.
     */
    protected T setImages(T input, List<Image> newImages) {
        // When the repository does not support images, the input is returned unchanged. Subclasses
        // whose objects are not OoiDetailed but still hold images must override this method.
        if (!supportsImages()) return input;
        if (!(input instanceof OoiDetailed)) {
            Log.e(getType().mIdentifier, "Missing override implementation for setImages: Repository objects are not of type OoiDetailed but repository claims to support images.");
            return input;
        }
        //noinspection unchecked
        return (T) ((OoiDetailed) input).newBuilder()
                .images(newImages)
                .build();
    }

    /**
     * Get images of a given object.
     * If the object supports images implementation have to be overrided.
     * @return object images, or empty list if image support is missing.
     */
    protected List<Image> getImages(T input) {
        if (!supportsImages()) return new ArrayList<>();
        if (!(input instanceof OoiDetailed)) {
            Log.e(getType().mIdentifier, "Missing override implementation for getImages: Repository objects are not of type OoiDetailed but repository claims to support images.");
            return new ArrayList<>();
        }
        return ((OoiDetailed) input).getImages();
    }

    /**
     * Whether the objects of this repository support images.
     *
     * @return true if the object class of this repository is an {@link OoiDetailed}, otherwise false
     */
    protected boolean supportsImages() {
        return OoiDetailed.class.isAssignableFrom(getObjectClass());
    }

    /**
     * Repositories supporting images can notify when new/updated images for ooi objects are added.
     *
     * @param images the added images
     * @return true if there was such an object, otherwise false
     * @see #supportsImages()
     */
    protected boolean notifyUpdatedImages(List<Image> images) {
        if (!supportsImages()) return false;
        // Only objects whose stored json references one of the images' local or backend ids are
        // loaded and rewritten.
        List<T> objects = findObjectsContainingImages(images, getObjectClass());
        if (!objects.isEmpty()) {
            List<T> updatedObjects = new ArrayList<>();
            for (T object : objects) {
                List<Image> currentImages = getImages(object);
                List<Image> updatedImages = replaceImages(currentImages, images);
                object = setImages(object, updatedImages);
                updatedObjects.add(object);
            }
            // All rewrites run in a single engine batch. updateBlocking is used so that no new
            // local id is assigned and the objects are not duplicated.
            getSyncEngine().inBatch(() -> {
                for (T obj : updatedObjects) {
                    // Let's not create a new local ID when we correct the content of an Ooi: Thus we use updateBlocking() instead of create().
                    updateBlocking(obj);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Repositories supporting images can notify when images for ooi objects are deleted.
     *
     * @param imageIds a map of local image ids to backend image ids
     * @return true if there was such an object, otherwise false
     * @see #supportsImages()
     */
    protected boolean notifyDeletedImages(Map<String, String> imageIds) {
        if (!supportsImages()) return false;
        // Both the local and the backend image ids are searched, so an image is found no matter
        // which id the parent object stored for it.
        Set<String> searchIds = new HashSet<>(imageIds.keySet());
        searchIds.addAll(imageIds.values());
        List<T> objects = findObjectsContainingImages(searchIds, getObjectClass());
        if (!objects.isEmpty()) {
            List<T> updatedObjects = new ArrayList<>();
            for (T object : objects) {
                List<Image> currentImages = getImages(object);
                List<Image> updatedImages = removeImages(currentImages, searchIds);
                object = setImages(object, updatedImages);
                updatedObjects.add(object);
            }
            getSyncEngine().inBatch(() -> {
                for (T obj : updatedObjects) {
                    // Let's not create a new local ID when we correct the content of an Ooi: Thus we use updateBlocking() instead of create().
                    updateBlocking(obj);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Replaces images in a list with updated versions.
     *
     * @param currentImages current image list
     * @param newImages     updated or new images
     * @return list with replaced images
     */
    List<Image> replaceImages(List<Image> currentImages, List<Image> newImages) {
        List<Image> replacedImages = new ArrayList<>();
        for (Image image : currentImages) {
            // Matching is done against the new image's local id and its backend id, and the first
            // match wins. Current images without any match are kept as they are, in their original
            // position.
            for (Image img : newImages) {
                String localId = SyncUtils.getLocalId(img);
                String backendId = SyncUtils.getBackendId(img);
                if (image.getId().equals(localId) || image.getId().equals(backendId)) {
                    // Keep the relations of the previous image, not those of the new one:
                    Image old = image;
                    // The localId is cleared on the replacement, so the stored image is identified
                    // by its id alone.
                    image = img.newBuilder().relations(old.getRelations()).set("localId", null).build();
                    break;
                }
            }
            replacedImages.add(image);
        }
        return replacedImages;
    }

    /**
     * Removes images from a list.
     *
     * @param currentImages current image list
     * @param deletedIds    the set of image ids to remove (both local and backend ids)
     * @return list with removed images
     */
    List<Image> removeImages(List<Image> currentImages, Set<String> deletedIds) {
        List<Image> removedImages = new ArrayList<>();
        for (Image img : currentImages) {
            if (!deletedIds.contains(img.getId())) {
                removedImages.add(img);
            }
        }
        return removedImages;
    }

    /**
     * Finds objects of Repository type which contain at least a subset of the given images.
     *
     * @param images the images to search for
     * @param clz    the class to which the database json objects are deserialized
     * @return a list of deserialized objects which contain at least a part of the given images
     */
    private List<T> findObjectsContainingImages(List<Image> images, Class<T> clz) {
        Set<String> localIds = new HashSet<>();
        for (Image image : images) {
            String localId = SyncUtils.getLocalId(image);
            // Images without a local id are skipped with a log entry and contribute no search ids.
            // If no image has a local id, the result is empty.
            if (localId != null) {
                localIds.add(localId);
                String backendId = SyncUtils.getBackendId(image);
                // The backend id is added only when it differs from the local id, so a
                // not-yet-uploaded image, whose backend id may equal its local id, is not searched
                // twice.
                if (backendId != null && !backendId.equals(localId)) {
                    localIds.add(backendId);
                }
            } else {
                Log.e("Repository", "Error: passed non-local image to extractImageIds()");
            }
        }
        List<SyncDatabaseObject> objects = findObjectsContainingImages(localIds);
        if (objects != null && !objects.isEmpty()) {
            List<T> containingObjects = new ArrayList<>();
            for (SyncDatabaseObject dbo : objects) {
                T deserialized = getDbJson().fromJson(dbo.getJson(), clz, true);
                if (deserialized != null) {
                    containingObjects.add(deserialized);
                }
            }
            return containingObjects;
        }
        return new ArrayList<>();
    }

    private List<T> findObjectsContainingImages(Set<String> ids, Class<T> clz) {
        List<SyncDatabaseObject> objects = findObjectsContainingImages(ids);
        if (objects != null && !objects.isEmpty()) {
            List<T> containingObjects = new ArrayList<>();
            for (SyncDatabaseObject dbo : objects) {
                T deserialized = getDbJson().fromJson(dbo.getJson(), clz, true);
                if (deserialized != null) {
                    containingObjects.add(deserialized);
                }
            }
            return containingObjects;
        }
        return new ArrayList<>();

    }

    /**
     * Finds objects of the database of this Repository which contain at least a subset of the given image ids.
     *
     * @param imgLocalIds the image ids
     * @return a list of database objects containing one or more image ids of the given set
     */
    private List<SyncDatabaseObject> findObjectsContainingImages(Set<String> imgLocalIds) {
        List<String> localIds = findObjectIdsContainingImages(imgLocalIds);
        if (!localIds.isEmpty()) {
            return getSyncEngine().loadJsonsByLocalIds(localIds, false);
        }
        return new ArrayList<>();
    }

    private List<String> findObjectIdsContainingImages(Set<String> imgLocalIds) {
        // An empty id set returns early, because an empty containment query would otherwise match
        // nothing or everything.
        if (imgLocalIds.isEmpty()) {
            return new ArrayList<>();
        }
        List<String> localIds = new ArrayList<>();
        Map<String, Pair<String, Set<String>>> params = new HashMap<>();
        // The query matches objects whose json.images array has an element with an "id" equal to
        // any of the given ids.
        params.put("json.images", new Pair<>("id", imgLocalIds));
        SyncEngineObjectStoreQuery query = SyncEngineObjectStoreQuery.builder()
                .anyContainedInStringProperties(params)
                .build();
        List<SyncEngineObjectStoreQueryResult> result = getSyncEngine().query(query);
        if (result != null && !result.isEmpty()) {
            for (SyncEngineObjectStoreQueryResult r : result) {
                String id = r.getString("localId");
                if (id != null) {
                    localIds.add(id);
                }
            }
        }
        return localIds;
    }

    /*
     * Documents
     */
    public Document newDocument(String src, String parentId) {
        // A new document uses its generated local id both as id and as localId. The source string
        // is stored both as url and as local uri, and createDocument later reads the local uri.
        String localId = getSyncEngine().generateId();
        Document.Builder documentBuilder = Document.builder().id(localId)
                .set("localId", localId)
                .url(src);
        SyncUtils.setParentId(documentBuilder, parentId);

        return SyncUtils.setLocalUri(documentBuilder, src).build();
    }

    /**
     * Stores a document with a local uri as media of its parent object.
     *
     * @param document The {@link Document}
     * @return a request for the created document, or null if the document is not syncable or has no local uri
     */
    public BaseRequest<Document> createDocument(Document document) {
        // Only documents with a local uri can be stored, because the media content is read from
        // that uri.
        if (!SyncUtils.isSyncable(document) || SyncUtils.getLocalUri(document) == null) {
            return null;
        }

        return mOA.util().block(() -> {
            String parentId = SyncUtils.getParentId(document);
            Uri uri = SyncUtils.getLocalUri(document);
            try {
                ContentResolver contentResolver = getOA().getContext().getContentResolver();
                // The last path segment is the fallback title, used when the content provider
                // supplies no display name.
                String name = uri.getLastPathSegment();
                Cursor cursor = contentResolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        name = cursor.getString(index);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                Meta.Builder metaBuilder = document.getMeta() != null ? document.getMeta().newBuilder() : Meta.builder();
                // The stored copy has its local uri reset and both of its timestamps set to now,
                // and the display name becomes its title.
                Document storedDocument = SyncUtils.resetLocalUri(document.newBuilder()
                        .title(name)
                        .meta(metaBuilder
                                .timestamp(Timestamp.builder()
                                        .createdAt(TimestampUtils.iso8601Timestamp())
                                        .lastModifiedAt(TimestampUtils.iso8601Timestamp())
                                        .build())
                                .build()))
                        .build();

                // The stream is closed after createMedia, whether it succeeds or throws.
                InputStream is = getOA().getContext().getContentResolver().openInputStream(uri);
                com.fasterxml.jackson.databind.node.ObjectNode rawDbObject;
                try {
                    rawDbObject = getSyncEngine().createMedia(
                            SyncMedia.Type.DOCUMENT,
                            parentId,
                            ObjectMappers.getSharedValidatingMapper().convertValue(storedDocument, com.fasterxml.jackson.databind.node.ObjectNode.class),
                            is);
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }

                if (rawDbObject != null) {
                    // The document-created broadcast is sent only when the media row was actually
                    // written.
                    LocalBroadcastManager.getInstance(getOA().getContext()).sendBroadcast(new Intent(ACTION_DOCUMENT_CREATED));
                    return ObjectMappers.getSharedValidatingMapper().convertValue(rawDbObject, Document.class);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        });
    }

    /**
     * Creates a blob in the local database for a given object.
     *
     * @param id              The local id of the object.
     * @param blobName        The name of the blob.
     * @param blobInformation The blob information.
     * @param data            The blob data as InputStream.
     * @return A request for a boolean that returns true if it was successful.
     */
    public BaseRequest<Boolean> createBlob(String id, String blobName, com.fasterxml.jackson.databind.node.ObjectNode blobInformation, InputStream data) {
        return mOA.util().block(() -> {
            try {
                String localId = id;
                // Ids without this repository's prefix are mapped through their single backend id
                // to a local id here. If there is no unique mapping, the method fails with false
                // instead of writing the blob.
                if (Type.fromId(localId) != getType()) {
                    // backendId might be from another repository, but that is okay, because
                    // mapBackendIdToLocalId() will return null if there is no mapping in this repo.
                    RepositoryManager rm = RepositoryManager.instance(getOA().getContext());
                    List<String> backendIds = rm.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(localId));
                    if (backendIds != null && backendIds.size() == 1) {
                        localId = getSyncEngine().mapBackendIdToLocalId(backendIds.get(0));
                    } else {
                        return false;
                    }
                    if (localId == null) {
                        return false;
                    }
                }
                boolean created = getSyncEngine().createBlob(localId, blobName, blobInformation, data);
                // The stream is closed only after a successful write. On failure, closing it stays
                // with the caller.
                if (created && data != null) {
                    data.close();
                }
                return created;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        });
    }

    /**
     * Loads a blob from the local database for a given object.
     *
     * @param id   The local id of the object.
     * @param name The name of the blob.
     * @return A request for a SyncBlob instance which contains all information relevant for the blob.
     */
    public BaseRequest<SyncBlob> getBlob(String id, String name) {
        return mOA.util().block(() -> {
            String localId = id;
            if (Type.fromId(localId) != getType()) {
                // backendId might be from another repository, but that is okay, because
                // mapBackendIdToLocalId() will return null if there is no mapping in this repo.
                RepositoryManager rm = RepositoryManager.instance(getOA().getContext());
                List<String> backendIds = rm.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(localId));
                if (backendIds != null && backendIds.size() == 1) {
                    localId = getSyncEngine().mapBackendIdToLocalId(backendIds.get(0));
                } else {
                    return null;
                }
                if (localId == null) {
                    return null;
                }
            }
            return getSyncEngine().getBlob(localId, name);
        });
    }

    /**
     * Gets the set of keys that will not be checked with prev / next object during diff-checking.
     *
     * @return a set of JSON keys that will not be examined during diff-checking
     */
    protected Set<String> blacklistedKeysForDiff() {
        return new HashSet<>();
    }

    protected List<Document> extractBackendDocuments(List<Document> documents) {
        List<Document> documentBackendIds = new ArrayList<>();
        for (Document doc : documents) {
            String backendId = SyncUtils.getBackendId(doc);
            // Only documents whose backend id differs from their local id count as uploaded. Their
            // external info is cleared before they are returned.
            if (backendId != null && !backendId.equals(SyncUtils.getLocalId(doc))) {
                Meta.Builder metaBuilder = doc.getMeta() != null ? doc.getMeta().newBuilder() : Meta.builder();
                doc = doc.newBuilder().meta(metaBuilder.externalInfo(null).build()).build();
                documentBackendIds.add(doc);
            }
        }
        return documentBackendIds;
    }

    /**
     * Updates the modification timestamp of documents that have a local media entry and deletes
     * the media entries of documents that are not part of the given list anymore.
     */
    protected List<Document> extractSyncableDocuments(List<Document> documents, String pid) {
        List<String> remoteIds = getSyncEngine().loadMediaLocalIds(SyncMedia.Type.DOCUMENT, pid);
        Set<String> localIds = new HashSet<>(remoteIds);
        List<Document> result = new ArrayList<>();

        for (Document document : documents) {
            // remove() both tests membership and consumes the id. After the loop, localIds holds
            // exactly the media entries that no longer appear in the document list.
            boolean isSyncableDocument = localIds.remove(document.getId());
            if (isSyncableDocument) {
                Meta.Builder metaBuilder = document.getMeta() != null ? document.getMeta().newBuilder() : Meta.builder();
                Timestamp.Builder timestampBuilder = document.getMeta() != null && document.getMeta().getTimestamp() != null
                        ? document.getMeta().getTimestamp().newBuilder() : Timestamp.builder();
                document = document.newBuilder()
                        .meta(metaBuilder
                                .timestamp(timestampBuilder.lastModifiedAt(TimestampUtils.iso8601Timestamp()).build())
                                .build())
                        .build();

                // If the media update returns null, the document is left out of the result
                // entirely rather than passed through unchanged.
                ObjectNode json = mSyncEngine.updateMedia(document.getId(), getDbJson().asJson(document));
                if (json != null) {
                    result.add(ObjectMappers.getSharedValidatingMapper().convertValue(json, Document.class));
                }
            } else {
                result.add(document);
            }
        }
        // Any media entry left over after the loop belongs to a document that was removed from the
        // parent, so it is deleted.
        for (String id : localIds) {
            // Delete documents from the Media DB table that are not part of the ooi anymore.
            getSyncEngine().deleteMedia(id, pid);
        }

        return result;
    }

    /*
     * Sync
     */

    /**
     * Decides whether a sync session should start.
     *
     * @return true, if sync should start
     */
    protected boolean syncShouldStart(SyncTrigger trigger) {
        // The checks run in order: first a configured organization, then the sync-enabled flag,
        // then auto-login. The first check that fails stops the sync.
        boolean requiresOrganization = mOA.getContext().getResources().getBoolean(AppResourceIds.BooleanResourceIds.syncRequiresOrganization);
        if (requiresOrganization) {
            String organizationSlug = RepositoryManager.instance(mOA.getContext()).get(RepositoryManager.StringSyncSetting.CMS_ACTIVE_LOGON_ORGANIZATION);
            if (organizationSlug == null || organizationSlug.isEmpty()) {
                return false;
            }
        }

        boolean isSyncEnabled = mOA.getContext().getResources().getBoolean(AppResourceIds.BooleanResourceIds.syncEnabled);
        if (!isSyncEnabled) {
            // Disable sync
            return false;
        }

        // The auto-login request runs synchronously. A null result counts as not logged in, so no
        // sync starts.
        Boolean canAutoLogin = getOA().communityX().user().canAutoLogin().sync();
        return canAutoLogin == null ? false : canAutoLogin;
    }

    @CallSuper
    protected void syncDidStart(int pid, SyncTrigger trigger) {
        getSyncLogger().d(getClass().getSimpleName(), "Syncing of Repository " + this.getType().name() + " started.");
        this.mSyncTrigger = trigger;
    }

    /**
     * Handles the queued objects for the given tag and id.
     *
     * @return an error object, or null in case of success
     */
    protected abstract SyncError handleQueue(SyncEngineQueueStore.Tag tag, String id, List<ObjectNode> objects);

    /**
     * Create a single object on the server.
     *
     * @param object   The json object for the update.
     * @param localUri For media objects, the local URI to the media.
     * @return A {@link SyncData} object with the {@link ResultObject}.
     */
    protected abstract SyncData<ResultObject> createObjectOnServer(ObjectNode object, String localUri);

    /**
     * Update a single object on the server, or check the patches.
     *
     * @param id      The backend id of the object.
     * @param object  The json object for the update.
     * @param patches The patches for checking / applying.
     * @param tag     Contains further information on the exact tag.
     * @return A {@link SyncData} object with the {@link ResultObject}.
     */
    protected abstract SyncData<ResultObject> updateObjectOnServer(String id, ObjectNode object, List<SyncPatch> patches, String tag);

    protected SyncData<MediaResultObject> createImageOnServer(String pid, ObjectNode image, byte[] data, String tag) {
        Log.d(getType().mIdentifier, "createImageOnServer for parentId: " + pid);

        Image img = getDbJson().fromJson(image, Image.class, true);
        if (img == null) {
            Log.e(getType().mIdentifier, "createImageOnServer for parentId: " + pid + ", error converting json to Image object");
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }
        String localId = SyncUtils.getLocalId(img);
        if (localId == null) {
            Log.e(getType().mIdentifier, "createImageOnServer for parentId: " + pid + ", error converted Image object has no localId");
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }
        // pid is the parent's local id. When it has no backend id, the parent either is not
        // uploaded yet, in which case the image is kept and retried, or is gone, in which case the
        // queued image is dropped.
        List<String> backendIds = RepositoryManager.instance(getOA().getContext()).mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(pid));
        if (backendIds == null || backendIds.isEmpty()) {
            SyncError syncError;
            if (RepositoryManager.instance(mOA.getContext()).doesObjectExist(pid)) {
                syncError = SyncError.CONTINUE_WITH_OBJECT_ERROR;
            } else {
                // The parent object does not exist anymore
                syncError = SyncError.CONTINUE_BUT_REMOVE_OBJECT;
            }
            return new SyncData<>(null, syncError);
        }

        // Only the first backend id is used when the parent maps to several.
        String backendPid = backendIds.get(0);

        // Remove the local id, but add the local id as external info.
        Image.Builder updatedImageBuilder = (Image.Builder) img.newBuilder()
                .id(null)
                .set("localId", null)
                .set("data", Base64.encodeToString(data, Base64.DEFAULT))
                .set("mimeType", "image/jpeg")
                .meta(img.getMeta().newBuilder()
                        .externalInfo(IdObject.builder()
                                .id(localId)
                                .build())
                        .build());
        // Images that are neither profile nor background images are uploaded as gallery images.
        if (!img.hasRelation(ImageSnippet.Relation.IS_PROFILE) &&
                !img.hasRelation(ImageSnippet.Relation.IS_BACKGROUND)) {
            updatedImageBuilder.addRelation(ImageSnippet.Relation.IS_GALLERY);
        }
        ObjectNode updatedImageObject = SyncUtils.asUploadJson(updatedImageBuilder.build());
        CommunityResult<SyncAnswer<Image>> result = getOA().communityX().synchronization().createImage(backendPid, updatedImageObject).sync();
        if (result != null && result.getData() != null && result.getData().getContents() != null && !result.getData().getContents().isEmpty()) {
            List<Image> contents = result.getData().getContents();
            // Search for the returned image whose external info id matches the local id.
            Image uploadedImage = null;
            for (Image i : contents) {
                if (i.getMeta() != null && i.getMeta().getExternalInfo() != null) {
                    // The server may return all images of the parent. The one carrying our local
                    // id in its external info is the upload result.
                    if (i.getMeta().getExternalInfo().getId().equals(localId)) {
                        uploadedImage = i;
                        break;
                    }
                }
            }
            if (uploadedImage == null) {
                // If there is no image with external info that matches, take the last one:
                uploadedImage = contents.get(contents.size() - 1);
            }
            Log.d(getType().mIdentifier, "createImageOnServer for parentId: " + pid + ", upload succeeded");
            return new SyncData<>(new MediaResultObject(uploadedImage.getId(), getDbJson().asJson(uploadedImage)), null);
        } else if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            Log.e(getType().mIdentifier, "createImageOnServer for parentId: " + pid + ", error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            Log.e(getType().mIdentifier, "createImageOnServer for parentId: " + pid + ", error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    protected SyncData<MediaResultObject> createDocumentOnServer(String pid, ObjectNode document, byte[] data, String tag) {
        Log.d(getType().mIdentifier, "createDocumentOnServer for parentId: " + pid);

        Document doc = getDbJson().fromJson(document, Document.class, true);
        if (doc == null) {
            Log.e(getType().mIdentifier, "createDocumentOnServer for parentId: " + pid + ", error converting json to Document object");
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }
        String localId = SyncUtils.getLocalId(doc);
        if (localId == null) {
            Log.e(getType().mIdentifier, "createDocumentOnServer for parentId: " + pid + ", error converted Document object has no localId");
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }
        List<String> backendIds = RepositoryManager.instance(getOA().getContext()).mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(pid));
        if (backendIds == null || backendIds.isEmpty()) {
            SyncError syncError;
            if (RepositoryManager.instance(mOA.getContext()).doesObjectExist(pid)) {
                syncError = SyncError.CONTINUE_WITH_OBJECT_ERROR;
            } else {
                // The parent object does not exist anymore
                syncError = SyncError.CONTINUE_BUT_REMOVE_OBJECT;
            }
            return new SyncData<>(null, syncError);
        }

        String backendPid = backendIds.get(0);

        Document.Builder updatedDocumentBuilder = (Document.Builder) ((Document.Builder) doc.newBuilder()
                .id(null)
                .set("localId", null)
                .url(null) // The URL was set to the local file uri when this document was added.
                .set("data", Base64.encodeToString(data, Base64.DEFAULT))
                .set("mimeType", "application/pdf"))
                .meta(doc.getMeta().newBuilder()
                        .externalInfo(IdObject.builder()
                                .id(localId)
                                .build())
                        .build());
        ObjectNode updatedDocumentObject = SyncUtils.asUploadJson(updatedDocumentBuilder.build());

        CommunityResult<SyncAnswer<Document>> result = getOA().communityX().synchronization().createDocument(backendPid, updatedDocumentObject).sync();
        if (result != null && result.getData() != null && result.getData().getContents() != null && !result.getData().getContents().isEmpty()) {
            List<Document> contents = result.getData().getContents();
            // Search for the returned document whose external info id matches the local id.
            Document uploadedDocument = null;
            for (Document d : contents) {
                if (d.getMeta() != null && d.getMeta().getExternalInfo() != null) {
                    // Same matching as for images: the returned document whose external info id
                    // equals the local id is the upload result, and otherwise the last entry is
                    // taken.
                    if (d.getMeta().getExternalInfo().getId().equals(localId)) {
                        uploadedDocument = d;
                        break;
                    }
                }
            }
            if (uploadedDocument == null) {
                // If there is no document with external info that matches, take the last one:
                uploadedDocument = contents.get(contents.size() - 1);
            }
            Log.d(getType().mIdentifier, "createDocumentOnServer for parentId: " + pid + ", upload succeeded");
            return new SyncData<>(new MediaResultObject(uploadedDocument.getId(), getDbJson().asJson(uploadedDocument)), null);
        } else if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            Log.e(getType().mIdentifier, "createDocumentOnServer for parentId: " + pid + ", error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            Log.e(getType().mIdentifier, "createDocumentOnServer for parentId: " + pid + ", error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    /**
     * Helper for uploading objects that contain images. Images that only exist locally are
     * separated from images with a backend id; only the latter and a non-local primary image are
     * used for the upload. Afterwards the local images are put back at their previous positions.
     */
    static class ImageUploadHelper {
        private final Context mContext;
        private final kotlin.Pair<Map<Integer, Image>, Map<Integer, Image>> mSeparatedImages;
        private final IdObject mPrimaryImage;
        private final boolean mHasLocalPrimaryImage;

        static ImageUploadHelper createBlocking(Context context, @NonNull OoiDetailed ooi) {
            return new ImageUploadHelper(context, ooi);
        }

        private ImageUploadHelper(Context context, @NonNull OoiDetailed input) {
            mContext = context;

            IdObject primaryImage = input.getPrimaryImage();

            // Determine whether the primary image is a local one.
            boolean hasLocalPrimaryImage = (primaryImage != null) && (SyncUtils.getObjectBackendId(primaryImage) == null || SyncUtils.isLocalId(SyncUtils.getObjectBackendId(primaryImage)));

            if (hasLocalPrimaryImage) {
                // Check whether the primary image is uploaded already and if it is,
                // override any local id with the mapped backend id.
                RepositoryManager rm = RepositoryManager.instance(mContext);
                Repository<?> images = rm.getImages();
                String backendId = images.getSyncEngine().mapLocalIdToBackendId(primaryImage.getId());
                // A backend id found through mapping replaces the local id only when it is a real
                // backend id. The primary image is then uploaded instead of skipped.
                if (backendId != null && !SyncUtils.isLocalId(backendId) && !backendId.equals(primaryImage.getId())) {
                    primaryImage = primaryImage.newBuilder()
                            .set("localId", null)
                            .id(backendId)
                            .build();
                    hasLocalPrimaryImage = false;
                }
            }

            mPrimaryImage = primaryImage;

            mSeparatedImages = separateLocalAndBackendImages(input.getImages());
            mHasLocalPrimaryImage = hasLocalPrimaryImage;
        }

        private kotlin.Pair<Map<Integer, Image>, Map<Integer, Image>> separateLocalAndBackendImages(List<Image> images) {
            Map<Integer, Image> uploadMap = new LinkedHashMap<>();
            Map<Integer, Image> skipMap = new LinkedHashMap<>();

            for (int i = 0, s = images.size(); i < s; i++) {
                Image img = images.get(i);

                String localId = SyncUtils.getLocalId(img);
                String backendId = SyncUtils.getBackendId(img);

                // Images without a local id are assumed to be backend images and always go into
                // the upload list.
                if (localId != null) {
                    if (backendId == null || backendId.equals(localId)) {
                        // Look up a backend id mapped in the images repository.
                        RepositoryManager rm = RepositoryManager.instance(mContext);
                        Repository<?> imagesRepository = rm.getImages();
                        backendId = imagesRepository.getSyncEngine().mapLocalIdToBackendId(localId);
                    }

                    // An image is skipped when no real backend id exists for it. Its original
                    // index is kept so that createResultImages can reinsert it.
                    if (backendId == null || SyncUtils.isLocalId(backendId) || backendId.equals(localId)) {
                        // No backend id yet: keep the local image with its position and do not upload it.
                        skipMap.put(i, img);
                        continue;
                    }
                }

                Meta.Builder metaBuilder = img.getMeta() != null ? img.getMeta().newBuilder() : Meta.builder();
                img = img.newBuilder()
                        .set("localId", null)
                        .id(backendId)
                        .meta(metaBuilder
                                .externalInfo(null) // set external info to null
                                .build())
                        .build();

                uploadMap.put(i, img);
            }

            // The first map of the pair holds skipped local images and the second holds uploadable
            // ones, both keyed by original index in ascending order.
            return new kotlin.Pair<>(skipMap, uploadMap);
        }

        // These are the images used to create the ObjectNode for the backend call.
        List<Image> getUploadImages() {
            return new ArrayList<>(mSeparatedImages.getSecond().values());
        }

        // This is the primary image used to create the ObjectNode for the backend call.
        IdObject getUploadPrimaryImage() {
            return mHasLocalPrimaryImage ? null : mPrimaryImage;
        }

        // This list contains merged images, using the positions from the input object
        // together with the ones created in the successful backend call.
        List<Image> createResultImages(OoiDetailed result) {
            List<Image> resultImages = new ArrayList<>(result.getImages());
            // The skipped images are inserted in ascending index order, so each one lands at its
            // original position whenever the earlier positions are filled. For example, with
            // skipped index 1 and a server list [A, B], the result is [A, local, B]. If the server
            // returned fewer images, the index is clamped to the end of the list.
            for (Map.Entry<Integer, Image> e : mSeparatedImages.getFirst().entrySet()) {
                final int index = e.getKey();
                final Image img = e.getValue();
                // Clamp the index to the bounds of the list.
                resultImages.add(Math.min(Math.max(0, index), resultImages.size()), img);
            }
            return resultImages;
        }

        IdObject createResultPrimaryImage(OoiDetailed result) {
            // A local primary image was never sent to the server, so it is kept instead of the
            // server's primary image.
            return mHasLocalPrimaryImage ? mPrimaryImage : result.getPrimaryImage();
        }
    }

    /**
     * Delete a single object on the server.
     *
     * @param localId          The id of the object.
     * @param additionalParams An additional parameter object.
     * @return A {@link SyncData} object with a possible {@link DeleteResultObject} and a {@link SyncError}
     */
    protected abstract SyncData<DeleteResultObject> deleteObjectOnServer(String localId, ObjectNode additionalParams);

    /**
     * Fetch a list of objects from the server.
     *
     * @param ids The ids of the objects to fetch.
     * @return A {@link SyncData} object with a list of {@link ResultObject}.
     */
    protected abstract SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> ids);

    /**
     * Fetch all ids from the server.
     *
     * @return A {@link SyncData} object with a list of {@link ResultIdObject}.
     */
    protected abstract SyncData<List<ResultIdObject>> fetchAllIds();

    protected List<FilterSuggestion> generateSuggestions(IdListResponse response, RepositoryQuery query) {
        return null;
    }

    /**
     * Sync everything for this repository
     *
     * @param syncTrigger AUTOMATIC or USER
     * @param forceUpdate passed on to the sync engine
     * @return a sync error, or null on success
     */
    public SyncError sync(SyncTrigger syncTrigger, boolean forceUpdate) {
        return mSyncEngine.sync(syncTrigger, forceUpdate);
    }

    @CallSuper
    protected void syncDidFinish(int pid, SyncTrigger trigger, SyncError error) {
        // The cache is refreshed only after an error-free sync, so after a failed sync the cached
        // ids may stay stale.
        if (error == null && shouldCacheIdsInMemory()) {
            // If there was no error and we cache ids, refresh that cache,
            // because a sync may have inserted or deleted some objects.
            refreshCachedIds();
        }

        // Do cleanup only for this process and finish sync of this process.
        if (pid == Process.myPid()) {
            mSyncEngine.deleteUnusedMediaAndBlobs();
            mSyncEngine.compactDb();

            sendSyncDidFinishBroadcast(trigger, error);
        }

        if (error == null) {
            // Send a global update broadcast for all objects.
            sendUpdateBroadcast("*");

            getSyncLogger().d(getClass().getSimpleName(), "Syncing of Repository " + mType.name() + " finished.");
        } else {
            getSyncLogger().d(getClass().getSimpleName(), "Syncing of Repository " + getType().name() + " finished with with Error " + error.name() + ".");
        }
    }

    private void sendSyncDidFinishBroadcast(SyncTrigger trigger, @Nullable SyncError error) {
        Intent finishedIntent = new Intent(ACTION_SYNC_FINISHED);
        // The foreground flag lets receivers in other processes get this broadcast with less
        // delay.
        finishedIntent.setFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        finishedIntent.setData(Repository.createSyncFinishedUriFor(mType));
        // Limiting the broadcast to the app's own package keeps it within the app's processes.
        finishedIntent.setPackage(getOA().getContext().getPackageName());
        finishedIntent.putExtra(EXTRA_PID, Process.myPid());
        trigger.putTo(finishedIntent, EXTRA_SYNC_TRIGGER);
        if (error != null) {
            finishedIntent.putExtra(EXTRA_SYNC_ERROR, error);
        }
        getOA().getContext().sendBroadcast(finishedIntent);
    }

    /**
     * Creates the data URI for sync finished broadcasts of the given repository type.
     *
     * @param type the repository type for Uri creation
     * @return The Uri with the given type inserted.
     */
    private static Uri createSyncFinishedUriFor(Type type) {
        Uri uri;
        try {
            uri = Uri.parse(String.format(Locale.ENGLISH, REPOSITORY_URI, URLEncoder.encode(type.mIdentifier, StandardCharsets.UTF_8.name())));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // UTF-8 is always supported, so this fallback with the unencoded identifier is not
            // expected to run.
            uri = Uri.parse(String.format(Locale.ENGLISH, REPOSITORY_URI, type.mIdentifier));
        }
        return uri;
    }

    /**
     * Create a filter for intent filters to receive a broadcast when sync is done.
     *
     * @param type The repository type.
     * @return The {@link IntentFilter} for a given type.
     */
    private static IntentFilter createSyncDidFinish(Type type) {
        Uri data = Repository.createSyncFinishedUriFor(type);
        IntentFilter filter = new IntentFilter(Repository.ACTION_SYNC_FINISHED);
        filter.addDataScheme(data.getScheme());
        filter.addDataAuthority(data.getAuthority(), null);
        return filter;
    }

    /**
     * Get the type of this repository.
     *
     * @return The type of this repository.
     * @see Type
     */
    public Type getType() {
        return mType;
    }

    protected String convertIdList(List<ResultIdObject> ids) {
        ArrayList<String> idList = new ArrayList<String>();
        for (ResultIdObject rio : ids) {
            idList.add(rio.getId());
        }
        return Arrays.toString(idList.toArray());
    }

    /**
     * Sends a "creation" broadcast for the given ids. This should be done soon after creating new objects.
     *
     * @param ids one or more ids
     */
    protected void sendCreateBroadcast(String... ids) {
        if (ids == null || ids.length == 0) {
            return;
        }
        // Duplicate ids are removed first, so each id is broadcast only once.
        Set<String> intentIds = new HashSet<>(Arrays.asList(ids));
        for (String id : intentIds) {
            LocalBroadcastManager.getInstance(getOA().getContext()).sendBroadcast(Broadcast.createCreateIntentFor(getType(), id));
        }
    }

    /**
     * Sends an "update" broadcast for the given ids. This should be done soon after updating existing objects.
     *
     * @param ids one or more ids
     */
    protected void sendUpdateBroadcast(String... ids) {
        if (ids == null || ids.length == 0) {
            return;
        }
        Set<String> intentIds = new HashSet<>(Arrays.asList(ids));
        for (String id : intentIds) {
            LocalBroadcastManager.getInstance(getOA().getContext()).sendBroadcast(Broadcast.createUpdateIntentFor(getType(), id));
        }
    }

    /**
     * Sends a "deletion" broadcast for the given ids. This should be done soon after deleting existing objects.
     *
     * @param ids one or more ids
     */
    protected void sendDeleteBroadcast(String... ids) {
        if (ids == null || ids.length == 0) {
            return;
        }
        Set<String> intentIds = new HashSet<>(Arrays.asList(ids));
        for (String id : intentIds) {
            LocalBroadcastManager.getInstance(getOA().getContext()).sendBroadcast(Broadcast.createDeleteIntentFor(getType(), id));
        }
    }

    /**
     * Creates intents and intent filters for repository object broadcasts.
     */
    public static class Broadcast {

        /**
         * Creates an URI for either local or backend id of an object, depending on the given type.
         */
        private static Uri createObjectUriFor(Type type, String objectId) {
            Uri uri;
            try {
                // The object id is URL-encoded, so characters such as ':' in local ids stay within
                // the path. The path is then "/" followed by the encoded id.
                uri = Uri.parse(String.format(Locale.ENGLISH, OBJECT_URI, type.mIdentifier, URLEncoder.encode(objectId, StandardCharsets.UTF_8.name())));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                uri = Uri.parse(String.format(Locale.ENGLISH, OBJECT_URI, type.mIdentifier, objectId));
            }
            return uri;
        }

        /**
         * Creates a "created" intent having a data URI with the given type and id. The
         * ID is either local or backend (depending on the data you have), but not both.
         */
        public static Intent createCreateIntentFor(Type type, String id) {
            Intent intent = new Intent(String.format(Locale.ENGLISH, ACTION_CREATED, type.mIdentifier));
            intent.setData(createObjectUriFor(type, id));
            return intent;
        }

        /**
         * Creates an "updated" intent having a data URI with the given type and id. The
         * ID is either local or backend (depending on the data you have), but not both.
         */
        public static Intent createUpdateIntentFor(Type type, String id) {
            Intent intent = new Intent(String.format(Locale.ENGLISH, ACTION_UPDATED, type.mIdentifier));
            intent.setData(createObjectUriFor(type, id));
            return intent;
        }

        /**
         * Creates a "deleted" intent having a data URI with the given type and id. The
         * ID is either local or backend (depending on the data you have), but not both.
         */
        public static Intent createDeleteIntentFor(Type type, String id) {
            Intent intent = new Intent(String.format(Locale.ENGLISH, ACTION_DELETED, type.mIdentifier));
            intent.setData(createObjectUriFor(type, id));
            return intent;
        }

        /**
         * Creates an intent filter for information about an object being created in the given repository, either local or backend id.
         *
         * @param type     the repository type
         * @param objectId the object id
         * @return the intent filter for the given input
         */
        public static IntentFilter createCreateIntentFilterFor(Type type, String objectId) {
            Uri data = Broadcast.createObjectUriFor(type, objectId);
            IntentFilter filter = new IntentFilter(String.format(Locale.ENGLISH, ACTION_CREATED, type.mIdentifier));
            filter.addDataScheme(data.getScheme());
            filter.addDataAuthority(data.getAuthority(), null);
            // If an ID is given as argument, use it as a path to prevent receiving info for other objects.
            if (objectId != null && !objectId.equals("*") && data.getPath() != null) {
                filter.addDataPath(data.getPath(), PatternMatcher.PATTERN_LITERAL);
                filter.addDataPath("/*", PatternMatcher.PATTERN_LITERAL);
            }
            return filter;
        }

        /**
         * Creates an intent filter for information about an object being updated in the given repository, either local or backend id.
         *
         * @param type     the repository type
         * @param objectId the object id
         * @return the intent filter for the given input
         */
        public static IntentFilter createUpdateIntentFilterFor(Type type, String objectId) {
            Uri data = Broadcast.createObjectUriFor(type, objectId);
            IntentFilter filter = new IntentFilter(String.format(Locale.ENGLISH, ACTION_UPDATED, type.mIdentifier));
            filter.addDataScheme(data.getScheme());
            filter.addDataAuthority(data.getAuthority(), null);
            // If an ID is given as argument, use it as a path to prevent receiving info for other objects.
            if (objectId != null && !objectId.equals("*") && data.getPath() != null) {
                filter.addDataPath(data.getPath(), PatternMatcher.PATTERN_LITERAL);
                filter.addDataPath("/*", PatternMatcher.PATTERN_LITERAL);
            }
            return filter;
        }

        /**
         * Creates an intent filter for information about an object being deleted in the given repository, either local or backend id.
         *
         * @param type     the repository type
         * @param objectId the object id
         * @return the intent filter for the given input
         */
        public static IntentFilter createDeleteIntentFilterFor(Type type, String objectId) {
            Uri data = Broadcast.createObjectUriFor(type, objectId);
            IntentFilter filter = new IntentFilter(String.format(Locale.ENGLISH, ACTION_DELETED, type.mIdentifier));
            filter.addDataScheme(data.getScheme());
            filter.addDataAuthority(data.getAuthority(), null);
            // If an ID is given as argument, use it as a path to prevent receiving info for other objects.
            if (objectId != null && !objectId.equals("*") && data.getPath() != null) {
                filter.addDataPath(data.getPath(), PatternMatcher.PATTERN_LITERAL);
                filter.addDataPath("/*", PatternMatcher.PATTERN_LITERAL);
            }
            return filter;
        }
    }

    protected int objectsBatchSize() {
        return DEFAULT_BATCH_SIZE;
    }

    protected boolean shouldCacheIdsInMemory() {
        return true;
    }

    protected SyncEngine getSyncEngine() {
        return mSyncEngine;
    }

    protected boolean allowEmptyIdListFromServer() {
        // Repositories can return true here to accept an empty id list from the backend.
        return false;
    }

    protected boolean prioritizeLocalDeletesOverRemoteUpdates() {
        return false;
    }

    protected DbJson getDbJson() {
        return mDbJson;
    }

    protected abstract Class<T> getObjectClass();

    protected OAX getOA() {
        return mOA;
    }

    protected Logger getSyncLogger() {
        return mSyncLogger;
    }

    /**
     * The cache is set to null without synchronization, so a concurrent getCachedIds may still
     * read the old set once.
     */
    protected void reset() {
        cancelSync();
        mSyncEngine.reset();
        mCachedIds = null;
    }

    protected void safeReset() {
        cancelSync();
        mSyncEngine.safeReset();
        mCachedIds = null;
    }

    protected void cancelSync() {
        mSyncEngine.cancelSync();
    }
}
