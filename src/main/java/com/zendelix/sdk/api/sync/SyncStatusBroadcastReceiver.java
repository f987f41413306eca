/*
 * Turns sync broadcasts into SyncStatus snapshots and hands each one to RepositoryManager under
 * the authority named in the intent. Every intent builds a fresh status, so fields the action does
 * not set come through as null, such as currentRepository on a finished sync.
 */
package com.zendelix.sdk.api.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.zendelix.sdk.api.sync.engine.SyncError;

import java.util.List;

/**
 * Receiver of sync status broadcasts.
 *
 * @see SyncStatus
 */
public class SyncStatusBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(@NonNull Context context, @NonNull Intent intent) {
		String syncAuthority = intent.getStringExtra("sync_authority");
		// Without an authority there is no key to store the status under, so the broadcast is
		// dropped.
		if (syncAuthority == null) {
			return;
		}

		SyncStatus.Builder builder = null;

		if ("com.zendelix.sdk.api.sync.ACTION_SYNC_STARTED".equals(intent.getAction())) {
			builder = SyncStatus.builder()
					.running(true);
		} else if ("com.zendelix.sdk.api.sync.ACTION_SYNC_FINISHED".equals(intent.getAction())) {
			SyncError syncError = (SyncError) intent.getSerializableExtra("sync_error");
			builder = SyncStatus.builder()
					.running(false)
					.syncError(syncError);
		} else if ("com.zendelix.sdk.api.sync.ACTION_REPOSITORY_SYNC_STARTED".equals(intent.getAction())) {
			Repository.Type type = (Repository.Type) intent.getSerializableExtra("repository_type");
			builder = SyncStatus.builder()
					.running(true)
					.currentRepository(type);
		} else if ("com.zendelix.sdk.api.sync.ACTION_REPOSITORY_SYNC_FINISHED".equals(intent.getAction())) {
			SyncError syncError = (SyncError) intent.getSerializableExtra("sync_error");
			// Only ACTION_SYNC_FINISHED sets running to false; a finished repository leaves
			// running true.
			builder = SyncStatus.builder()
					.running(true)
					.syncError(syncError);
		}

		// An unknown action leaves builder null, and nothing is updated.
		if (builder != null) {
			// Optional extras
			List<Repository.Type> queriedRepositoryTypes = SyncAuthority.getRepositoryTypesFromBundle("queried_repository_types", intent.getExtras());
			List<Repository.Type> doneRepositoryTypes = SyncAuthority.getRepositoryTypesFromBundle("done_repository_types", intent.getExtras());
			builder.queriedRepositories(queriedRepositoryTypes)
					.doneRepositories(doneRepositoryTypes);

			builder.lastCompleteSyncTimestamp(intent.getStringExtra("last_complete_sync_timestamp"));

			// Update the SDK
			RepositoryManager.instance(context).updateSyncStatus(syncAuthority, builder.build());
		}
	}
}
