/*
 * Acts as a process-wide hub for offline synchronization. On the first request, a single instance
 * builds a client with longer network timeouts, a gated logger, a preferences file and one
 * repository per content type, then registers itself as object listener on the community
 * repositories' sync engines. Reads go from an id or query to the owning repository, chosen by the
 * type encoded in the id or by asking each repository in turn, and return JSON, bitmaps, streams
 * or id maps. Sync requests are grouped by authority, marked running in a per-authority status map
 * and handed to the Android sync framework, with auto-login first for the community authority.
 * Status changes from requests, object edits and resets are pushed to registered listeners, one of
 * which queues a follow-up sync while an authority is busy.
 */
package com.zendelix.sdk.api.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.CheckResult;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.resources.AppResourceIds;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.ManifestReader;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.contents.DisplayOption;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.framework.AccountUtils;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.store.blobs.SyncBlob;
import com.zendelix.sdk.api.sync.store.images.SyncMedia;
import com.zendelix.sdk.api.sync.store.objects.SyncDatabaseObject;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.logging.FileLogger;
import com.zendelix.sdk.logging.LogcatLogger;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.logging.StackedLogger;
import com.zendelix.sdk.modules.contents.ContentsModule;
import com.zendelix.sdk.objects.community.authentication.LoginResult;
import com.zendelix.sdk.objects.community.authentication.LogoutResult;
import com.zendelix.sdk.objects.filter.FilterSetting;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.ConnectivityUtils;
import com.zendelix.sdk.utils.UriBuilder;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * The RepositoryManager class encapsulates the sync process. For each supported type,
 * its repository will be initialized and kept in memory.
 *
 * Synchronization is requested through the Android sync framework.
 */
@SuppressWarnings("unused")
public class RepositoryManager implements SyncEngine.ObjectListener {

    /**
     * Guards both the lazy creation of the single instance and every read and write of
     * mSyncStatusMap. Because the lock is static, status access and instance() calls wait on the
     * same monitor.
     */
    private static final Object sInstanceLock = new Object();

    /**
     * Assigned only after the constructor returns. A constructor that throws therefore leaves it
     * null, and the next instance() call tries again from scratch.
     */
    private static RepositoryManager unique;

    /**
     * Built from the manifest configuration with raised timeouts; every repository created in the
     * constructor shares this one client and its context.
     */
    private final OAX mOA;
    private final Logger mSyncLogger;

    /**
     * Private preferences file that holds the last complete sync timestamp per authority and the
     * values of the three setting enums, each keyed by a resource string.
     */
    private final SharedPreferences mPreferences;
    /**
     * Current status per authority string, in the order of the known authorities. It is seeded
     * with a not-running entry for each known authority, so getSyncStatus(...).newBuilder() has a
     * value to copy for them; a string outside that set reads as null.
     */
    private final Map<String, SyncStatus> mSyncStatusMap;
    /**
     * Copy-on-write, so updateSyncStatus can iterate while a listener such as
     * ScheduleSyncStatusListener unregisters itself from inside onStatusChanged.
     */
    private final List<SyncStatusListener> mSyncStatusListeners;

    /**
     * Holds at most one pending-sync listener per authority. attachIfNecessary adds entries, and
     * each listener removes its own entry when it fires.
     */
    private Map<SyncAuthority, ScheduleSyncStatusListener> mScheduleSyncStatusListeners;

    private final UserProfileRepository mUserProfile;
    private final BasketsRepository mBaskets;
    private final ForeignBasketsRepository mForeignBaskets;
    private final ChallengesRepository mChallenges;
    private final CommentsRepository mComments;
    private final ConditionsRepository mConditions;
    private final ForeignConditionsRepository mForeignConditions;
    private final PoisRepository mPois;
    private final ForeignPoisRepository mForeignPois;
    private final GastronomiesRepository mGastronomies;
    private final ForeignGastronomiesRepository mForeignGastronomies;
    private final PurchasesRepository mPurchases;
    private final ToursRepository mTours;
    private final ForeignToursRepository mForeignTours;
    private final TracksRepository mTracks;
    private final ForeignTracksRepository mForeignTracks;
    private final FacilitiesRepository mFacilities;
    private final ForeignFacilitiesRepository mForeignFacilities;
    private final TasksRepository mTasks;
    private final ForeignTasksRepository mForeignTasks;
    private final ContentReachRepository mContentReach;
    private final OfflineRepository mOffline;
    private final OfflineMapsRepository mOfflineMaps;
    private final StarredBasketsRepository mStarredBaskets;
    private final MyMapRepository mMyMap;
    private final ImagesRepository mImages;
    private final ForeignImagesRepository mForeignImages;
    private final BuddyBeaconRepository mBuddyBeacon;
    private final SocialGroupsRepository mSocialGroups;

    /**
     * Action of the local broadcast sent at the end of safeReset(); ACTION_SYNC_MANAGER_RESET
     * below is sent at the end of reset() instead.
     */
    public static final String ACTION_SYNC_MANAGER_SAFE_RESET = "com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET";
    public static final String ACTION_SYNC_MANAGER_RESET = "com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET";

    /**
     * Setting stored as a plain string. The preference key is the string resource named by
     * mResourceKey, and a missing entry reads as mDefaultValue, which is null here.
     */
    public enum StringSyncSetting {
        CMS_ACTIVE_LOGON_ORGANIZATION(AppResourceIds.StringResourceIds.CMS_ACTIVE_LOGON_ORGANIZATION_KEY, null);

        public final int mResourceKey;
        public final String mDefaultValue;

        StringSyncSetting(int resourceKey, String defaultValue) {
            this.mResourceKey = resourceKey;
            this.mDefaultValue = defaultValue;
        }

    }

    /**
     * Settings stored as string sets under resource-string keys. FOREIGN_TOURS_ID_CACHE and
     * FOREIGN_TRACKS_ID_CACHE pass the same resource id, so both constants read and write one
     * preference entry.
     */
    public enum StringSetSyncSetting {
        FOREIGN_TOURS_ID_CACHE(AppResourceIds.StringResourceIds.FOREIGN_TOURS_TRACKS_ID_CACHE_KEY, new HashSet<>()),
        FOREIGN_TRACKS_ID_CACHE(AppResourceIds.StringResourceIds.FOREIGN_TOURS_TRACKS_ID_CACHE_KEY, new HashSet<>()),
        FOREIGN_BASKETS_ID_CACHE(AppResourceIds.StringResourceIds.FOREIGN_BASKETS_ID_CACHE_KEY, new HashSet<>()),
        FOREIGN_CONDITIONS_ID_CACHE(AppResourceIds.StringResourceIds.FOREIGN_CONDITIONS_ID_CACHE_KEY, new HashSet<>()),
        FOREIGN_POIS_ID_CACHE(AppResourceIds.StringResourceIds.FOREIGN_POIS_ID_CACHE_KEY, new HashSet<>()),
        FOREIGN_GASTROS_ID_CACHE(AppResourceIds.StringResourceIds.FOREIGN_GASTROS_ID_CACHE_KEY, new HashSet<>()),
        FOREIGN_FACILITIES_ID_CACHE(AppResourceIds.StringResourceIds.FOREIGN_FACILITIES_ID_CACHE_KEY, new HashSet<>()),
        FOREIGN_TASKS_ID_CACHE(AppResourceIds.StringResourceIds.FOREIGN_TASKS_ID_CACHE_KEY, new HashSet<>()),
        FOREIGN_IMAGES_ID_CACHE(AppResourceIds.StringResourceIds.FOREIGN_IMAGES_ID_CACHE_KEY, new HashSet<>());

        public final int mResourceKey;
        /**
         * One set instance per constant, shared by all reads; get(StringSetSyncSetting) hands out
         * a copy of it rather than the set itself.
         */
        public final Set<String> mDefaultValue;

        StringSetSyncSetting(int resourceKey, Set<String> defaultValue) {
            this.mResourceKey = resourceKey;
            this.mDefaultValue = defaultValue;
        }

    }

    /**
     * Boolean switches for sync behaviour. WRITE_SYNC_LOG_TO_FILE, false by default, also gates
     * both the logcat logger and the file logger built in the constructor.
     */
    public enum BoolSyncSetting {
        SYNC_IMAGES_WITH_MOBILE_DATA(AppResourceIds.StringResourceIds.SYNC_IMAGES_WITH_MOBILE_DATA_KEY, true),
        WRITE_SYNC_LOG_TO_FILE(AppResourceIds.StringResourceIds.WRITE_SYNC_LOG_TO_FILE_KEY, false);

        public final int mResourceKey;
        public final boolean mDefaultValue;

        BoolSyncSetting(int resourceKey, boolean defaultValue) {
            this.mResourceKey = resourceKey;
            this.mDefaultValue = defaultValue;
        }
    }

    /**
     * Invoked synchronously from updateSyncStatus on the thread that changed the status, after the
     * new value has already been stored in the map.
     */
    public interface SyncStatusListener {
        void onStatusChanged(SyncAuthority syncAuthority, SyncStatus syncStatus);
    }

