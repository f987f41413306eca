/*
 * Abstract base for repositories that edit content of other authors. Backend ids to edit are kept
 * in a bounded set stored as a RepositoryManager setting. prepareEdit adds an id, requests a sync
 * of this repository type, waits for it and loads the local copy, dropping it when it lacks UPDATE
 * permission. fetchAllIds loads server timestamps only for the cached ids, so the cache decides
 * what gets synced. Sync starts only while the foreignContentEnabled resource flag is set, and the
 * creation paths throw.
 */
package com.zendelix.sdk.api.sync;

import android.os.Bundle;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.resources.AppResourceIds;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.Block;
import com.zendelix.sdk.api.ChainedRequest;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.TransformRequest;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.ooi.Permission;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Abstract Repository for editing content of other authors.
 * <p>
 * Requested backend ids are cached and synced, so the items can be edited locally.
 */
public abstract class ForeignContentRepository<T extends OoiDetailed> extends Repository<T> {

    /**
     * Default cap on cached backend ids; subclasses change it through getMaxItemCacheCount.
     */
    private static final int MAX_COUNT = 5;

    /**
     * Setting key under which this repository's backend id set is read and written.
     */
    private final RepositoryManager.StringSetSyncSetting mIdCacheSettingsKey;

    protected ForeignContentRepository(OAX oa,
                                       Type type,
                                       RepositoryManager.StringSetSyncSetting idCacheMode,
                                       Logger syncLogger) {

        super(oa, type, syncLogger);
        mIdCacheSettingsKey = idCacheMode;
    }

