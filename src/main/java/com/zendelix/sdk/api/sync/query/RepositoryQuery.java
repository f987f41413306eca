package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.objects.filter.FilterSuggestion;
import com.zendelix.sdk.paging.IdBlockQuery;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A query for a repository.
 */
@SuppressWarnings("WeakerAccess")
public abstract class RepositoryQuery implements IdBlockQuery<RepositoryQuery> {

	public final String mParentId;
	public final int mStartIndex;
	public final int mCount;
	public final Set<String> mExcludedIds;
	public final Set<SyncObject.State> mSyncStates;
	public final boolean mGenerateSuggestions;
	public final FilterQueryX mFilterQuery;
	public final boolean mUseBackendIds;

	protected RepositoryQuery(RepositoryQueryBuilder<?, ? extends RepositoryQuery> builder) {
		mParentId = builder.mParentId;
		mStartIndex = builder.mStartIndex;
		mCount = builder.mCount;
		// Both sets are copied and wrapped as unmodifiable, so later changes to the builder's sets
		// never reach a built query, and callers cannot mutate the query through these fields.
		mExcludedIds = Collections.unmodifiableSet(CollectionUtils.safeCopy(builder.mExcludedIds));
		mSyncStates = Collections.unmodifiableSet(CollectionUtils.safeCopy(builder.mSyncStates));
		mGenerateSuggestions = builder.mGenerateSuggestions;
		// A null filter from the builder is replaced by an empty one, so mFilterQuery on a built
		// query is never null.
		mFilterQuery = builder.mFilterQuery != null ? builder.mFilterQuery : FilterQueryX.builder().build();
		mUseBackendIds = builder.mUseBackendIds;
	}

	/**
	 * Returns the count for paging.
	 */
	@Override
	public int getCount() {
		return mCount;
	}

	/**
	 * Returns the expected type of this query.
	 */
	public abstract Repository.Type getType();

	/**
	 * Performs the given {@link RepositoryQueryAction} action.
	 */
	public abstract void apply(RepositoryQueryAction action);

	/**
	 * Builder (base implementation) for this type of object.
	 */
	public abstract RepositoryQueryBuilder<?, ? extends RepositoryQuery> newBuilder();

	// Builder

	/**
	 * Builder base implementation.
	 */
	public abstract static class RepositoryQueryBuilder<T extends RepositoryQueryBuilder<T, V>, V extends RepositoryQuery> {

		private String mParentId;
		private int mStartIndex;
		private int mCount;
		private Set<String> mExcludedIds;
		private Set<SyncObject.State> mSyncStates;
		private boolean mGenerateSuggestions;
		private boolean mUseBackendIds;
		protected FilterQueryX mFilterQuery;

		public RepositoryQueryBuilder() {
			// A start index and count of -1 mean no paging values were set.
			mStartIndex = -1;
			mCount = -1;
			mGenerateSuggestions = true;
			mUseBackendIds = false;
			// Starts with an empty filter so apply(FilterSuggestion) has a query to extend;
			// filterQuery(null) undoes this.
			mFilterQuery = FilterQueryX.builder().build();
		}

		/**
		 * Copies every field of an existing query, so a derived query such as a paging block keeps
		 * its filters, exclusions and flags.
		 */
		public RepositoryQueryBuilder(RepositoryQuery query) {
			mParentId = query.mParentId;
			mStartIndex = query.mStartIndex;
			mCount = query.mCount;
			// The query's sets are unmodifiable, so the builder takes its own copies to edit.
			mExcludedIds = CollectionUtils.safeCopy(query.mExcludedIds);
			mSyncStates = CollectionUtils.safeCopy(query.mSyncStates);
			mGenerateSuggestions = query.mGenerateSuggestions;
			mUseBackendIds = query.mUseBackendIds;
			mFilterQuery = query.mFilterQuery != null ? query.mFilterQuery : FilterQueryX.builder().build();
		}

		/**
		 * Set the parent id of the queried objects.
		 */
		@SuppressWarnings("unchecked")
		public T parentId(String parentId) {
			mParentId = parentId;
			return self();
		}

		/**
		 * Set the start index for paging.
		 */
		@SuppressWarnings("unchecked")
		public T startIndex(int startIndex) {
			mStartIndex = startIndex;
			return self();
		}

		/**
		 * Set the count for paging, the default is {@code -1}.
		 */
		@SuppressWarnings("unchecked")
		public T count(int count) {
			mCount = count;
			return self();
		}

		/**
		 * Set the ids to exclude.
		 */
		@SuppressWarnings("unchecked")
		public T excludeIds(Collection<String> ids) {
			// A null collection clears the exclusions rather than failing; duplicate ids collapse
			// in the set.
			mExcludedIds = ids != null ? new HashSet<>(ids) : null;
			return self();
		}

		/**
		 * Set the ids to exclude.
		 */
		@SuppressWarnings("unchecked")
		public T excludeIds(String... ids) {
			// Arrays.asList passes the varargs array through directly; a null array reaches
			// excludeIds(Collection) as null.
			return excludeIds(Arrays.asList(ids));
		}

		/**
		 * Set the sync states to exclude.
		 */
		@SuppressWarnings("unchecked")
		public T syncStates(Collection<SyncObject.State> states) {
			// A null collection clears the states; duplicates collapse in the set.
			mSyncStates = states != null ? new HashSet<>(states) : null;
			return self();
		}

		/**
		 * Set the sync states to exclude.
		 */
		@SuppressWarnings("unchecked")
		public T syncStates(SyncObject.State... states) {
			return syncStates(Arrays.asList(states));
		}

		/**
		 * If {@code true} (the default) then suggestions (relations) will be generated,
		 * {@code false} disables this calculation.
		 */
		@SuppressWarnings("unchecked")
		public T generateSuggestions(boolean flag) {
			mGenerateSuggestions = flag;
			return self();
		}

		/**
		 * If {@code true} then this query uses backend ids, default is {@code false}.
		 */
		@SuppressWarnings("unchecked")
		public T useBackendIds(boolean flag) {
			mUseBackendIds = flag;
			return self();
		}

		/**
		 * Query based on a {@link FilterQueryX}.
		 */
		@SuppressWarnings("unchecked")
		public T filterQuery(FilterQueryX filterQuery) {
			mFilterQuery = filterQuery;
			return self();
		}

		/**
		 * Apply the given {@link FilterSuggestion}.
		 */
		@SuppressWarnings("unchecked")
		public T apply(FilterSuggestion filterSuggestion) {

			// When filterQuery(null) has cleared the filter, the suggestion is silently ignored
			// and no filter is created.
			if (mFilterQuery != null) {
				mFilterQuery = mFilterQuery.newBuilder()
					.apply(filterSuggestion)
					.build();
			}

			return self();
		}

		/**
		 * Build the object.
		 */
		public abstract V build();

		/**
		 * Returns the concrete builder so chained setters keep the subclass type T.
		 */
		protected abstract T self();
	}
}
