/*
 * Keeps foreign tracks in local sync storage and hands each server call to the tracks repository
 * obtained from RepositoryManager. The calls handed over are fetch, delete, update and the lookup
 * of keys excluded from diffing. A local update first re-stamps the track's lastModifiedAt and
 * then stores it through the sync engine. An update broadcast follows only when the engine returns
 * stored JSON. handleQueue returns null for every tag, so queued objects get no handling here.
 */
package com.zendelix.sdk.api.sync;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.List;
import java.util.Set;

/**
 * Repository to manage foreign {@link Track}s; server calls are delegated to the tracks repository.
 */
public class ForeignTracksRepository extends ForeignContentRepository<Track> {

	/**
	 * Binds the base class to the FOREIGN_TRACKS type and to the string-set setting that caches
	 * foreign-track ids.
	 */
	public ForeignTracksRepository(@NonNull OAX oa, @NonNull Logger syncLogger) {
		super(oa, Type.FOREIGN_TRACKS,
			RepositoryManager.StringSetSyncSetting.FOREIGN_TRACKS_ID_CACHE, syncLogger);
	}

	@NonNull
	@Override
	protected Class<Track> getObjectClass() {
		return Track.class;
	}

	@Nullable
	@Override
	protected Track updateBlocking(Track existingStoredObject) {
		// A track whose id resolves to a Type other than this repository's is rejected with null,
		// as is an unsyncable one, so this repository never writes an object of another type.
		if (!SyncUtils.isSyncable(existingStoredObject) || Type.fromId(existingStoredObject.getId()) != getType()) {
			return null;
		}

		// Starting from the existing meta and timestamp builders keeps every other meta and
		// timestamp field; only lastModifiedAt is replaced with the current ISO-8601 time.
		Meta.Builder metaBuilder = existingStoredObject.getMeta() != null ? existingStoredObject.getMeta().newBuilder() : Meta.builder();
		Timestamp.Builder timestampBuilder = existingStoredObject.getMeta() != null && existingStoredObject.getMeta().getTimestamp() != null ? existingStoredObject.getMeta().getTimestamp().newBuilder() : Timestamp.builder();
		Track existingTrack = existingStoredObject.newBuilder().meta(metaBuilder.timestamp(
			timestampBuilder.lastModifiedAt(TimestampUtils.iso8601Timestamp()).build()).build()
		).build();

        // The local id keys the stored row; both the full JSON and the snippet JSON are handed to
        // the engine so both forms stay in step.
        final ObjectNode json = getSyncEngine().update(
			SyncUtils.getLocalId(existingTrack),
			getDbJson().asJson(existingTrack),
			getDbJson().asSnippetJson(existingTrack));

		Track storedObject = null;
		if (json != null) {
			storedObject = getDbJson().fromJson(json, Track.class);
		}
        // No broadcast is sent when the engine returned null, and the method then returns null as
        // well.
        if (storedObject != null) {
			sendUpdateBroadcast(SyncUtils.getLocalId(storedObject), SyncUtils.getBackendId(storedObject));
        }
		return storedObject;
	}

	@NonNull
	@Override
	protected SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull List<String> ids) {
		// Fetching uses the tracks repository's server logic, so results come back in the same
		// form as regular tracks.
		return RepositoryManager.instance(getOA().getContext()).getTracks().fetchObjectsFromServer(ids);
	}

	@NonNull
	@Override
	protected SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String id, ObjectNode currentObject) {
		return RepositoryManager.instance(getOA().getContext()).getTracks().deleteObjectOnServer(id, currentObject);
	}

	@NonNull
	@Override
	protected SyncData<ResultObject> updateObjectOnServer(@NonNull String id, @NonNull ObjectNode currentObject, @NonNull List<SyncPatch> patches, @Nullable String localId) {
		return RepositoryManager.instance(getOA().getContext()).getTracks().updateObjectOnServer(id, currentObject, patches, localId);
	}

	@NonNull
	@Override
	protected Set<String> blacklistedKeysForDiff() {
		return RepositoryManager.instance(getOA().getContext()).getTracks().blacklistedKeysForDiff();
	}

	@Override
	@Nullable
	protected SyncError handleQueue(@NonNull SyncEngineQueueStore.Tag tag, @Nullable String objectId, @NonNull List<ObjectNode> queuedObjects) {
		return null;
	}
}
