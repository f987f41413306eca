/*
 * Keeps foreign tasks in the local sync store and passes server work to the tasks repository. A
 * local edit goes through updateBlocking, which stamps a new last-modified time, writes through
 * the sync engine and broadcasts the stored result. Fetch, delete, remote update and diff-key
 * lookups are forwarded through RepositoryManager, and queue handling is overridden to do nothing.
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
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.List;
import java.util.Set;

/**
 * Local repository implementation for foreign tasks
 */
public class ForeignTasksRepository extends ForeignContentRepository<Task> {

	/**
	 * Binds this repository to the FOREIGN_TASKS type and to the string-set setting that caches
	 * its ids.
	 */
	public ForeignTasksRepository(OAX oa, Logger logger) {
		super(oa, Repository.Type.FOREIGN_TASKS, RepositoryManager.StringSetSyncSetting.FOREIGN_TASKS_ID_CACHE, logger);
	}

	// Task specific code

	@Override
	protected Class<Task> getObjectClass() {
		return Task.class;
	}

	/**
	 * Returns null without writing if the task is not syncable, or if its id resolves to a
	 * repository type other than this one. Otherwise it returns what the sync engine stored, or
	 * null.
	 */
	@Override
	protected Task updateBlocking(Task task) {
		if (!SyncUtils.isSyncable(task) || Repository.Type.fromId(task.getId()) != getType()) {
			return null;
		}

		// Existing meta and timestamp are copied into builders so that only lastModifiedAt
		// changes; missing ones start from empty builders.
		Meta.Builder metaBuilder = task.getMeta() != null ? task.getMeta().newBuilder() : Meta.builder();
		Timestamp.Builder timestampBuilder = task.getMeta() != null && task.getMeta().getTimestamp() != null
			? task.getMeta().getTimestamp().newBuilder() : Timestamp.builder();

		task = task.newBuilder()
			.meta(metaBuilder.timestamp(timestampBuilder.lastModifiedAt(TimestampUtils.iso8601Timestamp()).build()).build())
			.build();

		Task updated = null;
		// The engine receives the local id, the full JSON and the snippet JSON, and its result is
		// read back as a Task.
		ObjectNode result = getSyncEngine().update(SyncUtils.getLocalId(task), getDbJson().asJson(task), getDbJson().asSnippetJson(task));
		if (result != null) {
			updated = getDbJson().fromJson(result, Task.class);
		}
		if (updated != null) {
			// Sent only after a write that returned an object, with both the local and the backend
			// id.
			sendUpdateBroadcast(SyncUtils.getLocalId(updated), SyncUtils.getBackendId(updated));
		}
		return updated;

	}

	// Sync part (server communication)
	@Override
	protected SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> backendIds) {
		// Each server call looks up RepositoryManager for the current context again and passes its
		// arguments unchanged to the tasks repository.
		return RepositoryManager.instance(getOA().getContext()).getTasks().fetchObjectsFromServer(backendIds);
	}

	@Override
	protected SyncData<DeleteResultObject> deleteObjectOnServer(String id, ObjectNode entity) {
		return RepositoryManager.instance(getOA().getContext()).getTasks().deleteObjectOnServer(id, entity);
	}

	@Override
	protected SyncData<ResultObject> updateObjectOnServer(String backendId, ObjectNode local, List<SyncPatch> forwardPatches, String lastModifiedAt) {
		return RepositoryManager.instance(getOA().getContext()).getTasks().updateObjectOnServer(backendId, local, forwardPatches, lastModifiedAt);
	}

	@Override
	protected Set<String> blacklistedKeysForDiff() {
		return RepositoryManager.instance(getOA().getContext()).getTasks().blacklistedKeysForDiff();
	}

	/**
	 * Returns null for every queue tag and item list without reading them.
	 */
	@Override
	protected SyncError handleQueue(SyncEngineQueueStore.Tag queue, String localId, List<ObjectNode> items) {
		return null;
	}

}
