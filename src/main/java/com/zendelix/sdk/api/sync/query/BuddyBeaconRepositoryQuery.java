/*
 * Query for the BUDDY_BEACON repository type, created only through its Builder; apply routes it to
 * a RepositoryQueryAction.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/**
 * Repository query for buddy beacon.
 */
public class BuddyBeaconRepositoryQuery extends RepositoryQuery {

	private BuddyBeaconRepositoryQuery(Builder builder) {
		super(builder);
	}

	@Override
	public Repository.Type getType() {
		return Repository.Type.BUDDY_BEACON;
	}

	@Override
	public void apply(RepositoryQueryAction query) {
		// Passes this typed as BuddyBeaconRepositoryQuery, so the compiler picks the handle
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
	public BuddyBeaconRepositoryQuery newBlockQuery(int limit, int offset) {
		// Copies this query into a fresh builder and sets paging; limit 25, offset 50 yields a new
		// query with count 25 and startIndex 50, leaving this one untouched.
		return newBuilder()
			.count(limit)
			.startIndex(offset)
			.build();
	}

	/**
	 * The builder for buddy beacon repository queries.
	 */
	public static class Builder extends RepositoryQuery.RepositoryQueryBuilder<Builder, BuddyBeaconRepositoryQuery> {

		public Builder() {
		}

		public Builder(BuddyBeaconRepositoryQuery query) {
			super(query);
		}

		@Override
		public BuddyBeaconRepositoryQuery build() {
			return new BuddyBeaconRepositoryQuery(this);
		}

		@Override
		protected Builder self() {
			return this;
		}

	}

}
