/*
 * Repository for baskets of other authors, built on ForeignContentRepository for the id cache,
 * sync gating and edit preparation. Local updates get a fresh lastModifiedAt and are written
 * through the sync engine. Server fetch, update, delete and the diff blacklist go to the regular
 * baskets repository from RepositoryManager.
 */
package com.zendelix.sdk.api.sync;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.List;
import java.util.Set;

/**
 * Repository for editable baskets of other authors.
 */
public class ForeignBasketsRepository extends ForeignContentRepository<Basket> {

    /**
     * Ties this repository to the FOREIGN_BASKETS type and to its own string-set setting for
     * cached backend ids.
     */
    public ForeignBasketsRepository(OAX oa, Logger syncLogger) {
        super(oa,
                Repository.Type.FOREIGN_BASKETS,
                RepositoryManager.StringSetSyncSetting.FOREIGN_BASKETS_ID_CACHE,
                syncLogger);
    }

    @Override
    protected Class<Basket> getObjectClass() {
        return Basket.class;
    }

    /**
     * Overrides the base class, which throws here; this variant returns null instead.
     */
    @Override
    protected Basket createBlocking(Basket item) {
        // This repository is for editing content of other authors. To create new content use the proper Repository.
        return null;
    }

    /**
     * Is only available for foreign IDs.
     */
    @Override
    protected Basket updateBlocking(Basket item) {
        // Only syncable items whose id resolves to FOREIGN_BASKETS are written; any other item
        // gives null without touching the store.
        if (SyncUtils.isSyncable(item) && getType().equals(Repository.Type.fromId(item.getId()))) {
            // The existing meta and timestamp are copied through their builders, so only
            // lastModifiedAt is replaced with the current ISO 8601 time.
            final Meta.Builder metaBuilder = item.getMeta() != null ? item.getMeta().newBuilder() : Meta.builder();
            final Timestamp.Builder timestampBuilder = item.getMeta() != null && item.getMeta().getTimestamp() != null ? item.getMeta().getTimestamp().newBuilder() : Timestamp.builder();
            item = item.newBuilder()
                    .meta(metaBuilder
                            .timestamp(timestampBuilder
                                    .lastModifiedAt(TimestampUtils.iso8601Timestamp())
                                    .build())
                            .build())
                    .build();

            Basket item_ = null;
            // Stores both the full JSON and the snippet JSON under the item's local id. The engine
            // returns the stored node, or null if nothing was written.
            final ObjectNode node = getSyncEngine().update(SyncUtils.getLocalId(item), getDbJson().asJson(item), getDbJson().asSnippetJson(item));
            if (node != null) {
                item_ = getDbJson().fromJson(node, Basket.class);
            }
            // The update broadcast is sent only after the stored node parses back into a Basket.
            // That parsed copy is returned, not the input item.
            if (item_ != null) {
                sendUpdateBroadcast(SyncUtils.getLocalId(item_), SyncUtils.getBackendId(item_));
                return item_;
            }
        }

        return null;
    }

    @Override
    protected SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> ids) {
        // Fetching through the baskets repository parses foreign baskets the same way as own ones.
        return RepositoryManager.instance(getOA().getContext()).getBaskets().fetchObjectsFromServer(ids);
    }

    /**
     * Does nothing for this repository.
     */
    @Override
    protected SyncError handleQueue(SyncEngineQueueStore.Tag tag, String key, List<ObjectNode> nodes) {
        return null;
    }

    /*
     * The following methods delegate to the baskets repository.
     */

    @Override
    protected Set<String> blacklistedKeysForDiff() {
        return RepositoryManager.instance(getOA().getContext()).getBaskets().blacklistedKeysForDiff();
    }

    @Override
    protected SyncData<ResultObject> updateObjectOnServer(String itemId, ObjectNode localItem, List<SyncPatch> diffOnlyPatches, String reason) {
        return RepositoryManager.instance(getOA().getContext()).getBaskets().updateObjectOnServer(itemId, localItem, diffOnlyPatches, reason);
    }

    @Override
    protected SyncData<DeleteResultObject> deleteObjectOnServer(String id, ObjectNode localItem_) {
        return RepositoryManager.instance(getOA().getContext()).getBaskets().deleteObjectOnServer(id, localItem_);
    }
}
