/*
 * Query for the PURCHASES repository type, created only through its Builder; apply routes it to a
 * RepositoryQueryAction.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/**
 * Repository query for purchases.
 */
public class PurchasesRepositoryQuery extends RepositoryQuery {

	private PurchasesRepositoryQuery(Builder builder) {
		super(builder);
	}

	@Override
	public Repository.Type getType() {
		return Repository.Type.PURCHASES;
	}

	@Override
	public void apply(RepositoryQueryAction query) {
		// Passes this typed as PurchasesRepositoryQuery, so the compiler picks the handle overload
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
	public PurchasesRepositoryQuery newBlockQuery(int limit, int offset) {
		// Copies this query into a fresh builder and sets paging; limit 5, offset 10 yields a new
		// query with count 5 and startIndex 10, leaving this one untouched.
		return newBuilder()
			.count(limit)
			.startIndex(offset)
			.build();
	}

	/**
	 * The builder for purchases repository queries.
	 */
	public static class Builder extends RepositoryQuery.RepositoryQueryBuilder<Builder, PurchasesRepositoryQuery> {

		public Builder() {
		}

		public Builder(PurchasesRepositoryQuery query) {
			super(query);
		}

		@Override
		public PurchasesRepositoryQuery build() {
			return new PurchasesRepositoryQuery(this);
		}

		@Override
		protected Builder self() {
			return this;
		}

	}

}
