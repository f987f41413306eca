/*
 * Query for the GASTRONOMIES repository type, created only through its Builder; apply routes it to
 * a RepositoryQueryAction.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/**
 * Repository query for gastronomies.
 */
public class GastronomiesRepositoryQuery extends RepositoryQuery {

	private GastronomiesRepositoryQuery(Builder builder) {
		super(builder);
	}

	@Override
	public Repository.Type getType() {
		return Repository.Type.GASTRONOMIES;
	}

	@Override
	public void apply(RepositoryQueryAction query) {
		// Passes this typed as GastronomiesRepositoryQuery, so the compiler picks the handle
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
	public Builder newBuilder() {
		return new Builder(this);
	}

	/**
	 * Please see {@link RepositoryQuery#newBlockQuery(int, int)}.
	 */
	@Override
	public GastronomiesRepositoryQuery newBlockQuery(int limit, int offset) {
		// Copies this query into a fresh builder and sets paging; limit 50, offset 100 yields a
		// new query with count 50 and startIndex 100, leaving this one untouched.
		return newBuilder()
			.count(limit)
			.startIndex(offset)
			.build();
	}

	/**
	 * The builder for gastronomies repository queries.
	 */
	public static class Builder extends RepositoryQuery.RepositoryQueryBuilder<Builder, GastronomiesRepositoryQuery> {

		public Builder() {
		}

		public Builder(GastronomiesRepositoryQuery query) {
			super(query);
		}

		@Override
		public GastronomiesRepositoryQuery build() {
			return new GastronomiesRepositoryQuery(this);
		}

		@Override
		protected Builder self() {
			return this;
		}

	}

}
