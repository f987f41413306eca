/*
 * Query for the POIS repository type, created only through its Builder; apply routes it to a
 * RepositoryQueryAction.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/**
 * Repository query for pois.
 */
public class PoisRepositoryQuery extends RepositoryQuery {

	private PoisRepositoryQuery(Builder builder) {
		super(builder);
	}

	@Override
	public Repository.Type getType() {
		return Repository.Type.POIS;
	}

	@Override
	public void apply(RepositoryQueryAction query) {
		// Passes this typed as PoisRepositoryQuery, so the compiler picks the handle overload for
		// this class.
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
	public PoisRepositoryQuery newBlockQuery(int limit, int offset) {
		// Copies this query into a fresh builder and sets paging; limit 35, offset 70 yields a new
		// query with count 35 and startIndex 70, leaving this one untouched.
		return newBuilder()
			.count(limit)
			.startIndex(offset)
			.build();
	}

	/**
	 * The builder for pois repository queries.
	 */
	public static class Builder extends RepositoryQuery.RepositoryQueryBuilder<Builder, PoisRepositoryQuery> {

		public Builder() {
		}

		public Builder(PoisRepositoryQuery query) {
			super(query);
		}

		@Override
		public PoisRepositoryQuery build() {
			return new PoisRepositoryQuery(this);
		}

		@Override
		protected Builder self() {
			return this;
		}

	}

}