    /**
     * Lazily creates the single instance under sInstanceLock. Only the first successful call uses
     * its context; later callers get the existing instance and their context is ignored.
     */
    public static RepositoryManager instance(Context context) {
        synchronized (sInstanceLock) {
            if (unique == null) {
                unique = new RepositoryManager(context);
            }
            return unique;
        }
    }

    private static final String PREFERENCES_NAME = "sync_manager_preferences";

    /**
     * Fails fast with IllegalStateException when the manifest yields no configuration. All
     * repositories are created eagerly here, but their lazyInit runs inside a block whose result
     * is applied asynchronously. Statuses therefore first show only running=false, and they gain
     * timestamps and unsynced ids a moment later.
     */
    private RepositoryManager(Context context) {
        Configuration configuration = ManifestReader.getConfiguration(context);

        if (configuration == null) {
            throw new IllegalStateException("Configuration must not be null");
        }

        // Copies the manifest configuration with write, read and connect timeouts each set to
        // 45000; only this copy is given to the client.
        Configuration configurationWithNewTimeouts = configuration.newBuilder()
                .writeTimeout(45000L)
                .readTimeout(45000L)
                .connectTimeout(45000L)
                .build();

        mOA = new OAX(context, configurationWithNewTimeouts);

        try {
            LogcatLogger logcatLogger = new LogcatLogger();
            // The enable check is a lambda, so the setting is read on each log call and toggling
            // WRITE_SYNC_LOG_TO_FILE takes effect without rebuilding the logger.
            logcatLogger.setLogEnabled(() -> get(BoolSyncSetting.WRITE_SYNC_LOG_TO_FILE));

            FileLogger fileLogger = new FileLogger(context, "syncLogger");
            fileLogger.setLogEnabled(() -> get(BoolSyncSetting.WRITE_SYNC_LOG_TO_FILE));

            // Combines the two gated loggers. With WRITE_SYNC_LOG_TO_FILE at its default of false,
            // neither logger is enabled.
            mSyncLogger = new StackedLogger(Arrays.asList(logcatLogger, fileLogger));

            mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

            // Entries are inserted in the iteration order of getKnownSyncAuthorities, so later
            // iteration over statuses follows that order.
            mSyncStatusMap = new LinkedHashMap<>();
            Set<String> knownSyncAuthorities = SyncAuthority.getKnownSyncAuthorities(context);
            for (String authority : knownSyncAuthorities) {
                mSyncStatusMap.put(authority, SyncStatus.builder().running(false).build());
            }
            mSyncStatusListeners = new CopyOnWriteArrayList<>();
            mScheduleSyncStatusListeners = new ConcurrentHashMap<>();

            mUserProfile = new UserProfileRepository(mOA, mSyncLogger);
            mBaskets = new BasketsRepository(mOA, mSyncLogger);
            mForeignBaskets = new ForeignBasketsRepository(mOA, mSyncLogger);
            mChallenges = new ChallengesRepository(mOA, mSyncLogger);
            mComments = new CommentsRepository(mOA, mSyncLogger);
            mConditions = new ConditionsRepository(mOA, mSyncLogger);
            mForeignConditions = new ForeignConditionsRepository(mOA, mSyncLogger);
            mPois = new PoisRepository(mOA, mSyncLogger);
            mForeignPois = new ForeignPoisRepository(mOA, mSyncLogger);
            mGastronomies = new GastronomiesRepository(mOA, mSyncLogger);
            mForeignGastronomies = new ForeignGastronomiesRepository(mOA, mSyncLogger);
            mPurchases = new PurchasesRepository(mOA, mSyncLogger);
            mTours = new ToursRepository(mOA, mSyncLogger);
            mForeignTours = new ForeignToursRepository(mOA, mSyncLogger);
            mTracks = new TracksRepository(mOA, mSyncLogger);
            mForeignTracks = new ForeignTracksRepository(mOA, mSyncLogger);
            mFacilities = new FacilitiesRepository(mOA, mSyncLogger);
            mForeignFacilities = new ForeignFacilitiesRepository(mOA, mSyncLogger);
            mTasks = new TasksRepository(mOA, mSyncLogger);
            mForeignTasks = new ForeignTasksRepository(mOA, mSyncLogger);
            mContentReach = new ContentReachRepository(mOA, mSyncLogger);
            mOffline = new OfflineRepository(mOA, mSyncLogger);
            mOfflineMaps = new OfflineMapsRepository(mOA, mSyncLogger);
            mStarredBaskets = new StarredBasketsRepository(mOA, mSyncLogger);
            mMyMap = new MyMapRepository(mOA, mSyncLogger);
            mImages = new ImagesRepository(mOA, mSyncLogger);
            mForeignImages = new ForeignImagesRepository(mOA, mSyncLogger);
            mBuddyBeacon = new BuddyBeaconRepository(mOA, mSyncLogger);
            mSocialGroups = new SocialGroupsRepository(mOA, mSyncLogger);

            // Only the repositories of the community authority get this manager as object
            // listener, so onCreateObject and its siblings fire for those repositories alone; a
            // type without a repository is skipped.
            List<Repository.Type> types = SyncAuthority.getDefaultSyncRepositoryTypesOrdered(mOA.getContext(),
                    SyncAuthority.COMMUNITY.asString(mOA.getContext()));
            for (Repository.Type type : types) {
                Repository<?> repository = getRepositoryByType(type);
                if (repository != null) {
                    repository.getSyncEngine().setObjectListener(this);
                }
            }

            // wait for all repositories to be lazy initialized
            mOA.util().block(() -> {

                // Initialises the repositories of every authority inside the block. This runs
                // before the unsynced ids below are loaded from the same sync engines.
                Map<String, List<Repository.Type>> typesMap = SyncAuthority.getDefaultSyncRepositoryTypesOrdered(mOA.getContext());
                for (List<Repository.Type> orderedTypes : typesMap.values()) {
                    List<Repository<?>> repositories = getRepositoriesByType(orderedTypes);
                    for (Repository<?> repository : repositories) {
                        repository.lazyInit();
                    }
                }

                // Builds new statuses from the current entries plus the stored timestamp and each
                // repository's unsynced ids. The map itself changes only in the async callback,
                // through updateSyncStatus, so listeners are notified for each authority.
                Map<String, SyncStatus> result = new LinkedHashMap<>();
                for (String authority : SyncAuthority.getKnownSyncAuthorities(mOA.getContext())) {
                    result.put(authority,
                            getSyncStatus(authority).newBuilder()
                                    .lastCompleteSyncTimestamp(loadLastCompleteSyncTimestamp(authority))
                                    .unsyncedObjectIds(loadUnsyncedObjectIds(authority))
                                    .build());
                }

                return result;

            }).async(result -> {

                for(Map.Entry<String, SyncStatus> entry : result.entrySet()) {
                    updateSyncStatus(entry.getKey(), entry.getValue());
                }

            });

        } catch (Exception e) {
            // Any failure during setup is logged and rethrown unchecked. instance() then
            // propagates it and stores no half-built manager.
            e.printStackTrace();
            getSyncLogger().e(getClass().getSimpleName(), "Fatal: Failed to initialize repositories", e);
            throw new RuntimeException("Fatal: Failed to initialize repositories", e);
        }
    }

