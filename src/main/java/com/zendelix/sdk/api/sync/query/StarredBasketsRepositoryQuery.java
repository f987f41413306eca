/*
 * Query for starred baskets; it shares all its settings with the base class and differs only in
 * its repository type and in which visitor overload apply() reaches.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/**
 * A query for starred baskets.
 */
public class StarredBasketsRepositoryQuery extends RepositoryQuery {

	private StarredBasketsRepositoryQuery(Builder builder) {
		super(builder);
	}

	/**
	 * Returns the type of this query, {@link Repository.Type#STARRED_BASKETS}.
	 *
	 * @see RepositoryQuery#getType()
	 */
	@Override
	public Repository.Type getType() {
		return Repository.Type.STARRED_BASKETS;
	}

	@Override
	public void apply(RepositoryQueryAction action) {
		// Resolves at compile time to handle(StarredBasketsRepositoryQuery), since this has that
		// static type.
		action.handle(this);
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public Builder newBuilder() {
		// Starts from this query's parent id, paging, exclusions, sync states, flags and filter,
		// so a caller can change some settings and build a new query.
		return new Builder(this);
	}

	@Override
	public StarredBasketsRepositoryQuery newBlockQuery(int count, int startIndex) {
		return newBuilder()
			.count(count)
			.startIndex(startIndex)
			.build();
	}

	public static class Builder extends RepositoryQueryBuilder<Builder, StarredBasketsRepositoryQuery> {

		public Builder() {}

		public Builder(StarredBasketsRepositoryQuery query) {
			super(query);
		}

		@Override
		public StarredBasketsRepositoryQuery build() {
			return new StarredBasketsRepositoryQuery(this);
		}

		@Override
		protected Builder self() {
			return this;
		}
	}
}
