/*
 * Keeps foreign images in the local sync store and passes server work to the images repository.
 * updateBlocking stamps a new last-modified time and writes through the sync engine. A stored
 * result is both broadcast and reported to RepositoryManager as an updated image. Fetch, delete,
 * remote update and diff-key lookups are forwarded through RepositoryManager, and queue handling
 * is overridden to do nothing.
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
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.List;
import java.util.Set;

/**
 * Local repository implementation for foreign images
 */
public class ForeignImagesRepository extends ForeignContentRepository<Image> {

	/**
	 * Binds this repository to the FOREIGN_IMAGES type and to the string-set setting that caches
	 * its ids.
	 */
	public ForeignImagesRepository(OAX oa, Logger logger) {
		super(oa, Repository.Type.FOREIGN_IMAGES, RepositoryManager.StringSetSyncSetting.FOREIGN_IMAGES_ID_CACHE, logger);
	}

	// Image specific code

	@Override
	protected Class<Image> getObjectClass() {
		return Image.class;
	}

	/**
	 * Returns null when the image is not syncable. Here only syncability is checked before
	 * writing, and the id's repository type is not compared. Otherwise it returns what the sync
	 * engine stored, or null.
	 */
	@Override
	protected Image updateBlocking(Image image) {
		if (!SyncUtils.isSyncable(image)) {
			return null;
		}

		// Existing meta and timestamp are copied so that only lastModifiedAt changes; missing ones
		// start from empty builders.
		Meta.Builder metaBuilder = image.getMeta() != null ? image.getMeta().newBuilder() : Meta.builder();
		Timestamp.Builder timestampBuilder = image.getMeta() != null && image.getMeta().getTimestamp() != null
			? image.getMeta().getTimestamp().newBuilder() : Timestamp.builder();

		image = image.newBuilder()
			.meta(metaBuilder.timestamp(timestampBuilder.lastModifiedAt(TimestampUtils.iso8601Timestamp()).build()).build())
			.build();
		Image updated = null;
		// The engine receives the local id, the full JSON and the snippet JSON, and its result is
		// read back as an Image.
		ObjectNode result = getSyncEngine().update(SyncUtils.getLocalId(image), getDbJson().asJson(image), getDbJson().asSnippetJson(image));
		if (result != null) {
			updated = getDbJson().fromJson(result, Image.class);
		}
		if (updated != null) {
			// On success, two notifications go out: the id broadcast, and a RepositoryManager call
			// with the image wrapped as a one-element collection.
			sendUpdateBroadcast(SyncUtils.getLocalId(updated), SyncUtils.getBackendId(updated));
			RepositoryManager.instance(getOA().getContext()).notifyUpdatedImages(CollectionUtils.wrap(updated), false);
		}
		return updated;

	}

	// Sync part (server communication)
	@Override
	protected SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> backendIds) {
		// Each server call looks up RepositoryManager for the current context again and passes its
		// arguments unchanged to the images repository.
		return RepositoryManager.instance(getOA().getContext()).getImages().fetchObjectsFromServer(backendIds);
	}

	@Override
	protected SyncData<DeleteResultObject> deleteObjectOnServer(String id, ObjectNode entity) {
		return RepositoryManager.instance(getOA().getContext()).getImages().deleteObjectOnServer(id, entity);
	}

	@Override
	protected SyncData<ResultObject> updateObjectOnServer(String backendId, ObjectNode local, List<SyncPatch> forwardPatches, String lastModifiedAt) {
		return RepositoryManager.instance(getOA().getContext()).getImages().updateObjectOnServer(backendId, local, forwardPatches, lastModifiedAt);
	}

	@Override
	protected Set<String> blacklistedKeysForDiff() {
		return RepositoryManager.instance(getOA().getContext()).getImages().blacklistedKeysForDiff();
	}

	/**
	 * Returns null for every queue tag and item list without reading them.
	 */
	@Override
	protected SyncError handleQueue(SyncEngineQueueStore.Tag queue, String localId, List<ObjectNode> items) {
		return null;
	}
}
