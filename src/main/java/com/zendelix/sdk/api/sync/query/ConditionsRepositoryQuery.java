/*
 * Query for the CONDITIONS repository type, created only through its Builder; apply routes it to a
 * RepositoryQueryAction.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/**
 * Repository query for conditions.
 */
public class ConditionsRepositoryQuery extends RepositoryQuery {

	private ConditionsRepositoryQuery(Builder builder) {
		super(builder);
	}

	@Override
	public Repository.Type getType() {
		return Repository.Type.CONDITIONS;
	}

	@Override
	public void apply(RepositoryQueryAction query) {
		// Passes this typed as ConditionsRepositoryQuery, so the compiler picks the handle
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
	public ConditionsRepositoryQuery newBlockQuery(int limit, int offset) {
		// Copies this query into a fresh builder and sets paging; limit 30, offset 60 yields a new
		// query with count 30 and startIndex 60, leaving this one untouched.
		return newBuilder()
			.count(limit)
			.startIndex(offset)
			.build();
	}

	/**
	 * The builder for conditions repository queries.
	 */
	public static class Builder extends RepositoryQuery.RepositoryQueryBuilder<Builder, ConditionsRepositoryQuery> {

		public Builder() {
		}

		public Builder(ConditionsRepositoryQuery query) {
			super(query);
		}

		@Override
		public ConditionsRepositoryQuery build() {
			return new ConditionsRepositoryQuery(this);
		}

		@Override
		protected Builder self() {
			return this;
		}

	}

}
