/*
 * Query for the MY_MAP repository type, built through its Builder; fresh builders turn on
 * useBackendIds by default.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/**
 * Repository query for my map.
 */
public class MyMapRepositoryQuery extends RepositoryQuery {

	private MyMapRepositoryQuery(Builder builder) {
		super(builder);
	}

	@Override
	public Repository.Type getType() {
		return Repository.Type.MY_MAP;
	}

	@Override
	public void apply(RepositoryQueryAction query) {
		// Passes this typed as MyMapRepositoryQuery, so the compiler picks the matching handle
		// overload.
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
	public MyMapRepositoryQuery newBlockQuery(int limit, int offset) {
		// Copies this query into a fresh builder; limit 8, offset 16 gives count 8 and startIndex
		// 16.
		return newBuilder()
			.count(limit)
			.startIndex(offset)
			.build();
	}

	/**
	 * The builder for my map repository queries.
	 */
	public static class Builder extends RepositoryQuery.RepositoryQueryBuilder<Builder, MyMapRepositoryQuery> {

		public Builder() {
			// Only the no-argument constructor sets this; the copy constructor leaves the value to
			// super(query).
			useBackendIds(true);
		}

		public Builder(MyMapRepositoryQuery query) {
			super(query);
		}

		@Override
		public MyMapRepositoryQuery build() {
			return new MyMapRepositoryQuery(this);
		}

		@Override
		protected Builder self() {
			return this;
		}

	}

}
