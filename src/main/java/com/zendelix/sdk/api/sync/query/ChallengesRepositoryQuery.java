/*
 * Query for the CHALLENGES repository type, built through its Builder; the constructor is
 * protected, and newBuilder and newBlockQuery declare base-class return types.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/**
 * Repository query for challenges.
 */
public class ChallengesRepositoryQuery extends RepositoryQuery {

	protected ChallengesRepositoryQuery(Builder builder) {
		super(builder);
	}

	@Override
	public Repository.Type getType() {
		return Repository.Type.CHALLENGES;
	}

	@Override
	public void apply(RepositoryQueryAction query) {
		// Passes this typed as ChallengesRepositoryQuery, so the compiler picks the handle
		// overload for this class.
		query.handle(this);
	}

	/**
	 * Returns a new builder instance.
	 */
	public static Builder builder() {
		return new Builder();
	}

	@Override
	public RepositoryQuery.RepositoryQueryBuilder<?, ? extends RepositoryQuery> newBuilder() {
		return new Builder(this);
	}

	/**
	 * Please see {@link RepositoryQuery#newBlockQuery(int, int)}.
	 */
	@Override
	public RepositoryQuery newBlockQuery(int limit, int offset) {
		// Copies this query into a new builder, then sets paging; limit 10, offset 30 gives count
		// 10 and startIndex 30, and callers receive the result typed as RepositoryQuery.
		return newBuilder()
			.count(limit)
			.startIndex(offset)
			.build();
	}

	/**
	 * The builder for challenges repository queries.
	 */
	public static class Builder extends RepositoryQueryBuilder<Builder, ChallengesRepositoryQuery> {

		public Builder() {
		}

		public Builder(ChallengesRepositoryQuery other) {
			super(other);
		}

		@Override
		public ChallengesRepositoryQuery build() {
			return new ChallengesRepositoryQuery(this);
		}

		@Override
		protected Builder self() {
			return this;
		}
	}

}