    /**
     * Runs a blocking lookup that yields a local id, loads the item by that id, then drops it if
     * it is not editable. Every path that cannot produce a local id returns null from the block.
     */
    public BaseRequest<T> prepareEdit(String ooiId) {
        final BaseRequest<String> syncTrigger = getOA().util().block(new Block<String>() {
            @Override
            public String get() {
                if (!getOA().getContext().getResources().getBoolean(AppResourceIds.BooleanResourceIds.foreignContentEnabled)) {
                    return null;
                }

                String backendId = ooiId;

                final RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());

                // Check if id is a local id
                if (SyncUtils.isLocalId(ooiId)) {
                    // A local id that already belongs to this repository type is returned
                    // directly, without touching the cache or starting a sync.
                    if (Repository.Type.fromId(ooiId) == getType()) {
                        return ooiId;
                    }

                    // A local id from another repository type is turned into its backend id.
                    // Anything other than exactly one mapped id aborts.
                    List<String> backendIds = repositoryManager.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(ooiId));
                    if (backendIds == null || backendIds.size() != 1) {
                        return null;
                    }
                    backendId = backendIds.get(0);
                } else {
                    // A backend id that is already synced into this repository returns its local
                    // id and leaves the cache unchanged.
                    String localId = getSyncEngine().mapBackendIdToLocalId(backendId);
                    if (localId != null) {
                        return localId;
                    }
                }

                // Add backendId to IdCache and check for cleanup
                final Set<String> idCache = repositoryManager.get(mIdCacheSettingsKey);
                // The eviction loop below removes ids from the front of the set's iteration order
                // until the size is at most the cap. Removing and re-adding backendId re-inserts
                // it, so with an insertion-ordered set it is not evicted first. Example: a cap of
                // 5 with 5 ids cached, plus a new id, gives 6, so one id is dropped from the
                // front.
                idCache.remove(backendId);
                idCache.add(backendId);

                if (idCache.size() > getMaxItemCacheCount()) {
                    final Iterator<String> iterator = idCache.iterator();
                    while (iterator.hasNext() && idCache.size() > getMaxItemCacheCount()) {
                        iterator.next();
                        iterator.remove();
                    }
                }
                // The updated set is saved before the sync is requested, so fetchAllIds in that
                // sync includes backendId.
                repositoryManager.set(mIdCacheSettingsKey, idCache);

                final CountDownLatch countDownLatch = new CountDownLatch(1);
                // Releases the latch when this type is among the done repositories, or when the
                // sync has stopped with an error. In both cases it unregisters itself first.
                final RepositoryManager.SyncStatusListener syncStatusListener = new RepositoryManager.SyncStatusListener() {
                    @Override
                    public void onStatusChanged(final SyncAuthority authority, final SyncStatus status) {
                        List<Repository.Type> syncedRepos = status != null ? status.getDoneRepositories() : null;
                        if (syncedRepos != null && syncedRepos.contains(getType())) {
                            repositoryManager.unregisterSyncStatusListener(this);
                            countDownLatch.countDown();
                        } else if (status != null && !status.isRunning() && status.getSyncError() != null) {
                            repositoryManager.unregisterSyncStatusListener(this);
                            countDownLatch.countDown();
                        }
                    }
                };


                // Registering before requestSync keeps a quick status change from being missed.
                repositoryManager.registerSyncStatusListener(syncStatusListener);
                repositoryManager.requestSync(getType());
                try {
                    // Waits at most 25 seconds. The result of await is ignored, so a timeout also
                    // falls through to the lookup below.
                    countDownLatch.await(25000, TimeUnit.MILLISECONDS);

                    // Success is judged only by whether the backend id now maps to a local id. If
                    // it does not, the id is removed from the cache so later syncs skip it.
                    String localId = getSyncEngine().mapBackendIdToLocalId(backendId);
                    if (localId == null) {
                        // On error. Remove the backendId from cache.
                        final Set<String> idCache_ = repositoryManager.get(mIdCacheSettingsKey);
                        idCache_.remove(backendId);
                        repositoryManager.set(mIdCacheSettingsKey, idCache_);
                    }

                    return localId;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }

                return null;
            }
        });

        final ChainedRequest<String, T> localItem = new ChainedRequest<String, T>(syncTrigger) {

            @Override
            public BaseRequest<T> with(String localId) {
                // Loads the synced item from this repository by the local id the block produced.
                return load(localId);
            }
        };

        return new TransformRequest<T, T>(localItem) {

            @Override
            public T to(T t) {
                // Item found but it is not edit-able.
                if (!t.getMeta().getPermissions().contains(Permission.UPDATE)) {
                    final RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());
                    final Set<String> idCache = repositoryManager.get(mIdCacheSettingsKey);
                    idCache.remove(SyncUtils.getBackendId(t));
                    repositoryManager.set(mIdCacheSettingsKey, idCache);

                    return null;
                }

                return t;
            }
        };
    }

    @Override
    public T newItem(Bundle data) {
        // This repository is for editing content of other authors. To create new content use the proper Repository.
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": This repository is for editing content of other authors. To create new content use the proper Repository");
        throw new UnsupportedOperationException("This repository is for editing content of other authors. To create new content use the proper Repository");
    }

    @Override
    public BaseRequest<T> create(T item) {
        // This repository is for editing content of other authors. To create new content use the proper Repository.
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": This repository is for editing content of other authors. To create new content use the proper Repository");
        throw new UnsupportedOperationException("This repository is for editing content of other authors. To create new content use the proper Repository");
    }

    @Override
    protected T createBlocking(T item) {
        // Throws without logging, unlike newItem and create.
        throw new UnsupportedOperationException("This repository is for editing content of other authors. To create new content use the proper Repository");
    }

    @Override
    public BaseRequest<T> update(T item) {
        // Only items whose id resolves to this repository type are updated; other items return
        // null instead of a request.
        if (getType().equals(Repository.Type.fromId(item.getId()))) {
            return super.update(item);
        }
        return null;
    }

    @Override
    protected boolean syncShouldStart(SyncTrigger syncTrigger) {
        // Check if foreign content is allowed.
        return getOA().getContext().getResources().getBoolean(AppResourceIds.BooleanResourceIds.foreignContentEnabled) && super.syncShouldStart(syncTrigger);
    }

    @Override
    protected SyncData<List<ResultIdObject>> fetchAllIds() {
        // The server is asked only about the cached backend ids, and the timestamps are loaded
        // with a blocking sync() call.
        final Set<String> idCache = RepositoryManager.instance(getOA().getContext()).get(mIdCacheSettingsKey);
        final CommunityResult<IdListAnswer> listCommunityResult = getOA().communityX().synchronization().loadTimestamps(new ArrayList<>(idCache)).sync();
        if (listCommunityResult != null && listCommunityResult.getData() != null) {
            final IdListAnswer network = listCommunityResult.getData();

            final List<ResultIdObject> resultObjects = new ArrayList<>();
            for (final IdObject contentItem : network.getContents()) {
                String lastModifiedAt = SyncUtils.getLastModifiedAt(contentItem);
                // An item without a timestamp still gets an entry, with a fixed placeholder string
                // as its timestamp.
                if (lastModifiedAt == null) {
                    lastModifiedAt = "missing_timestamp";
                }
                resultObjects.add(new ResultIdObject(contentItem.getId(), lastModifiedAt));
            }
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): loaded " + resultObjects.size() + " ids (ids = " + convertIdList(resultObjects) + ")");
            return new SyncData<>(resultObjects, null);
        } else if (listCommunityResult != null && listCommunityResult.getError() != null && listCommunityResult.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        }

        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NETWORK_ERROR");
        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    @Override
    protected SyncData<ResultObject> createObjectOnServer(ObjectNode localItem, final String localId) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer() must not be called for this Repository");
        // Throws because objects of this repository are never created on the server.
        throw new IllegalStateException("Fatal error: createObjectOnServer() must not be called for this Repository");
    }

    @Override
    protected boolean allowEmptyIdListFromServer() {
        // An empty id cache makes fetchAllIds return an empty list, and this reports such a list
        // as allowed.
        return true;
    }

    @Override
    protected SyncError handleQueue(SyncEngineQueueStore.Tag tag, String syncGroupId, List<ObjectNode> queue) {
        return null;
    }

    protected int getMaxItemCacheCount() {
        // Hook for subclasses to change the cap that prepareEdit uses when trimming the id cache.
        return MAX_COUNT;
    }
}
