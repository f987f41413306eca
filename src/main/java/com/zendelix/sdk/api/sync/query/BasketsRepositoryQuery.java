/*
 * Query for the BASKETS repository type, created only through its Builder; apply routes it to a
 * RepositoryQueryAction.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/**
 * Repository query for baskets.
 */
public class BasketsRepositoryQuery extends RepositoryQuery {

	private BasketsRepositoryQuery(Builder builder) {
		super(builder);
	}

	@Override
	public Repository.Type getType() {
		return Repository.Type.BASKETS;
	}

	@Override
	public void apply(RepositoryQueryAction query) {
		// Passes this typed as BasketsRepositoryQuery, so the compiler picks the handle overload
		// for this class.
		query.handle(this);
	}

	/**
	 * Returns a new builder instance.
	 */
	public static Builder builder() {
		return new Builder();
	}

	@Override
	public Builder newBuilder() {
		return new Builder(this);
	}

	/**
	 * Please see {@link RepositoryQuery#newBlockQuery(int, int)}.
	 */
	@Override
	public BasketsRepositoryQuery newBlockQuery(int limit, int offset) {
		// Copies this query into a fresh builder and sets paging; limit 20, offset 40 yields a new
		// query with count 20 and startIndex 40, leaving this one untouched.
		return newBuilder()
			.count(limit)
			.startIndex(offset)
			.build();
	}

	/**
	 * The builder for baskets repository queries.
	 */
	public static class Builder extends RepositoryQuery.RepositoryQueryBuilder<Builder, BasketsRepositoryQuery> {

		public Builder() {
		}

		public Builder(BasketsRepositoryQuery query) {
			super(query);
		}

		@Override
		public BasketsRepositoryQuery build() {
			return new BasketsRepositoryQuery(this);
		}

		@Override
		protected Builder self() {
			return this;
		}

	}

}
