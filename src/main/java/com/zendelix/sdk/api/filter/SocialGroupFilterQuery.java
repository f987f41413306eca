package com.zendelix.sdk.api.filter;

public class SocialGroupFilterQuery extends FilterQuery {

    @Override
    public void apply(FilterQueryAction action) {
        // Dispatches to the handle overload for this type.
        action.handle(this);
    }

    @Override
    public SocialGroupFilterQuery newBlockQuery(int numberOfResults, int nextResultIndex) {
        // Paging copy: same filter, new count and start index.
        return newBuilder()
            .count(numberOfResults)
            .startIndex(nextResultIndex)
            .build();
    }

    private SocialGroupFilterQuery(Builder builder) {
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

    /**
     * Builder for a new SocialGroupFilterQuery based on an existing FilterQuery
     *
     * @param filterQuery the {@link FilterQuery} to base the new query on
     * @return the builder
     */
    public static Builder newBuilder(FilterQuery filterQuery) {
        // Converting through the query string accepts any FilterQuery; the builder constructor
        // sets the social group type first, and the filled values may then override it.
        return builder().fillFrom(filterQuery.asQueryString());
    }

    public static class Builder extends FilterQueryBuilder<Builder, SocialGroupFilterQuery> {

        public Builder() {
            type(FilterType.SOCIAL_GROUP);
        }

        /**
         * Accepts any FilterQuery, not only this class, and then forces the social group type so
         * the result stays one.
         */
        public Builder(FilterQuery filterQuery) {
            super(filterQuery);
            type(FilterType.SOCIAL_GROUP);
        }

        @Override
        public SocialGroupFilterQuery build() {
            return new SocialGroupFilterQuery(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
