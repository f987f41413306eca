/*
 * Snapshot of one authority's sync state, created only through its Builder: running flag, last
 * complete sync timestamp, current repository, queried and done repository lists, unsynced object
 * ids per repository, and the last error. Its fields are final and are set once from a builder.
 * Both the constructor and Builder's copy constructor pass lists through CollectionUtils.safeCopy
 * and rebuild the unsynced-id map as a new HashMap. As a result, a status and any builder made
 * from it never share that map. newBuilder lets callers derive a changed status from an existing
 * one.
 */
package com.zendelix.sdk.api.sync;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncStatus {

	private final boolean mRunning;

	@Nullable
	private final String mLastCompleteSyncTimestamp;

	@Nullable
	private final Repository.Type mCurrentRepository;

	@NonNull
	private final List<Repository.Type> mQueriedRepositories;

	@NonNull
	private final List<Repository.Type> mDoneRepositories;

	/**
	 * The unsynced objects, grouped by their repository.
	 */
	@NonNull
	private final Map<Repository.Type, List<String>> mUnsyncedObjectIds;

	@Nullable
	private final SyncError mSyncError;

	private SyncStatus(@NonNull Builder builder) {
		mRunning = builder.mRunning;
		mLastCompleteSyncTimestamp = builder.mLastCompleteSyncTimestamp;
		mCurrentRepository = builder.mCurrentRepository;
		mQueriedRepositories = CollectionUtils.safeCopy(builder.mQueriedRepositories);
		mDoneRepositories = CollectionUtils.safeCopy(builder.mDoneRepositories);

		// A new HashMap is built, so putting or removing entries in the builder's map after
		// build() does not change this status.
		mUnsyncedObjectIds = new HashMap<>();
		// A null map in the builder leaves this map empty, so getUnsyncedObjectIds returns an
		// empty map rather than null.
		if (builder.mUnsyncedObjectIds != null) {
			for (Map.Entry<Repository.Type, List<String>> entry : builder.mUnsyncedObjectIds.entrySet()) {
				mUnsyncedObjectIds.put(entry.getKey(), CollectionUtils.safeCopy(entry.getValue()));
			}
		}

		mSyncError = builder.mSyncError;
	}

	public boolean isRunning() {
		return mRunning;
	}

	@Nullable
	public String getLastCompleteSyncTimestamp() {
		return mLastCompleteSyncTimestamp;
	}

	/**
	 * The repository that is currently being synced or null.
	 *
	 * @return The repository that is currently being synced or null
	 */
	@Nullable
	public Repository.Type getCurrentRepository() {
		return mCurrentRepository;
	}

	@NonNull
	public List<Repository.Type> getQueriedRepositories() {
		// Returns the stored field itself, not a copy, so callers share the list held by this
		// status.
		return mQueriedRepositories;
	}

	@NonNull
	public List<Repository.Type> getDoneRepositories() {
		return mDoneRepositories;
	}

	@NonNull
	public Map<Repository.Type, List<String>> getUnsyncedObjectIds() {
		return mUnsyncedObjectIds;
	}

	/**
	 * Sums the list sizes across all repositories: {TOURS: [a, b], POIS: [c]} gives 3, and an
	 * empty map gives 0.
	 */
	public int getUnsyncedObjectIdsCount() {
		int result = 0;

		for (List<String> ids : mUnsyncedObjectIds.values()) {
			result += ids.size();
		}

		return result;
	}

	@Nullable
	public SyncError getSyncError() {
		return mSyncError;
	}

	@NonNull
	public static Builder builder() {
		return new Builder();
	}

	@NonNull
	public Builder newBuilder() {
		return new Builder(this);
	}

	public static final class Builder {

		private boolean mRunning;

		@Nullable
		private String mLastCompleteSyncTimestamp;

		@Nullable
		private Repository.Type mCurrentRepository;

		@Nullable
		private List<Repository.Type> mQueriedRepositories;

		@Nullable
		private List<Repository.Type> mDoneRepositories;

		@Nullable
		private Map<Repository.Type, List<String>> mUnsyncedObjectIds;

		@Nullable
		private SyncError mSyncError;

		public Builder() {
		}

		public Builder(@NonNull SyncStatus model) {
			mRunning = model.mRunning;
			mLastCompleteSyncTimestamp = model.mLastCompleteSyncTimestamp;
			mCurrentRepository = model.mCurrentRepository;
			mQueriedRepositories = CollectionUtils.safeCopy(model.mQueriedRepositories);
			mDoneRepositories = CollectionUtils.safeCopy(model.mDoneRepositories);

			mUnsyncedObjectIds = new HashMap<>();
			if (model.mUnsyncedObjectIds != null) {
				for (Map.Entry<Repository.Type, List<String>> entry : model.mUnsyncedObjectIds.entrySet()) {
					mUnsyncedObjectIds.put(entry.getKey(), CollectionUtils.safeCopy(entry.getValue()));
				}
			}

			mSyncError = model.mSyncError;
		}

		@NonNull
		public Builder running(boolean running) {
			mRunning = running;
			return this;
		}

		@NonNull
		public Builder lastCompleteSyncTimestamp(@Nullable String lastCompleteSyncTimestamp) {
			mLastCompleteSyncTimestamp = lastCompleteSyncTimestamp;
			return this;
		}

		@NonNull
		public Builder currentRepository(@Nullable Repository.Type currentRepository) {
			mCurrentRepository = currentRepository;
			return this;
		}

		@NonNull
		public Builder queriedRepositories(@Nullable List<Repository.Type> queriedRepositories) {
			// The list is held by reference until build(), where it passes through
			// CollectionUtils.safeCopy.
			mQueriedRepositories = queriedRepositories;
			return this;
		}

		@NonNull
		public Builder doneRepositories(@Nullable List<Repository.Type> doneRepositories) {
			mDoneRepositories = doneRepositories;
			return this;
		}

		@NonNull
		public Builder unsyncedObjectIds(@Nullable Map<Repository.Type, List<String>> unsyncedObjectIds) {
			mUnsyncedObjectIds = unsyncedObjectIds;
			return this;
		}

		@NonNull
		public Builder syncError(@Nullable SyncError syncError) {
			mSyncError = syncError;
			return this;
		}

		public SyncStatus build() {
			return new SyncStatus(this);
		}
	}
}
