/*
 * Keeps foreign facilities in the local sync store and passes server work to the facilities
 * repository. A local edit goes through updateBlocking, which stamps a new last-modified time,
 * writes through the sync engine and broadcasts the stored result. Fetch, delete, remote update
 * and diff-key lookups are forwarded through RepositoryManager for the app context.
 */
package com.zendelix.sdk.api.sync;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.List;
import java.util.Set;

/**
 * Local repository implementation for foreign facilities
 */
public class ForeignFacilitiesRepository extends ForeignContentRepository<Facility> {

	/**
	 * Binds this repository to the FOREIGN_FACILITIES type and to the string-set setting that
	 * caches its ids.
	 */
	public ForeignFacilitiesRepository(OAX oa, Logger logger) {
		super(oa, Repository.Type.FOREIGN_FACILITIES, RepositoryManager.StringSetSyncSetting.FOREIGN_FACILITIES_ID_CACHE, logger);
	}

	// Facility specific code

	@Override
	protected Class<Facility> getObjectClass() {
		return Facility.class;
	}

	/**
	 * Returns null without writing if the facility is not syncable, or if its id resolves to a
	 * repository type other than this one. Otherwise it returns the object the sync engine stored,
	 * or null if the engine returns nothing.
	 */
	@Override
	protected Facility updateBlocking(Facility facility) {
		if (!SyncUtils.isSyncable(facility) || Repository.Type.fromId(facility.getId()) != getType()) {
			return null;
		}

		// The existing meta and timestamp are copied into builders so that only lastModifiedAt
		// changes. A missing meta or timestamp starts from an empty builder.
		Meta.Builder metaBuilder = facility.getMeta() != null ? facility.getMeta().newBuilder() : Meta.builder();
		Timestamp.Builder timestampBuilder = facility.getMeta() != null && facility.getMeta().getTimestamp() != null
			? facility.getMeta().getTimestamp().newBuilder() : Timestamp.builder();

		facility = facility.newBuilder()
			.meta(metaBuilder.timestamp(timestampBuilder.lastModifiedAt(TimestampUtils.iso8601Timestamp()).build()).build())
			.build();

		Facility updated = null;
		// The engine receives the local id, the full JSON and the snippet JSON. Its result is read
		// back as a Facility.
		ObjectNode result = getSyncEngine().update(SyncUtils.getLocalId(facility), getDbJson().asJson(facility), getDbJson().asSnippetJson(facility));
		if (result != null) {
			updated = getDbJson().fromJson(result, Facility.class);
		}
		// The broadcast, carrying both local and backend ids, is sent only after a write that
		// returned an object.
		if (updated != null) {
			sendUpdateBroadcast(SyncUtils.getLocalId(updated), SyncUtils.getBackendId(updated));
		}
		return updated;
	}

	// Sync part (server communication)
	@Override
	protected SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> backendIds) {
		// Each server call looks up RepositoryManager for the current context again and passes its
		// arguments unchanged to the facilities repository.
		return RepositoryManager.instance(getOA().getContext()).getFacilities().fetchObjectsFromServer(backendIds);
	}

	@Override
	protected SyncData<DeleteResultObject> deleteObjectOnServer(String id, ObjectNode entity) {
		return RepositoryManager.instance(getOA().getContext()).getFacilities().deleteObjectOnServer(id, entity);
	}

	@Override
	protected SyncData<ResultObject> updateObjectOnServer(String backendId, ObjectNode local, List<SyncPatch> forwardPatches, String lastModifiedAt) {
		return RepositoryManager.instance(getOA().getContext()).getFacilities().updateObjectOnServer(backendId, local, forwardPatches, lastModifiedAt);
	}

	@Override
	protected Set<String> blacklistedKeysForDiff() {
		return RepositoryManager.instance(getOA().getContext()).getFacilities().blacklistedKeysForDiff();
	}

}
