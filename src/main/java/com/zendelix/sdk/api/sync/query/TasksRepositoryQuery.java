/*
 * Query for the tasks repository; it adds nothing to the base settings and only fixes the type to
 * TASKS and the visitor overload that apply() calls.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/**
 * A query for tasks.
 */
public class TasksRepositoryQuery extends RepositoryQuery {

	private TasksRepositoryQuery(Builder builder) {
		super(builder);
	}

	/**
	 * Returns the type of this query, {@link Repository.Type#TASKS}.
	 *
	 * @see RepositoryQuery#getType()
	 */
	@Override
	public Repository.Type getType() {
		return Repository.Type.TASKS;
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
	public TasksRepositoryQuery newBlockQuery(int count, int startIndex) {
		// Page request: all settings carry over through newBuilder() and only count and start
		// index are replaced, e.g. (50, 0) asks for 50 objects from index 0.
		return newBuilder()
			.count(count)
			.startIndex(startIndex)
			.build();
	}

	public static class Builder extends RepositoryQueryBuilder<Builder, TasksRepositoryQuery> {

		public Builder() {}

		public Builder(TasksRepositoryQuery query) {
			super(query);
		}

		@Override
		public TasksRepositoryQuery build() {
			return new TasksRepositoryQuery(this);
		}

		@Override
		protected Builder self() {
			return this;
		}
	}
}
