/*
 * Builds queries limited to huts: each builder constructor sets FilterType.HUT, build() hands the
 * builder to the private constructor, and newBlockQuery copies this query into a builder to
 * request another page.
 */
package com.zendelix.sdk.api.filter;

public class HutFilterQuery extends FilterQuery {

    @Override
    public void apply(FilterQueryAction action) {
        // Passing this with its static type HutFilterQuery makes the compiler pick the matching
        // handle overload.
        action.handle(this);
    }

    @Override
    public HutFilterQuery newBlockQuery(int numberOfResults, int nextResultIndex) {
        return newBuilder()
            .count(numberOfResults)
            .startIndex(nextResultIndex)
            .build();
    }

    /**
     * Private, so instances come only from this class and its nested Builder.
     */
    private HutFilterQuery(Builder builder) {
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

    public static class Builder extends FilterQueryBuilder<Builder, HutFilterQuery> {

        public Builder() {
            this.type(FilterType.HUT);
        }

        public Builder(HutFilterQuery filterQuery) {
            super(filterQuery);
            // Called after the super constructor copies the query, so the hut type is set last.
            this.type(FilterType.HUT);
        }

        @Override
        public HutFilterQuery build() {
            return new HutFilterQuery(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
