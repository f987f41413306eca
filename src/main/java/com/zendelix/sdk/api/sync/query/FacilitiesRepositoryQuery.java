/*
 * Query for the FACILITIES repository type, created only through its Builder; apply routes it to a
 * RepositoryQueryAction.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/**
 * Repository query for facilities.
 */
public class FacilitiesRepositoryQuery extends RepositoryQuery {

	private FacilitiesRepositoryQuery(Builder builder) {
		super(builder);
	}

	@Override
	public Repository.Type getType() {
		return Repository.Type.FACILITIES;
	}

	@Override
	public void apply(RepositoryQueryAction query) {
		// Passes this typed as FacilitiesRepositoryQuery, so the compiler picks the handle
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
	public FacilitiesRepositoryQuery newBlockQuery(int limit, int offset) {
		// Copies this query into a fresh builder and sets paging; limit 40, offset 80 yields a new
		// query with count 40 and startIndex 80, leaving this one untouched.
		return newBuilder()
			.count(limit)
			.startIndex(offset)
			.build();
	}

	/**
	 * The builder for facilities repository queries.
	 */
	public static class Builder extends RepositoryQuery.RepositoryQueryBuilder<Builder, FacilitiesRepositoryQuery> {

		public Builder() {
		}

		public Builder(FacilitiesRepositoryQuery query) {
			super(query);
		}

		@Override
		public FacilitiesRepositoryQuery build() {
			return new FacilitiesRepositoryQuery(this);
		}

		@Override
		protected Builder self() {
			return this;
		}

	}

}
