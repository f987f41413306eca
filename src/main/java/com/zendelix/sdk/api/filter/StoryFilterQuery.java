/*
 * Builds queries limited to stories: the Builder sets FilterType.STORY in both constructors,
 * build() hands it to the private constructor, and newBlockQuery goes through newBuilder to
 * request a further page.
 */
package com.zendelix.sdk.api.filter;

public class StoryFilterQuery extends FilterQuery {

    @Override
    public void apply(FilterQueryAction action) {
        // The static type of this picks the handle overload for StoryFilterQuery at compile time.
        action.handle(this);
    }

    @Override
    public StoryFilterQuery newBlockQuery(int numberOfResults, int nextResultIndex) {
        return newBuilder()
            .count(numberOfResults)
            .startIndex(nextResultIndex)
            .build();
    }

    private StoryFilterQuery(Builder builder) {
        super(builder);
    }

    /**
     * Builder from scratch
     *
     * @return the builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Build a copy of this object
     *
     * @return the builder
     */
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static class Builder extends FilterQueryBuilder<Builder, StoryFilterQuery> {

        public Builder() {
            type(FilterType.STORY);
        }

        public Builder(StoryFilterQuery filterQuery) {
            super(filterQuery);
            // Runs after super(filterQuery) has taken over the copied query, so story is the last
            // type set.
            type(FilterType.STORY);
        }

        @Override
        public StoryFilterQuery build() {
            return new StoryFilterQuery(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
