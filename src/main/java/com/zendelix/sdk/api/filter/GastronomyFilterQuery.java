/*
 * Builds queries limited to gastronomy results: both builder constructors set
 * FilterType.GASTRONOMY, build() wraps the builder in a new instance, and newBlockQuery goes
 * through newBuilder to request a further page.
 */
package com.zendelix.sdk.api.filter;

public class GastronomyFilterQuery extends FilterQuery {

    @Override
    public void apply(FilterQueryAction action) {
        // The static type of this selects the handle overload for this class at compile time.
        action.handle(this);
    }

    @Override
    public GastronomyFilterQuery newBlockQuery(int numberOfResults, int nextResultIndex) {
        return newBuilder()
            .count(numberOfResults)
            .startIndex(nextResultIndex)
            .build();
    }

    private GastronomyFilterQuery(Builder builder) {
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

    public static class Builder extends FilterQueryBuilder<Builder, GastronomyFilterQuery> {

        public Builder() {
            type(FilterType.GASTRONOMY);
        }

        public Builder(GastronomyFilterQuery filterQuery) {
            super(filterQuery);
            // Runs after super(filterQuery) has taken over the copied query, so gastronomy is the
            // last type set on the builder.
            type(FilterType.GASTRONOMY);
        }

        @Override
        public GastronomyFilterQuery build() {
            return new GastronomyFilterQuery(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
