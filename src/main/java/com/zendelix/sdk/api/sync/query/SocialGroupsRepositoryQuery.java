/*
 * Query for the social-groups repository with no fields beyond the shared ones; instances are made
 * only through Builder, and newBlockQuery() derives page-sized copies of an existing query.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/**
 * A query for social groups.
 */
public class SocialGroupsRepositoryQuery extends RepositoryQuery {

	/**
	 * Private, so every instance goes through Builder.build(); the base constructor then replaces
	 * a null filter query with an empty one.
	 */
	private SocialGroupsRepositoryQuery(Builder builder) {
		super(builder);
	}

	/**
	 * Returns the type of this query, {@link Repository.Type#SOCIAL_GROUPS}.
	 *
	 * @see RepositoryQuery#getType()
	 */
	@Override
	public Repository.Type getType() {
		return Repository.Type.SOCIAL_GROUPS;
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
	public SocialGroupsRepositoryQuery newBlockQuery(int count, int startIndex) {
		// Keeps every other setting of this query, e.g. (20, 40) asks for 20 objects starting at
		// index 40.
		return newBuilder()
			.count(count)
			.startIndex(startIndex)
			.build();
	}

	public static class Builder extends RepositoryQueryBuilder<Builder, SocialGroupsRepositoryQuery> {

		public Builder() {}

		public Builder(SocialGroupsRepositoryQuery query) {
			super(query);
		}

		@Override
		public SocialGroupsRepositoryQuery build() {
			return new SocialGroupsRepositoryQuery(this);
		}

		@Override
		protected Builder self() {
			return this;
		}
	}
}
