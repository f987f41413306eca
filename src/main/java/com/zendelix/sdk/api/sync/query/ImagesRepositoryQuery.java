/*
 * Query for the IMAGES repository type, created only through its Builder; apply routes it to a
 * RepositoryQueryAction.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/**
 * Repository query for images.
 */
public class ImagesRepositoryQuery extends RepositoryQuery {

	private ImagesRepositoryQuery(Builder builder) {
		super(builder);
	}

	@Override
	public Repository.Type getType() {
		return Repository.Type.IMAGES;
	}

	@Override
	public void apply(RepositoryQueryAction query) {
		// Passes this typed as ImagesRepositoryQuery, so the compiler picks the handle overload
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
	public ImagesRepositoryQuery newBlockQuery(int limit, int offset) {
		// Copies this query into a fresh builder and sets paging; limit 12, offset 24 yields a new
		// query with count 12 and startIndex 24, leaving this one untouched.
		return newBuilder()
			.count(limit)
			.startIndex(offset)
			.build();
	}

	/**
	 * The builder for images repository queries.
	 */
	public static class Builder extends RepositoryQuery.RepositoryQueryBuilder<Builder, ImagesRepositoryQuery> {

		public Builder() {
		}

		public Builder(ImagesRepositoryQuery query) {
			super(query);
		}

		@Override
		public ImagesRepositoryQuery build() {
			return new ImagesRepositoryQuery(this);
		}

		@Override
		protected Builder self() {
			return this;
		}

	}

}
