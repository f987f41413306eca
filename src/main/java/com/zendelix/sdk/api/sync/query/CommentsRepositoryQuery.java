/*
 * Query for the COMMENTS repository type, created only through its Builder; apply routes it to a
 * RepositoryQueryAction.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/**
 * Repository query for comments.
 */
public class CommentsRepositoryQuery extends RepositoryQuery {

	private CommentsRepositoryQuery(Builder builder) {
		super(builder);
	}

	@Override
	public Repository.Type getType() {
		return Repository.Type.COMMENTS;
	}

	@Override
	public void apply(RepositoryQueryAction query) {
		// Passes this typed as CommentsRepositoryQuery, so the compiler picks the handle overload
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
	public CommentsRepositoryQuery newBlockQuery(int limit, int offset) {
		// Copies this query into a fresh builder and sets paging; limit 15, offset 45 yields a new
		// query with count 15 and startIndex 45, leaving this one untouched.
		return newBuilder()
			.count(limit)
			.startIndex(offset)
			.build();
	}

	/**
	 * The builder for comments repository queries.
	 */
	public static class Builder extends RepositoryQuery.RepositoryQueryBuilder<Builder, CommentsRepositoryQuery> {

		public Builder() {
		}

		public Builder(CommentsRepositoryQuery query) {
			super(query);
		}

		@Override
		public CommentsRepositoryQuery build() {
			return new CommentsRepositoryQuery(this);
		}

		@Override
		protected Builder self() {
			return this;
		}

	}

}
