/*
 * Keeps foreign POIs in the local sync store and passes server work to the POI repository.
 * updateBlocking decides the workflow state from an app resource flag, stamps a new last-modified
 * time, writes through the sync engine and broadcasts the stored result. Fetch, delete, remote
 * update and diff-key lookups are forwarded through RepositoryManager. Queue handling is
 * overridden to do nothing.
 */
package com.zendelix.sdk.api.sync;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.resources.AppResourceIds;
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
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.List;
import java.util.Set;

/**
 * Local repository implementation for foreign pois
 */
public class ForeignPoisRepository extends ForeignContentRepository<Poi> {

	/**
	 * Binds this repository to the FOREIGN_POIS type and to the string-set setting that caches its
	 * ids.
	 */
	public ForeignPoisRepository(OAX oa, Logger logger) {
		super(oa, Repository.Type.FOREIGN_POIS, RepositoryManager.StringSetSyncSetting.FOREIGN_POIS_ID_CACHE, logger);
	}

	// Poi specific code

	@Override
	protected Class<Poi> getObjectClass() {
		return Poi.class;
	}

	/**
	 * Returns null without writing if the POI is not syncable, or if its id resolves to a
	 * different repository type. Otherwise it returns what the sync engine stored, or null.
	 */
	@Override
	protected Poi updateBlocking(Poi poi) {
		if (!SyncUtils.isSyncable(poi) || Repository.Type.fromId(poi.getId()) != getType()) {
			return null;
		}

		// Other meta fields are kept by copying the existing meta into the builder; a missing meta
		// starts empty.
		Meta.Builder metaBuilder = poi.getMeta() != null ? poi.getMeta().newBuilder() : Meta.builder();
		// With WORKFLOW_ENABLED false, every saved POI gets state NEW, even one that already had
		// another state. With the flag true, the copied state is kept.
		if (!getOA().getContext().getResources().getBoolean(AppResourceIds.BooleanResourceIds.WORKFLOW_ENABLED)) {
			metaBuilder.workflow(Meta.WorkflowState.NEW); // mark the updated poi with the "new" workflow state
		}
		// Only lastModifiedAt is overwritten, with the current ISO 8601 time; the other timestamp
		// fields come from the existing timestamp.
		Timestamp.Builder timestampBuilder = poi.getMeta() != null && poi.getMeta().getTimestamp() != null
			? poi.getMeta().getTimestamp().newBuilder() : Timestamp.builder();

		poi = poi.newBuilder()
			.meta(metaBuilder.timestamp(timestampBuilder.lastModifiedAt(TimestampUtils.iso8601Timestamp()).build()).build())
			.build();

		Poi updated = null;
		// The engine receives the local id, the full JSON and the snippet JSON. A null result
		// means nothing is deserialized and no broadcast is sent.
		ObjectNode result = getSyncEngine().update(SyncUtils.getLocalId(poi), getDbJson().asJson(poi), getDbJson().asSnippetJson(poi));
		if (result != null) {
			updated = getDbJson().fromJson(result, Poi.class);
		}
		if (updated != null) {
			// The broadcast carries both the local and the backend id of the stored copy.
			sendUpdateBroadcast(SyncUtils.getLocalId(updated), SyncUtils.getBackendId(updated));
		}
		return updated;

	}

	// Sync part (server communication)
	@Override
	protected SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> backendIds) {
		// Each server call looks up RepositoryManager for the current context again and passes its
		// arguments unchanged to the POI repository.
		return RepositoryManager.instance(getOA().getContext()).getPois().fetchObjectsFromServer(backendIds);
	}

	@Override
	protected SyncData<DeleteResultObject> deleteObjectOnServer(String id, ObjectNode entity) {
		return RepositoryManager.instance(getOA().getContext()).getPois().deleteObjectOnServer(id, entity);
	}

	@Override
	protected SyncData<ResultObject> updateObjectOnServer(String backendId, ObjectNode local, List<SyncPatch> forwardPatches, String lastModifiedAt) {
		return RepositoryManager.instance(getOA().getContext()).getPois().updateObjectOnServer(backendId, local, forwardPatches, lastModifiedAt);
	}

	@Override
	protected Set<String> blacklistedKeysForDiff() {
		return RepositoryManager.instance(getOA().getContext()).getPois().blacklistedKeysForDiff();
	}

	/**
	 * Returns null for every queue tag and item list without reading them.
	 */
	@Override
	protected SyncError handleQueue(SyncEngineQueueStore.Tag queue, String localId, List<ObjectNode> items) {
		return null;
	}

}
