/*
 * Repository for conditions of other authors, built on ForeignContentRepository for the cached
 * backend ids, sync gating and edit preparation. Local updates stamp lastModifiedAt and are
 * written through the sync engine. Fetch, update, delete and the diff blacklist are handed to the
 * conditions repository from RepositoryManager. Unlike the basket variant it does not override
 * createBlocking, so creation throws through the base class.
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
import com.zendelix.sdk.objects.ooi.verbose.Condition;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.List;
import java.util.Set;

/**
 * Repository for editable Conditions of other authors.
 */
public class ForeignConditionsRepository extends ForeignContentRepository<Condition> {

    /**
     * Binds the FOREIGN_CONDITIONS type and its id cache setting key.
     */
    public ForeignConditionsRepository(OAX oa, Logger syncLogger) {
        super(oa,
                Repository.Type.FOREIGN_CONDITIONS,
                RepositoryManager.StringSetSyncSetting.FOREIGN_CONDITIONS_ID_CACHE,
                syncLogger);
    }

    @Override
    protected Class<Condition> getObjectClass() {
        return Condition.class;
    }

    /**
     * Is only available for foreign IDs.
     */
    @Override
    protected Condition updateBlocking(Condition item) {
        // Writes only items that are syncable and whose id resolves to FOREIGN_CONDITIONS;
        // anything else returns null.
        if (SyncUtils.isSyncable(item) && getType().equals(Repository.Type.fromId(item.getId()))) {
            // Builds from the existing meta and timestamp when present, so only lastModifiedAt
            // changes.
            final Meta.Builder metaBuilder = item.getMeta() != null ? item.getMeta().newBuilder() : Meta.builder();
            final Timestamp.Builder timestampBuilder = item.getMeta() != null && item.getMeta().getTimestamp() != null ? item.getMeta().getTimestamp().newBuilder() : Timestamp.builder();
            item = item.newBuilder()
                    .meta(metaBuilder
                            .timestamp(timestampBuilder
                                    .lastModifiedAt(TimestampUtils.iso8601Timestamp())
                                    .build())
                            .build())
                    .build();

            Condition item_ = null;
            // The engine stores the full and snippet JSON under the local id and returns the
            // stored node, or null.
            final ObjectNode node = getSyncEngine().update(SyncUtils.getLocalId(item), getDbJson().asJson(item), getDbJson().asSnippetJson(item));
            if (node != null) {
                item_ = getDbJson().fromJson(node, Condition.class);
            }
            // Broadcasts the local and backend ids of the stored copy and returns that copy. A
            // failed write or parse yields null with no broadcast.
            if (item_ != null) {
                sendUpdateBroadcast(SyncUtils.getLocalId(item_), SyncUtils.getBackendId(item_));
                return item_;
            }
        }

        return null;
    }

    @Override
    protected SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> ids) {
        // The conditions repository performs the server fetch, so foreign and own conditions share
        // one parsing path.
        return RepositoryManager.instance(getOA().getContext()).getConditions().fetchObjectsFromServer(ids);
    }

    /**
     * Does nothing for this repository.
     */
    @Override
    protected SyncError handleQueue(SyncEngineQueueStore.Tag tag, String key, List<ObjectNode> nodes) {
        return null;
    }

    /*
     * The following methods delegate to the conditions repository.
     */

    @Override
    protected Set<String> blacklistedKeysForDiff() {
        return RepositoryManager.instance(getOA().getContext()).getConditions().blacklistedKeysForDiff();
    }

    @Override
    protected SyncData<ResultObject> updateObjectOnServer(String itemId, ObjectNode localItem, List<SyncPatch> diffOnlyPatches, String reason) {
        return RepositoryManager.instance(getOA().getContext()).getConditions().updateObjectOnServer(itemId, localItem, diffOnlyPatches, reason);
    }

    @Override
    protected SyncData<DeleteResultObject> deleteObjectOnServer(String id, ObjectNode node) {
        return RepositoryManager.instance(getOA().getContext()).getConditions().deleteObjectOnServer(id, node);
    }

}
