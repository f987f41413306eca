package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

/**
 * A query for tours.
 */
@SuppressWarnings("WeakerAccess")
public class ToursRepositoryQuery extends RepositoryQuery {

	private final Set<Label> mRequiredLabels;
	private final Set<Label> mForbiddenLabels;

	/**
	 * Returns the query's copy directly; unlike the base sets it is not wrapped as unmodifiable.
	 */
	public Set<Label> getRequiredLabels() {
		return mRequiredLabels;
	}

	public Set<Label> getForbiddenLabels() {
		return mForbiddenLabels;
	}

	private ToursRepositoryQuery(Builder builder) {
		super(builder);
		// Label sets are copied, so later builder edits do not reach the built query.
		mRequiredLabels = CollectionUtils.safeCopy(builder.mRequiredLabels);
		mForbiddenLabels = CollectionUtils.safeCopy(builder.mForbiddenLabels);
	}

	/**
	 * Returns the type of this query, {@link Repository.Type#TOURS}.
	 *
	 * @see RepositoryQuery#getType()
	 */
	@Override
	public Repository.Type getType() {
		return Repository.Type.TOURS;
	}

	@Override
	public void apply(RepositoryQueryAction action) {
		action.handle(this);
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public Builder newBuilder() {
		return new Builder(this);
	}

	@Override
	public ToursRepositoryQuery newBlockQuery(int count, int startIndex) {
		// The builder copy keeps both label sets, so every paging block filters by the same
		// labels.
		return newBuilder()
			.count(count)
			.startIndex(startIndex)
			.build();
	}

	public static class Builder extends RepositoryQueryBuilder<Builder, ToursRepositoryQuery> {

		private Set<Label> mRequiredLabels;
		private Set<Label> mForbiddenLabels;

		public Builder() {}

		public Builder(ToursRepositoryQuery query) {
			super(query);
			mRequiredLabels = CollectionUtils.safeCopy(query.mRequiredLabels);
			mForbiddenLabels = CollectionUtils.safeCopy(query.mForbiddenLabels);
		}

		public Builder requiredLabels(Set<Label> labels) {
			// Stores the caller's set itself, not a copy; build() leaves it as it is.
			mRequiredLabels = labels;
			return this;
		}

		public Builder havingLabel(Label label) {
			// Copies before adding so a set passed to requiredLabels is not changed here.
			Set<Label> set = CollectionUtils.safeCopy(mRequiredLabels);
			set.add(label);
			return requiredLabels(set);
		}

		public Builder forbiddenLabels(Set<Label> labels) {
			// Stores the caller's set itself, not a copy.
			mForbiddenLabels = labels;
			return this;
		}

		public Builder notHavingLabel(Label label) {
			// Copies before adding so a set passed to forbiddenLabels is not changed here.
			Set<Label> set = CollectionUtils.safeCopy(mForbiddenLabels);
			set.add(label);
			return forbiddenLabels(set);
		}

		@Override
		public ToursRepositoryQuery build() {
			// A label both required and forbidden ends up only forbidden, e.g. required {A, B} and
			// forbidden {B} build as required {A}; this edits a copy, not the caller's set.
			if (mForbiddenLabels != null && mRequiredLabels != null) {
				mRequiredLabels = CollectionUtils.safeCopy(mRequiredLabels);
				mRequiredLabels.removeAll(mForbiddenLabels);
			}
			return new ToursRepositoryQuery(this);
		}

		@Override
		protected Builder self() {
			return this;
		}
	}
}