    /**
     * Key example: an authority string "x" gives the key "last_complete_sync_timestamp_x". Returns
     * null when no complete sync has been recorded for that authority.
     */
    protected String loadLastCompleteSyncTimestamp(String syncAuthorityAsString) {
        String key = String.format(Locale.ENGLISH, KEY_TEMPLATE_LAST_COMPLETE_SYNC_TIMESTAMP, syncAuthorityAsString);
        return mPreferences.getString(key, null);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk asynchronously, so an
     * immediate load sees the new value.
     */
    protected void storeLastCompleteSyncTimestamp(String syncAuthorityAsString, String timestamp) {
        String key = String.format(Locale.ENGLISH, KEY_TEMPLATE_LAST_COMPLETE_SYNC_TIMESTAMP, syncAuthorityAsString);
        mPreferences.edit().putString(key, timestamp).apply();
    }

    private static final String KEY_TEMPLATE_LAST_COMPLETE_SYNC_TIMESTAMP = "last_complete_sync_timestamp_%s";

    /**
     * Removes the timestamp of each currently known authority in a single editor. Entries stored
     * under authority strings that are no longer known are left in place.
     */
    private void clearLastCompleteSyncTimestamps() {
        Set<String> syncAuthorities = SyncAuthority.getKnownSyncAuthorities(mOA.getContext());
        SharedPreferences.Editor editor = mPreferences.edit();
        for (String syncAuthority : syncAuthorities) {
            String key = String.format(Locale.ENGLISH, KEY_TEMPLATE_LAST_COMPLETE_SYNC_TIMESTAMP, syncAuthority);
            editor.remove(key);
        }
        editor.apply();
    }

    @NonNull
    private Map<Repository.Type, List<String>> loadUnsyncedObjectIds(String syncAuthority) {
        // Every repository of the authority gets an entry keyed by its type, whatever its unsynced
        // list holds, so the map reflects the whole authority rather than only the changed
        // repositories.
        Map<Repository.Type, List<String>> unsyncedObjectIds = new HashMap<>();
        List<Repository<?>> repositories = getRepositoriesByType(SyncAuthority.getDefaultSyncRepositoryTypesOrdered(mOA.getContext(), syncAuthority));
        for (Repository<?> repo : repositories) {
            unsyncedObjectIds.put(repo.getType(), repo.getSyncEngine().loadUnsyncedObjectIds());
        }
        return unsyncedObjectIds;
    }

    @NonNull
    protected BaseRequest<IdListResponse> loadIds(@NonNull RepositoryQuery query, @Nullable CachingOptions cachingOptions) {
        // A query type with no repository yields an already-completed request with an empty id
        // list, not an error.
        Repository<?> repository = getRepositoryByType(query.getType());
        if (repository != null) {
            return repository.loadIds(query, cachingOptions);
        } else {
            return new ResultRequest<>(IdListResponse.Simple.create(new ArrayList<>()));
        }
    }

    @NonNull
    public PageableRequest<OoiSnippet> loadOoiSnippets(@NonNull RepositoryQuery query) {
        return loadOoiSnippets(query, null);
    }

    @NonNull
    public PageableRequest<OoiDetailed> loadOois(@NonNull RepositoryQuery query) {
        return loadOois(query, null);
    }

    /**
     * Two-stage paging. The second lambda fetches a block of ids for a count and offset through
     * loadIds, applying cachingOptions. The first lambda turns that id block into snippets through
     * contents(query), which may switch to a data source that includes deleted objects.
     */
    @NonNull
    public PageableRequest<OoiSnippet> loadOoiSnippets(@NonNull RepositoryQuery query,
            @Nullable CachingOptions cachingOptions) {
        return RequestFactory.createChainedPagerRequest(
                query.mCount,
                idList -> contents(query)
                        .loadOoiSnippets(idList),
                (count, offset) -> loadIds(query.newBlockQuery(count, offset), cachingOptions));
    }

    @NonNull
    public PageableRequest<OoiDetailed> loadOois(@NonNull RepositoryQuery query, @Nullable CachingOptions cachingOptions) {
        // Same chaining as loadOoiSnippets, except that each id block becomes detailed objects and
        // cachingOptions is passed to both the id load and the contents load.
        return RequestFactory.createChainedPagerRequest(
                query.mCount,
                idList -> contents(query)
                        .loadOois(idList, cachingOptions),
                (count, offset) -> loadIds(query.newBlockQuery(count, offset), cachingOptions));
    }

    /**
     * Returns mOA.contents(). The module is reconfigured only when the query asks for DELETED
     * states and the configured contents data source is a LocalContentsDataSource; a null query,
     * or a query without sync states, leaves the module as configured.
     */
    @NonNull
    private ContentsModule contents(@Nullable RepositoryQuery query) {
        ContentsModule contentsModule = mOA.contents();

        // if deleted states were requested, load them through a dedicated LocalContentsDataSource
        if (query != null
                && query.mSyncStates != null
                && query.mSyncStates.contains(SyncObject.State.DELETED)
                && mOA.getConfiguration().getContentsDataSource() != null
                && mOA.getConfiguration().getContentsDataSource() instanceof LocalContentsDataSource) {

            // The new data source receives mOA before it is used. It then replaces only the
            // contents data source in a copy of the current configuration, which is set on the
            // module.
            LocalContentsDataSource localContentsDataSource = new LocalContentsDataSource(true);
            localContentsDataSource.setOA(mOA);
            contentsModule.setConfiguration(mOA.getConfiguration().newBuilder().contentsDataSource(localContentsDataSource).build());
        }

        return contentsModule;
    }

    /**
     * Resolves the bitmap inside block(). It returns null rather than throwing when the id is
     * unknown, has no local uri or is not an image, and also when Glide is interrupted or fails.
     * Ids with a recognisable type are looked up in their repository; untyped ids are tried as
     * offline backend image ids. Glide's get() waits for the bitmap decoded at width by height, so
     * the call blocks until decoding ends.
     */
    @NonNull
    protected BaseRequest<Bitmap> loadImage(@NonNull String id, int width, int height) {
        return mOA.util().block(() -> {
            Repository.Type type = Repository.Type.fromId(id);
            if (type != null) {
                if (type == Repository.Type.IMAGES) {
                    String uriString;
                    // For IMAGES ids the stored "image_data" blob takes precedence, and the
                    // repository's cached uri is the fallback; if both are missing, the result is
                    // a null bitmap.
                    SyncBlob imageData = mImages.getSyncEngine().getBlob(id, "image_data");
                    if (imageData != null) {
                        // prefer the stored image data, fall back to the cached uri
                        uriString = imageData.getDataUri();
                    } else {
                        uriString = mImages.getCachedUriForId(id);
                    }

                    if (uriString == null) {
                        return null;
                    }

                    try {
                        return OAGlide.with(mOA.getContext())
                                .asBitmap()
                                .load(Uri.parse(uriString))
                                .submit(width, height)
                                .get();
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
                else {
                    // Other typed ids read the media entry for the id. Only IMAGE media with a
                    // data uri produce a bitmap; documents or missing media fall through to the
                    // final null.
                    Repository<?> repository = getRepositoryByType(type);
                    SyncMedia syncMedia = null;
                    if (repository != null) {
                        syncMedia = repository.getSyncEngine().getMedia(id);
                    }
                    if (syncMedia != null && syncMedia.getType() == SyncMedia.Type.IMAGE) {
                        String localUrl = syncMedia.getDataUri();
                        if (localUrl == null) {
                            return null;
                        }

                        try {
                            return OAGlide.with(mOA.getContext())
                                    .asBitmap()
                                    .load(Uri.parse(localUrl))
                                    .submit(width, height)
                                    .get();
                        } catch (InterruptedException | ExecutionException e) {
                            e.printStackTrace();
                            return null;
                        }
                    }
                }
            } else if (mOffline.hasOfflineImageId(id)) {
                // An offline backend id can map to several media entries. Only the first one is
                // considered, and it must be of type IMAGE.
                List<SyncMedia> syncMediaList = mOffline.getSyncEngine().getMediaByBackendId(id);
                if (syncMediaList != null && !syncMediaList.isEmpty()) {
                    SyncMedia media = syncMediaList.get(0);
                    if (media != null && media.getType() == SyncMedia.Type.IMAGE) {
                        String localUrl = media.getDataUri();
                        if (localUrl == null) {
                            return null;
                        }

                        try {
                            return OAGlide.with(mOA.getContext())
                                    .asBitmap()
                                    .load(Uri.parse(localUrl))
                                    .submit(width, height)
                                    .get();
                        } catch (InterruptedException | ExecutionException e) {
                            e.printStackTrace();
                            return null;
                        }
                    }
                }
            }

            return null;
        });
    }

    @NonNull
    public BaseRequest<List<String>> getAudioUrls(@NonNull List<String> imageIds) {
        // The result is positionally aligned with imageIds: each id adds exactly one entry, either
        // the data uri of the first IMAGE media whose JSON carries audio info, or null. For ids
        // [a, b] where only a has such media, the result is [uri of a, null].
        return mOA.util().block(() -> {
            // Refreshes the offline id cache first, so hasOfflineImageId sees offline content
            // stored since the last refresh.
            mOffline.refreshCachedIds();
            List<String> result = new ArrayList<>();

            idLoop:
            for (String imageId : imageIds) {
                if (mOffline.hasOfflineImageId(imageId)) {
                    List<SyncMedia> syncMediaList = mOffline.getSyncEngine().getMediaByBackendId(imageId);
                    if (syncMediaList != null && !syncMediaList.isEmpty()) {
                        for (SyncMedia media : syncMediaList) {
                            if (media != null && media.getType() == SyncMedia.Type.IMAGE) {
                                // Converts the media JSON with the shared validating Jackson
                                // mapper. convertValue throws IllegalArgumentException on a
                                // mismatch, which leaves the block instead of yielding null.
                                Image image = ObjectMappers.getSharedValidatingMapper().convertValue(media.getJson(), Image.class);
                                if (image.getAudioInfo() != null) {
                                    result.add(media.getDataUri());
                                    // Jumps to the next id and skips the null added below, so no
                                    // id ever contributes two entries.
                                    continue idLoop;
                                }
                            }
                        }
                    }
                }

                result.add(null);
            }

            return result;
        });
    }

    @NonNull
    public BaseRequest<InputStream> loadDocument(@NonNull String id) {
        // Opens a stream for DOCUMENT media through the content resolver, and the caller must
        // close it. Unknown ids, non-document media and a missing file all give null.
        return mOA.util().block(() -> {
            Repository.Type type = Repository.Type.fromId(id);
            if (type != null) {
                Repository<?> repository = getRepositoryByType(type);
                SyncMedia syncMedia = null;
                if (repository != null) {
                    syncMedia = repository.getSyncEngine().getMedia(id);
                }
                if (syncMedia != null && syncMedia.getType() == SyncMedia.Type.DOCUMENT) {
                    try {
                        return mOA.getContext().getContentResolver().openInputStream(Uri.parse(syncMedia.getDataUri()));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            } else if (mOffline.hasOfflineDocumentId(id)) {
                List<SyncMedia> syncMediaList = mOffline.getSyncEngine().getMediaByBackendId(id);
                if (syncMediaList != null && !syncMediaList.isEmpty()) {
                    SyncMedia media = syncMediaList.get(0);
                    if (media != null && media.getType() == SyncMedia.Type.DOCUMENT) {
                        try {
                            return mOA.getContext().getContentResolver().openInputStream(Uri.parse(media.getDataUri()));
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            return null;
                        }
                    }
                }
            }

            return null;
        });
    }

    /**
     * The getters below return the repositories created in the constructor, so each call yields
     * the same instance for the manager's lifetime.
     */
    @NonNull
    public UserProfileRepository getUserProfile() {
        return mUserProfile;
    }

    @NonNull
    public BasketsRepository getBaskets() {
        return mBaskets;
    }

    @NonNull
    public ForeignBasketsRepository getForeignBaskets() {
        return mForeignBaskets;
    }

    @NonNull
    public ChallengesRepository getChallenges() {
        return mChallenges;
    }

    @NonNull
    public SocialGroupsRepository getSocialGroups() {
        return mSocialGroups;
    }

    @NonNull
    public CommentsRepository getComments() {
        return mComments;
    }

    @NonNull
    public ConditionsRepository getConditions() {
        return mConditions;
    }

    @NonNull
    public ForeignConditionsRepository getForeignConditions() {
        return mForeignConditions;
    }

    @NonNull
    public PoisRepository getPois() {
        return mPois;
    }

    @NonNull
    public ForeignPoisRepository getForeignPois() {
        return mForeignPois;
    }

    @NonNull
    public GastronomiesRepository getGastronomies() {
        return mGastronomies;
    }

    @NonNull
    public ForeignGastronomiesRepository getForeignGastronomies() {
        return mForeignGastronomies;
    }

    @NonNull
    public TasksRepository getTasks() {
        return mTasks;
    }

    @NonNull
    public ForeignTasksRepository getForeignTasks() {
        return mForeignTasks;
    }

    @NonNull
    public PurchasesRepository getPurchases() {
        return mPurchases;
    }

    @NonNull
    public ToursRepository getTours() {
        return mTours;
    }

    @NonNull
    public ForeignToursRepository getForeignTours() {
        return mForeignTours;
    }

    @NonNull
    public TracksRepository getTracks() {
        return mTracks;
    }

    @NonNull
    public ForeignTracksRepository getForeignTracks() {
        return mForeignTracks;
    }

    @NonNull
    public FacilitiesRepository getFacilities() {
        return mFacilities;
    }

    @NonNull
    public ForeignFacilitiesRepository getForeignFacilities() {
        return mForeignFacilities;
    }

    @NonNull
    public ContentReachRepository getContentReach() {
        return mContentReach;
    }

    @NonNull
    protected OfflineRepository getOffline() {
        return mOffline;
    }

    @NonNull
    public OfflineMapsRepository getOfflineMaps() {
        return mOfflineMaps;
    }

    @NonNull
    public StarredBasketsRepository getStarredBaskets() {
        return mStarredBaskets;
    }

    @NonNull
    public MyMapRepository getMyMap() {
        return mMyMap;
    }

    @NonNull
    public ImagesRepository getImages() {
        return mImages;
    }

    @NonNull
    public ForeignImagesRepository getForeignImages() {
        return mForeignImages;
    }

    @NonNull
    public BuddyBeaconRepository getBuddyBeacon() { return mBuddyBeacon; }

    /**
     * Creates a new Utils around mOA on every call; nothing is cached.
     */
    @NonNull
    public Utils utils() {
        return new Utils(mOA);
    }

    /**
     * A listener already present is not added twice, so it receives one callback per status
     * change.
     */
    public void registerSyncStatusListener(SyncStatusListener syncStatusListener) {
        if (!mSyncStatusListeners.contains(syncStatusListener)) {
            mSyncStatusListeners.add(syncStatusListener);
        }
    }

    public void unregisterSyncStatusListener(SyncStatusListener syncStatusListener) {
        mSyncStatusListeners.remove(syncStatusListener);
    }

    @NonNull
    public Logger getSyncLogger() {
        return mSyncLogger;
    }

    @NonNull
    public SyncStatus getSyncStatus(@NonNull SyncAuthority syncAuthority) {
        return getSyncStatus(syncAuthority.asString(mOA.getContext()));
    }

    /**
     * Reads under the same static lock used for writes. Returns null for an authority string that
     * was not known when the map was seeded and has not been stored since.
     */
    protected SyncStatus getSyncStatus(String syncAuthorityAsString) {
        synchronized (sInstanceLock) {
            return mSyncStatusMap.get(syncAuthorityAsString);
        }
    }

    /**
     * Stores the status under the static lock and then notifies listeners outside it. Listener
     * code that calls back into getSyncStatus or requestSync therefore never runs while this lock
     * is held, and each listener runs synchronously on the caller's thread.
     */
    protected void updateSyncStatus(String syncAuthorityAsString, SyncStatus syncStatus) {
        synchronized (sInstanceLock) {
            mSyncStatusMap.put(syncAuthorityAsString, syncStatus);
        }
        for (SyncStatusListener syncStatusListener : mSyncStatusListeners) {
            if (syncStatusListener != null) {
                syncStatusListener.onStatusChanged(SyncAuthority.fromString(mOA.getContext(), syncAuthorityAsString), syncStatus);
            }
        }
    }

    @Nullable
    public Repository<?> getRepositoryByType(@NonNull Repository.Type type) {
        // Each type listed below maps to its field; any other constant falls to the default branch
        // and returns null, which loadIds and loadImage handle as having no repository.
        switch (type) {
            case PURCHASES:
                return mPurchases;
            case USER_PROFILE:
                return mUserProfile;
            case CHALLENGES:
                return mChallenges;
            case TOURS:
                return mTours;
            case FOREIGN_TOURS:
                return mForeignTours;
            case TRACKS:
                return mTracks;
            case FOREIGN_TRACKS:
                return mForeignTracks;
            case FACILITIES:
                return mFacilities;
            case FOREIGN_FACILITIES:
                return mForeignFacilities;
            case COMMENTS:
                return mComments;
            case CONDITIONS:
                return mConditions;
            case FOREIGN_CONDITIONS:
                return mForeignConditions;
            case POIS:
                return mPois;
            case FOREIGN_POIS:
                return mForeignPois;
            case GASTRONOMIES:
                return mGastronomies;
            case FOREIGN_GASTRONOMIES:
                return mForeignGastronomies;
            case TASKS:
                return mTasks;
            case FOREIGN_TASKS:
                return mForeignTasks;
            case BASKETS:
                return mBaskets;
            case FOREIGN_BASKETS:
                return mForeignBaskets;
            case STARRED_BASKETS:
                return mStarredBaskets;
            case CONTENT_REACH:
                return mContentReach;
            case OFFLINE:
                return mOffline;
            case OFFLINE_MAPS:
                return mOfflineMaps;
            case MY_MAP:
                return mMyMap;
            case IMAGES:
                return mImages;
            case FOREIGN_IMAGES:
                return mForeignImages;
            case BUDDY_BEACON:
                return mBuddyBeacon;
            case SOCIAL_GROUPS:
                return mSocialGroups;
            default:
                return null;
        }
    }

    @NonNull
    protected List<Repository<?>> getRepositoriesByType(@NonNull List<Repository.Type> types) {
        // Builds the list in the order of the given types, one getRepositoryByType result per
        // type.
        List<Repository<?>> repositories = new ArrayList<>();
        for (Repository.Type type : types) {
            repositories.add(getRepositoryByType(type));
        }
        CollectionUtils.safe(repositories);
        return repositories;
    }

    /**
     * Load the ObjectNode JSONs from the repositories and sync the objects with
     * the backend, according to the provided caching options.
     *
     * @param ids the ids, can be local ids, baskets or offline ids (or a mix of all)
     * @param fields the DisplayOption
     * @param cachingOptions the caching options
     * @return loaded jsons
     */
    @NonNull
    protected List<ObjectNode> loadJsons(@NonNull List<String> ids, @NonNull DisplayOption fields,
            @Nullable CachingOptions cachingOptions, boolean onlyDownloadedAssets) {

        // first, look up which repository to query
        Map<String, List<String>> idsMap = new HashMap<>();
        // Groups ids under a key. Typed local ids use their type identifier; backend ids use a
        // "_backend" string naming the first repository in this chain whose hasId accepts them.
        // The chain order settles ownership: an id known to both offline and tours goes to
        // offline. Ids that no repository recognises get no key and are dropped.
        Set<Repository<?>> repositoriesToSync = new LinkedHashSet<>();
        for (String id : ids) {
            String key = null;
            Repository.Type type = Repository.Type.fromId(id);
            if (type != null) {
                key = type.mIdentifier;
                repositoriesToSync.add(getRepositoryByType(type));
            }
            else if (mOffline.hasId(id)) {
                key = "offline_backend";
                repositoriesToSync.add(mOffline);
            }
            else if (mPurchases.hasId(id)) {
                key = "purchases_backend";
                repositoriesToSync.add(mPurchases);
            }
            else if (mChallenges.hasId(id)) {
                key = "challenges_backend";
                repositoriesToSync.add(mChallenges);
            }
            else if (mBaskets.hasId(id)) {
                key = "baskets_backend";
                repositoriesToSync.add(mBaskets);
            }
            else if (mForeignBaskets.hasId(id)) {
                key = "foreign_baskets_backend";
                repositoriesToSync.add(mForeignBaskets);
            }
            else if (mConditions.hasId(id)) {
                key = "conditions_backend";
                repositoriesToSync.add(mConditions);
            }
            else if (mForeignConditions.hasId(id)) {
                key = "foreign_conditions_backend";
                repositoriesToSync.add(mForeignConditions);
            }
            else if (mComments.hasId(id)) {
                key = "comments_backend";
                repositoriesToSync.add(mComments);
            }
            else if (mTasks.hasId(id)) {
                key = "tasks_backend";
                repositoriesToSync.add(mTasks);
            }
            else if (mForeignTasks.hasId(id)) {
                key = "foreign_tasks_backend";
                repositoriesToSync.add(mForeignTasks);
            }
            else if (mTours.hasId(id)) {
                key = "tours_backend";
                repositoriesToSync.add(mTours);
            }
            else if (mForeignTours.hasId(id)) {
                key = "foreign_tours_backend";
                repositoriesToSync.add(mForeignTours);
            }
            else if (mTracks.hasId(id)) {
                key = "tracks_backend";
                repositoriesToSync.add(mTracks);
            }
            else if (mForeignTracks.hasId(id)) {
                key = "foreign_tracks_backend";
                repositoriesToSync.add(mForeignTracks);
            }
            else if (mPois.hasId(id)) {
                key = "pois_backend";
                repositoriesToSync.add(mPois);
            }
            else if (mForeignPois.hasId(id)) {
                key = "foreign_pois_backend";
                repositoriesToSync.add(mForeignPois);
            }
            else if (mGastronomies.hasId(id)) {
                key = "gastros_backend";
                repositoriesToSync.add(mGastronomies);
            }
            else if (mForeignGastronomies.hasId(id)) {
                key = "foreign_gastros_backend";
                repositoriesToSync.add(mForeignGastronomies);
            }
            else if (mImages.hasId(id)) {
                key = "images_backend";
                repositoriesToSync.add(mImages);
            }
            else if (mForeignImages.hasId(id)) {
                key = "foreign_images_backend";
                repositoriesToSync.add(mForeignImages);
            }
            else if (mFacilities.hasId(id)) {
                key = "facilities_backend";
                repositoriesToSync.add(mFacilities);
            }
            else if (mForeignFacilities.hasId(id)) {
                key = "foreign_facilities_backend";
                repositoriesToSync.add(mForeignFacilities);
            }
            else if (mMyMap.hasId(id)) {
                key = "my_map_backend";
                repositoriesToSync.add(mMyMap);
            }
            else if (mSocialGroups.hasId(id)) {
                key = "social_groups_backend";
                repositoriesToSync.add(mSocialGroups);
            }

            // Each "_backend" key created above must also appear as a case in the second switch
            // below, or its ids are grouped but never loaded.
            if (key != null) {
                List<String> idsList = idsMap.get(key);
                if (idsList == null) {
                    List<String> keyIds = new ArrayList<>();
                    keyIds.add(id);
                    idsMap.put(key, keyIds);
                }
                else {
                    idsList.add(id);
                }
            }
        }

        // now sync all repositories needed
        CollectionUtils.removeNulls(repositoriesToSync);
        // A sync before reading happens only for VERBOSE output with non-null cachingOptions and
        // at least one repository found; snippet reads always return what is already stored.
        boolean hasVerboseDisplayOption = fields == DisplayOption.VERBOSE;
        if (cachingOptions != null && !repositoriesToSync.isEmpty() && hasVerboseDisplayOption) {
            SyncUtils.evaluateCachingOptionsAndSync(mOA.getContext(), repositoriesToSync, cachingOptions);
        }

        // if there are local ids, just return the json from db
        List<ObjectNode> jsonNodes = new ArrayList<>();
        // idsMap is a HashMap, so groups are visited in no fixed order and the returned nodes do
        // not follow the order of ids.
        for (Map.Entry<String, List<String>> entry : idsMap.entrySet()) {

            // Local-id groups are recognised because their key is a type identifier. The
            // "_backend" keys are expected to give null here and take the else branch.
            Repository.Type type = Repository.Type.fromIdentifier(entry.getKey());
            if (type != null) {
                Repository<?> repository = getRepositoryByType(type);
                if (repository != null) {
                    switch (fields) {
                        case VERBOSE: {
                            List<SyncDatabaseObject> result = repository.getSyncEngine()
                                    .loadJsonsByLocalIds(entry.getValue(), onlyDownloadedAssets);
                            jsonNodes.addAll(extractJson(result));
                            break;
                        }
                        case SNIPPET: {
                            List<SyncDatabaseObject> result = repository.getSyncEngine()
                                    .loadSnippetsJsonsByLocalIds(entry.getValue(), onlyDownloadedAssets);
                            jsonNodes.addAll(extractJson(result));
                            break;
                        }
                    }
                }
            }
            else {
                Repository<?> repository = null;
                List<ObjectNode> result = null;
                switch (entry.getKey()) {
                    case "offline_backend":
                        repository = mOffline;
                        break;
                    case "purchases_backend":
                        repository = mPurchases;
                        break;
                    case "challenges_backend":
                        repository = mChallenges;
                        break;
                    case "foreign_baskets_backend":
                        repository = mForeignBaskets;
                        break;
                    case "baskets_backend":
                        repository = mBaskets;
                        break;
                    case "conditions_backend":
                        repository = mConditions;
                        break;
                    case "foreign_conditions_backend":
                        repository = mForeignConditions;
                        break;
                    case "comments_backend":
                        repository = mComments;
                        break;
                    case "tasks_backend":
                        repository = mTasks;
                        break;
                    case "foreign_tasks_backend":
                        repository = mForeignTasks;
                        break;
                    case "tours_backend":
                        repository = mTours;
                        break;
                    case "foreign_tours_backend":
                        repository = mForeignTours;
                        break;
                    case "tracks_backend":
                        repository = mTracks;
                        break;
                    case "foreign_tracks_backend":
                        repository = mForeignTracks;
                        break;
                    case "pois_backend":
                        repository = mPois;
                        break;
                    case "foreign_pois_backend":
                        repository = mForeignPois;
                        break;
                    case "gastros_backend":
                        repository = mGastronomies;
                        break;
                    case "foreign_gastros_backend":
                        repository = mForeignGastronomies;
                        break;
                    case "images_backend":
                        repository = mImages;
                        break;
                    case "foreign_images_backend":
                        repository = mForeignImages;
                        break;
                    case "facilities_backend":
                        repository = mFacilities;
                        break;
                    case "foreign_facilities_backend":
                        repository = mForeignFacilities;
                        break;
                    case "my_map_backend":
                        repository = mMyMap;
                        break;
                    case "social_groups_backend":
                        repository = mSocialGroups;
                        break;
                }

                if (repository != null) {
                    switch (fields) {
                        case VERBOSE: {
                            result = extractJson(repository.getSyncEngine().loadJsonsByBackendIds(
                                    entry.getValue(), onlyDownloadedAssets));
                            break;
                        }
                        case SNIPPET: {
                            result = extractJson(repository.getSyncEngine().loadSnippetsJsonsByBackendIds(
                                    entry.getValue(), onlyDownloadedAssets));
                            break;
                        }
                    }

                    // Nodes loaded by backend id have "localId" removed before they are added to
                    // the result.
                    for (ObjectNode node : result) {
                        node.remove("localId");
                    }
                    jsonNodes.addAll(result);
                }
            }
        }

        return jsonNodes;
    }

    /**
     * Maps the given local ids to the corresponding backend ids at their actual positions.
     * Returns null if not every id could be mapped to a backend id.
     *
     * @param localIds the local ids
     * @return a list of exactly the size as the list of local ids or null
     */
    @Nullable
    public List<String> mapLocalIdsToBackendIdsOrFail(@NonNull List<String> localIds) {
        // Example: ["12", localA], where localA resolves to "99", gives ["12", "99"]. If localA
        // stays unresolved, or an id is neither typed nor all digits, the sizes differ and null is
        // returned. Duplicate inputs collapse into one map key, so they also lead to null.
        Map<String, String> stringStringMap = mapLocalIdsToBackendIds(localIds);
        stringStringMap.values().removeAll(Collections.singleton(null));
        return stringStringMap.size() == localIds.size() ? new ArrayList<>(stringStringMap.values()) : null;
    }

    /**
     * Maps the given local ids to their backend ids. Numeric ids are mapped to themselves.
     * The order is maintained and null is returned for local ids where no backend id
     * has been found.
     *
     * @param localIds the local ids to resolve
     * @return a map with the given ids as keys and the resolved backend ids or null as values
     */
    @NonNull
    public Map<String, String> mapLocalIdsToBackendIds(@NonNull Collection<String> localIds) {

        // first, look up which repository to query
        Map<Repository.Type, List<String>> idsMap = new LinkedHashMap<>();
        // Seeded in input order. Typed ids get null placeholders and ids made only of digits map
        // to themselves; any other id is left out of the result entirely.
        Map<String, String> ids = new LinkedHashMap<>();
        for (String id : localIds) {
            Repository.Type type = Repository.Type.fromId(id);
            if (type != null) {
                List<String> idsList = idsMap.get(type);
                if (idsList == null) {
                    idsList = new ArrayList<>();
                    idsMap.put(type, idsList);
                }
                idsList.add(id);
                ids.put(id, null);
            }
            else if (id.matches("[0-9]+")) {
                ids.put(id, id);
            }
        }

        // if there are local ids, just return the ids from db with no download
        for (Map.Entry<Repository.Type, List<String>> entry : idsMap.entrySet()) {

            Repository<?> repository = getRepositoryByType(entry.getKey());

            if (repository != null) {
                Map<String, String> resolvedIds = repository.getSyncEngine()
                        .mapLocalIdsToBackendIds(entry.getValue());

                for (Map.Entry<String, String> resolvedEntry : resolvedIds.entrySet()) {
                    // A resolution that is itself still a local id counts as unresolved and leaves
                    // the null placeholder in place.
                    if (resolvedEntry.getValue() != null && !SyncUtils.isLocalId(resolvedEntry.getValue())) {
                        ids.put(resolvedEntry.getKey(), resolvedEntry.getValue());
                    }
                }
            }
        }

        return ids;

    }

    @CheckResult
    public Map<String, Set<String>> mapBackendIdsToLocalIds(@NonNull Collection<String> backendIds) {
        // Each requested backend id becomes a key even if nothing resolves it, so callers get an
        // empty set rather than a missing key; duplicate inputs collapse into one key.
        Map<String, Set<String>> result = new LinkedHashMap<>();

        // initialize result map with backendIds as keys
        for (String id : backendIds) {
            result.put(id, new HashSet<>());
        }

        // start looking up id
        List<String> backendIdsList = new ArrayList<>(backendIds);

        Map<String, List<Repository.Type>> map = SyncAuthority
                .getDefaultSyncRepositoryTypesOrdered(mOA.getContext());

        // Asks every repository of every authority with the full id list, so one backend id can
        // collect local ids from several repositories.
        List<Repository<?>> repositories = new ArrayList<>();
        for (List<Repository.Type> orderedTypes : map.values()) {
            repositories.addAll(getRepositoriesByType(orderedTypes));
        }

        for (Repository<?> repository : repositories) {

            Map<String, String> resolvedIds = repository.getSyncEngine()
                    .mapBackendIdsToLocalIds(backendIdsList);

            for (Map.Entry<String, String> resolvedEntry : resolvedIds.entrySet()) {
                // Keeps only values that are local ids, and only for keys already present, so
                // stray ids returned by an engine are ignored.
                if (resolvedEntry.getValue() != null && SyncUtils.isLocalId(resolvedEntry.getValue())) {
                    Set<String> localIds = result.get(resolvedEntry.getKey());
                    if (localIds != null) {
                        localIds.add(resolvedEntry.getValue());
                    }
                }
            }
        }

        return result;
    }

    @MainThread
    boolean doesObjectExist(@Nullable String id) {
        // A null id is false. A backend id is first mapped to local ids whose types select the
        // repositories to check, while a local id selects its own type's repository. Each selected
        // engine is then asked with the original id, and the first true answer wins.
        if (id == null) {
            return false;
        }

        Set<Repository<?>> repositoriesToCheck = new LinkedHashSet<>();

        if (!SyncUtils.isLocalId(id)) {
            Map<String, Set<String>> localIds = mapBackendIdsToLocalIds(CollectionUtils.wrap(id));
            if (localIds.size() < 1) {
                return false;
            }
            Set<String> localIdSet = localIds.get(id);
            if (localIdSet == null || localIdSet.size() < 1) {
                return false;
            }
            for (String localId : localIdSet) {
                Repository.Type type = Repository.Type.fromId(localId);
                if (type == null) {
                    continue;
                }
                Repository<?> repository = getRepositoryByType(type);
                if (repository == null) {
                    continue;
                }
                repositoriesToCheck.add(repository);
            }
        }
        else {
            Repository.Type type = Repository.Type.fromId(id);
            if (type == null) {
                return false;
            }
            Repository<?> repository = getRepositoryByType(type);
            if (repository == null) {
                return false;
            }
            repositoriesToCheck.add(repository);
        }

        for (Repository<?> repository : repositoriesToCheck) {
            if (repository.getSyncEngine().doesObjectExist(id)) {
                return true;
            }
        }

        return false;
    }

    public void requestCommunitySync(SyncTrigger syncTrigger) {
        // Syncs the community authority's default types, plus OFFLINE_MAPS when the
        // SYNC_OFFLINE_MAPS boolean resource is true. The copy into a new ArrayList matters
        // because requestSync may insert into the list.
        List<Repository.Type> types = SyncAuthority.getDefaultSyncRepositoryTypesOrdered(mOA.getContext(),
                mOA.getContext().getString(AppResourceIds.StringResourceIds.COMMUNITY_AUTHORITY));

        List<Repository.Type> syncTypes = new ArrayList<>(types);
        if (mOA.getContext().getResources().getBoolean(AppResourceIds.BooleanResourceIds.SYNC_OFFLINE_MAPS)) {
            syncTypes.add(Repository.Type.OFFLINE_MAPS);
        }

        requestSync(syncTrigger, syncTypes);
    }

    public void requestCommunitySync() {
        requestCommunitySync(SyncTrigger.AUTOMATIC);
    }

    public void requestSync(Repository.Type... types) {
        requestSync(SyncTrigger.AUTOMATIC, types);
    }

    /**
     * The list is passed through as is, so it must be mutable whenever it contains MY_MAP, because
     * requestSync may insert BASKETS into it.
     */
    public void requestSync(List<Repository.Type> types) {
        requestSync(SyncTrigger.AUTOMATIC, types);
    }

    public void requestSync(SyncTrigger syncTrigger, Repository.Type... types) {
        // A null array becomes an empty list, which requestSync ignores. The Arrays.asList view is
        // copied because that view cannot grow.
        requestSync(syncTrigger, types != null ? new ArrayList<>(Arrays.asList(types)) : new ArrayList<>());
    }

    /**
     * Request a list of queried repository types for synchronization.
     *
     * If a sync for an authority is already running, the queried types are scheduled for
     * another sync as soon as it has finished.
     */
    public void requestSync(SyncTrigger syncTrigger, List<Repository.Type> queriedRepositoryTypes) {

        // An empty request does nothing: no status change and no pending-sync listener.
        if (queriedRepositoryTypes.isEmpty()) {
            return;
        }

        // if the MyMap repository is queried, sync the Baskets repository before it (unless it is queried before it already)
        if (queriedRepositoryTypes.contains(Repository.Type.MY_MAP)
                && !queriedRepositoryTypes.subList(0, queriedRepositoryTypes.indexOf(Repository.Type.MY_MAP)).contains(Repository.Type.BASKETS)) {
            // Example: [POIS, MY_MAP] becomes [POIS, BASKETS, MY_MAP], while [BASKETS, MY_MAP] is
            // left unchanged. The insert mutates the caller's list.
            queriedRepositoryTypes.add(queriedRepositoryTypes.indexOf(Repository.Type.MY_MAP), Repository.Type.BASKETS);
        }

        // Splits the types into one sub-list per authority. The loop then handles the community
        // and secondary authorities; any other authority string requests nothing.
        Map<String, List<Repository.Type>> authorityToRepositories = SyncAuthority.groupByAuthority(mOA.getContext(), queriedRepositoryTypes);

        for (Map.Entry<String, List<Repository.Type>> entry : authorityToRepositories.entrySet()) {
            final String authority = entry.getKey();
            final List<Repository.Type> types = entry.getValue();

            // schedule the sync if a sync for this authority is already running
            SyncAuthority syncAuthority = SyncAuthority.fromString(mOA.getContext(), authority);
            if (syncAuthority != null) {
                // Runs before this call marks the authority running, so it sees whether an earlier
                // sync is still in progress. If one is, the whole queried list is queued for after
                // it, and the request below is still made.
                ScheduleSyncStatusListener.attachIfNecessary(this, syncAuthority, queriedRepositoryTypes);
            }

            if (authority.equals(mOA.getContext().getString(AppResourceIds.StringResourceIds.COMMUNITY_AUTHORITY))) {

                // With AUTO_LOGIN_ENABLED false, the community authority requests nothing and its
                // status is left unchanged.
                if (mOA.getContext().getResources().getBoolean(AppResourceIds.BooleanResourceIds.AUTO_LOGIN_ENABLED)) {

                    // Clears the current repository, the error and the done list, and records the
                    // queried types before the asynchronous login, so listeners see the sync as
                    // started right away.
                    updateSyncStatus(authority, getSyncStatus(authority).newBuilder()
                            .currentRepository(null)
                            .syncError(null)
                            .queriedRepositories(types)
                            .doneRepositories(null)
                            .running(true) // we set running !before! auto-login is requested, so UI.update is applied properly
                            .build());

                    mOA.communityX().user().canAutoLogin().async(new ResultListener<Boolean>() {

                        @Override
                        public void onResult(Boolean canAutoLogin) {
                            if (canAutoLogin != null && canAutoLogin) {
                                mOA.communityX().user().autoLogin().async(new ResultListener<LoginResult>() {
                                    @Override
                                    public void onResult(LoginResult loginResult) {
                                        // A null result, a network-error login, or no connectivity
                                        // even after a successful login all end the attempt as
                                        // NETWORK_ERROR with running false.
                                        if (loginResult == null || loginResult.getType() == LoginResult.Type.NETWORK_ERROR
                                                || !ConnectivityUtils.isNetworkAvailable(mOA.getContext())) {
                                            getSyncLogger().e(getClass().getSimpleName(),
                                                    "Sync not started - network down");
                                            updateSyncStatus(authority,
                                                    getSyncStatus(authority).newBuilder()
                                                            .running(false)
                                                            .syncError(SyncError.NETWORK_ERROR)
                                                            .build());
                                        } else if (loginResult.isSuccess()) {
                                            // Requests a manual, expedited sync for the account
                                            // with the queried types and the trigger in its
                                            // extras. It also enables automatic sync and adds a
                                            // periodic sync every 12 hours, which is 43200
                                            // seconds, with empty extras.
                                            Account account = AccountUtils.createOrGetAccount(mOA.getContext());
                                            Bundle settingsBundle = new Bundle();
                                            SyncAuthority.putRepositoryTypesToBundle("queried_repository_types", settingsBundle, types);
                                            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                                            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                                            syncTrigger.putTo(settingsBundle, "sync_trigger");
                                            ContentResolver.setSyncAutomatically(account, authority, true);
                                            ContentResolver.addPeriodicSync(account, authority, Bundle.EMPTY, TimeUnit.HOURS.toSeconds(12));
                                            ContentResolver.requestSync(account, authority, settingsBundle);
                                        } else {
                                            // A completed login that is not a success is reported
                                            // as NOT_LOGGED_IN, and running is set back to false.
                                            getSyncLogger().e(getClass().getSimpleName(),
                                                    "Sync not started - user not logged in");
                                            updateSyncStatus(authority,
                                                    getSyncStatus(authority).newBuilder()
                                                            .running(false)
                                                            .syncError(SyncError.NOT_LOGGED_IN)
                                                            .build());
                                        }
                                    }
                                });
                            } else {
                                // A null or false canAutoLogin ends the attempt as NOT_LOGGED_IN
                                // without trying to log in.
                                updateSyncStatus(authority,
                                        getSyncStatus(authority).newBuilder()
                                                .running(false)
                                                .syncError(SyncError.NOT_LOGGED_IN)
                                                .build());
                            }
                        }
                    });
                }
            } else if (authority.equals(mOA.getContext().getString(AppResourceIds.StringResourceIds.SECONDARY_AUTHORITY))) {

                // The secondary authority skips login and goes straight to the sync framework with
                // the same extras and periodic schedule as the community path.
                updateSyncStatus(authority, getSyncStatus(authority).newBuilder()
                        .currentRepository(null)
                        .syncError(null)
                        .queriedRepositories(types)
                        .doneRepositories(null)
                        .running(true)
                        .build());

                Account account = AccountUtils.createOrGetAccount(mOA.getContext());
                Bundle settingsBundle = new Bundle();
                SyncAuthority.putRepositoryTypesToBundle("queried_repository_types", settingsBundle, types);
                settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                syncTrigger.putTo(settingsBundle, "sync_trigger");
                ContentResolver.setSyncAutomatically(account, authority, true);
                ContentResolver.addPeriodicSync(account, authority, Bundle.EMPTY, TimeUnit.HOURS.toSeconds(12));
                ContentResolver.requestSync(account, authority, settingsBundle);
            }
        }
    }

    /**
     * Logs out the user, safely resets the sync process and sends a reset broadcast.
     *
     * @return the request
     */
    public BaseRequest<LogoutResult> logoutUser() {
        // The safe reset runs only inside the continuation of the logout request, and the logout
        // result is passed through unchanged.
        return mOA.util().after(mOA.community().user().logout(),
                result -> {
                    safeReset();
                    return result;
                });
    }

    private void reset(boolean safeReset) {
        // Clears all stored timestamps first. For each default authority it then cancels syncs,
        // resets each repository with safeReset() or reset() according to the flag, and replaces
        // the status, notifying listeners. It finally sends a local broadcast whose action tells
        // receivers which kind of reset ran.
        getSyncLogger().d(getClass().getSimpleName(), "Resetting Sync. Safe-Reset: " + safeReset);
        clearLastCompleteSyncTimestamps();
        Map<String, List<Repository.Type>> typesMap = SyncAuthority.getDefaultSyncRepositoryTypesOrdered(mOA.getContext());
        for (Map.Entry<String, List<Repository.Type>> entry : typesMap.entrySet()) {
            String syncAuthority = entry.getKey();
            List<Repository.Type> orderedTypes = entry.getValue();
            // A null account makes the sync framework cancel this authority's syncs for every
            // account.
            ContentResolver.cancelSync(null, syncAuthority);
            List<Repository<?>> repositories = getRepositoriesByType(orderedTypes);
            for (Repository<?> repository : repositories) {
                getSyncLogger().d(getClass().getSimpleName(), "Resetting Repository "
                        + repository.getType().mIdentifier);
                if (safeReset) {
                    repository.safeReset();
                } else {
                    repository.reset();
                }
            }
            // Replaces the whole status with a default-built one rather than a modified copy of
            // the old status.
            updateSyncStatus(syncAuthority, SyncStatus.builder().build());
        }
        Intent intent;
        if (safeReset) {
            intent = new Intent(ACTION_SYNC_MANAGER_SAFE_RESET);
        } else {
            intent = new Intent(ACTION_SYNC_MANAGER_RESET);
        }
        // LocalBroadcastManager delivers only to receivers registered within this app process.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(mOA.getContext()).sendBroadcast(intent);
    }

    public void reset() {
        // Full variant: each repository's reset() runs and ACTION_SYNC_MANAGER_RESET is broadcast.
        reset(/* safeReset */ false);
    }

    public void safeReset() {
        reset(/* safeReset */ true);
    }

    @NonNull
    private static List<ObjectNode> extractJson(@NonNull List<SyncDatabaseObject> result) {
        // Keeps the input order, one JSON node per database object.
        List<ObjectNode> jsonNodes = new ArrayList<>();
        for (SyncDatabaseObject sync : result) {
            jsonNodes.add(sync.getJson());
        }
        return jsonNodes;
    }

    private List<Repository<?>> getRepositoriesSupportingImages() {
        // Considers only the community authority's repositories, and of those only the ones
        // reporting supportsImages().
        List<Repository<?>> repositories = new ArrayList<>();

        List<Repository.Type> types = SyncAuthority.getDefaultSyncRepositoryTypesOrdered(mOA.getContext(),
                SyncAuthority.COMMUNITY.asString(mOA.getContext()));
        for (Repository.Type type : types) {
            Repository<?> repository = getRepositoryByType(type);
            if (repository != null && repository.supportsImages()) {
                repositories.add(repository);
            }
        }

        return repositories;
    }

    protected void notifyDeletedImages(Map<String, String> deleteIds, boolean scheduleSync) {
        Set<String> syncAuthoritiesToSync = new HashSet<>();
        List<Repository.Type> repositoriesToSync = new ArrayList<>();

        // Every image-capable repository is told about the deleted ids, and the ones that report a
        // change are collected. If every value in deleteIds is a local id, which includes an empty
        // map, the method stops there with no status refresh and no sync. Otherwise the affected
        // authorities' unsynced ids are reloaded, and those repository types are synced when
        // scheduleSync is set.
        for (Repository<?> repository : getRepositoriesSupportingImages()) {
            if (repository.notifyDeletedImages(deleteIds)) {
                repositoriesToSync.add(repository.getType());
                syncAuthoritiesToSync.add(SyncAuthority.getSyncAuthority(mOA.getContext(), repository.getType()));
            }
        }

        // Example: a map whose only value is a local id returns early, while a map whose value is
        // a numeric backend id continues to the refresh and the optional sync.
        boolean allIdsAreLocalIds = true;
        for (String newId : deleteIds.values()) {
            if (!SyncUtils.isLocalId(newId)) {
                allIdsAreLocalIds = false;
                break;
            }
        }

        if (allIdsAreLocalIds) {
            return;
        }

        // now update the authorities (if ids were added)
        for (String syncAuthority : syncAuthoritiesToSync) {
            updateSyncStatus(syncAuthority, getSyncStatus(syncAuthority).newBuilder()
                    .unsyncedObjectIds(loadUnsyncedObjectIds(syncAuthority))
                    .build());
        }

        if (scheduleSync) {
            requestSync(repositoriesToSync);
        }
    }

    protected void notifyUpdatedImages(List<Image> updatedImages, boolean scheduleSync) {
        List<Image> list = new ArrayList<>();

        // Images whose own id is not local are logged and skipped. The early return depends on
        // backend ids: if no accepted image has a non-local backend id, repositories are still
        // notified, but no status refresh or sync follows.
        boolean allIdsAreLocalIds = true;
        for (Image image : updatedImages) {
            if (!SyncUtils.isLocalId(image.getId())) {
                getSyncLogger().e(getClass().getSimpleName(), "Error: passed non-local image to notifyUpdatedImages()");
                continue;
            }

            if (!SyncUtils.isLocalId(SyncUtils.getBackendId(image))) {
                allIdsAreLocalIds = false;
            }

            // The image is rebuilt with an empty relations set before it is passed to the
            // repositories.
            image = image.newBuilder().relations(new HashSet<>()).build();
            list.add(image);
        }

        Set<String> syncAuthoritiesToSync = new HashSet<>();
        List<Repository.Type> repositoriesToSync = new ArrayList<>();

        for (Repository<?> repository : getRepositoriesSupportingImages()) {
            if (repository.notifyUpdatedImages(list)) {
                repositoriesToSync.add(repository.getType());
                syncAuthoritiesToSync.add(SyncAuthority.getSyncAuthority(mOA.getContext(), repository.getType()));
            }
        }

        if (allIdsAreLocalIds) {
            return;
        }

        // now update the authorities (if ids were added)
        for (String syncAuthority : syncAuthoritiesToSync) {
            updateSyncStatus(syncAuthority,
                    getSyncStatus(syncAuthority).newBuilder()
                            .unsyncedObjectIds(loadUnsyncedObjectIds(syncAuthority))
                            .build());
        }

        if (scheduleSync) {
            requestSync(repositoriesToSync);
        }
    }

    @Override
    public void onCreateObject(Repository.Type type, ObjectNode object) {
        // A change on any listened repository reloads the unsynced ids of the whole authority of
        // its type and pushes the new status; the object itself is not inspected.
        String syncAuthority = SyncAuthority.getSyncAuthority(mOA.getContext(), type);
        updateSyncStatus(syncAuthority, getSyncStatus(syncAuthority).newBuilder()
                .unsyncedObjectIds(loadUnsyncedObjectIds(syncAuthority))
                .build());
    }

    @Override
    public void onUpdateObject(Repository.Type type, ObjectNode object) {
        String syncAuthority = SyncAuthority.getSyncAuthority(mOA.getContext(), type);
        updateSyncStatus(syncAuthority, getSyncStatus(syncAuthority).newBuilder()
                .unsyncedObjectIds(loadUnsyncedObjectIds(syncAuthority))
                .build());
    }

    @Override
    public void onUpdateObjectState(Repository.Type type, SyncObject.State state) {
        // Same refresh as for created and updated objects; the new state value is not used.
        String syncAuthority = SyncAuthority.getSyncAuthority(mOA.getContext(), type);
        updateSyncStatus(syncAuthority, getSyncStatus(syncAuthority).newBuilder()
                .unsyncedObjectIds(loadUnsyncedObjectIds(syncAuthority))
                .build());
    }

    public void set(BoolSyncSetting option, boolean value) {
        // The key is the string resource behind the enum constant, and apply() persists
        // asynchronously, as do the other setters below.
        mPreferences.edit().putBoolean(mOA.getContext().getString(option.mResourceKey), value).apply();
    }

    public boolean get(BoolSyncSetting option) {
        return mPreferences.getBoolean(mOA.getContext().getString(option.mResourceKey), option.mDefaultValue);
    }

    public void set(StringSyncSetting option, String value) {
        mPreferences.edit().putString(mOA.getContext().getString(option.mResourceKey), value).apply();
    }

    @Nullable
    public String get(StringSyncSetting option) {
        return mPreferences.getString(mOA.getContext().getString(option.mResourceKey), option.mDefaultValue);
    }

    public void set(StringSetSyncSetting option, Set<String> value) {
        mPreferences.edit().putStringSet(mOA.getContext().getString(option.mResourceKey), value).apply();
    }

    @Nullable
    public Set<String> get(StringSetSyncSetting option) {
        // When the key is missing, returns a fresh copy of the default, so a caller changing it
        // cannot alter the enum's shared set. A stored set comes straight from SharedPreferences,
        // and Android requires that set not to be modified.
        return mPreferences.getStringSet(mOA.getContext().getString(option.mResourceKey),
                option.mDefaultValue != null ? new HashSet<>(option.mDefaultValue) : null);
    }

    /**
     * For the given repository query, generate a list of filter settings.
     *
     * @return list of filter settings.
     */
    public BaseRequest<List<FilterSetting>> loadFilterSettings(RepositoryQuery repositoryQuery) {
        // FilterSettingGenerator runs immediately on the calling thread; the returned request only
        // wraps the finished list.
        return new ResultRequest<>(FilterSettingGenerator.createFilterSettings(mOA.getContext(), repositoryQuery));
    }

    /**
     * A sync status listener that subscribes and schedules a new sync if the pending sync for the
     * authority has finished.
     */
    private static class ScheduleSyncStatusListener implements SyncStatusListener {

        private final SyncAuthority mSyncAuthority;
        private final RepositoryManager mRepositoryManager;

        /**
         * Types queued for the follow-up sync. As a LinkedHashSet, it drops repeated types and
         * keeps the order in which they were first queued.
         */
        private final Set<Repository.Type> mTypes;

        /**
         * If a sync for the given sync authority is already running, {@code types} will be
         * scheduled as soon as that sync has finished.
         *
         * @param types a list of repository types
         */
        public static void attachIfNecessary(@NonNull RepositoryManager repositoryManager,
                @NonNull SyncAuthority syncAuthority, @Nullable List<Repository.Type> types) {
            // Does nothing when the authority is idle or no types are given. Otherwise it reuses
            // the authority's listener and adds the types, or it creates, stores and registers a
            // new listener. Example: while community is running, requests for [POIS] and then
            // [TOURS, POIS] leave one listener holding POIS and TOURS.
            if (!repositoryManager.getSyncStatus(syncAuthority.asString(repositoryManager.mOA.getContext())).isRunning()
                    || types == null || types.isEmpty()) {
                repositoryManager.getSyncLogger().d(ScheduleSyncStatusListener.class.getSimpleName(),
                        "ScheduleSyncStatusListener: nothing todo, no other sync is running");
                return;
            }

            ScheduleSyncStatusListener scheduleSyncListener = repositoryManager.mScheduleSyncStatusListeners.get(syncAuthority);
            if (scheduleSyncListener != null) {
                repositoryManager.getSyncLogger().d(ScheduleSyncStatusListener.class.getSimpleName(),
                        "ScheduleSyncStatusListener: already set for " + syncAuthority.name() +
                                ", updating pendingTypes");
                scheduleSyncListener.addPendingTypes(types);
            } else {
                repositoryManager.getSyncLogger().d(ScheduleSyncStatusListener.class.getSimpleName(),
                        "ScheduleSyncStatusListener: " + " not listener for " + syncAuthority.name() +
                                ", creating a new one");
                scheduleSyncListener = new ScheduleSyncStatusListener(repositoryManager,
                        syncAuthority);
                scheduleSyncListener.addPendingTypes(types);
                repositoryManager.mScheduleSyncStatusListeners.put(syncAuthority, scheduleSyncListener);
                repositoryManager.registerSyncStatusListener(scheduleSyncListener);
            }
        }

        private ScheduleSyncStatusListener(@NonNull RepositoryManager repositoryManager,
                @NonNull SyncAuthority syncAuthority) {
            this.mRepositoryManager = repositoryManager;
            this.mSyncAuthority = syncAuthority;
            this.mTypes = new LinkedHashSet<>();
        }

        private void addPendingTypes(@Nullable List<Repository.Type> types) {
            // A null list adds nothing.
            if (types != null) {
                mTypes.addAll(types);
            }
        }

        @Override
        public void onStatusChanged(SyncAuthority syncAuthority, SyncStatus syncStatus) {
            // Fires on the first not-running status for its own authority, and only if types are
            // queued. Removing itself from the listener list and the map before calling
            // requestSync means any later attach for this authority creates a new listener rather
            // than adding to this finished one.
            if (!mTypes.isEmpty() && syncAuthority == mSyncAuthority && !syncStatus.isRunning()) {
                // unregister and schedule new sync
                mRepositoryManager.unregisterSyncStatusListener(this);
                mRepositoryManager.mScheduleSyncStatusListeners.remove(mSyncAuthority);
                // Queued types are requested with the AUTOMATIC trigger, whatever the triggers of
                // the original requests, in first-queued order.
                mRepositoryManager.requestSync(mTypes.toArray(new Repository.Type[0]));
                mRepositoryManager.getSyncLogger().d(ScheduleSyncStatusListener.class.getSimpleName(),
                        "ScheduleSyncStatusListener: previous sync finished, request new sync for " + UriBuilder.joinTokens(",", mTypes, payload -> payload.mIdentifier));
            }
        }

    }

}
