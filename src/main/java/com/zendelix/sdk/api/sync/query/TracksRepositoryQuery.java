/*
 * Query for the tracks repository, built only through its nested Builder; a new Builder() starts
 * with count and start index at -1 and suggestions on, while Builder(query) copies an existing
 * query's settings.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/**
 * A query for tracks.
 */
public class TracksRepositoryQuery extends RepositoryQuery {

	private TracksRepositoryQuery(Builder builder) {
		super(builder);
	}

	/**
	 * Returns the type of this query, {@link Repository.Type#TRACKS}.
	 *
	 * @see RepositoryQuery#getType()
	 */
	@Override
	public Repository.Type getType() {
		return Repository.Type.TRACKS;
	}

	@Override
	public void apply(RepositoryQueryAction action) {
		action.handle(this);
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public Builder newBuilder() {
		return new Builder(this);
	}

	@Override
	public TracksRepositoryQuery newBlockQuery(int count, int startIndex) {
		return newBuilder()
			.count(count)
			.startIndex(startIndex)
			.build();
	}

	/**
	 * Because self() returns this, the inherited setters return Builder, so a chain such as
	 * count(10).startIndex(0) still ends in this Builder's build().
	 */
	public static class Builder extends RepositoryQueryBuilder<Builder, TracksRepositoryQuery> {

		public Builder() {}

		public Builder(TracksRepositoryQuery query) {
			super(query);
		}

		@Override
		public TracksRepositoryQuery build() {
			return new TracksRepositoryQuery(this);
		}

		@Override
		protected Builder self() {
			return this;
		}
	}
}
