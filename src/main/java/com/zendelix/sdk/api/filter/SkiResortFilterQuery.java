/*
 * Builds queries limited to ski resorts: both builder constructors set FilterType.SKIRESORT,
 * build() makes a new instance from the builder, and newBlockQuery uses newBuilder to derive the
 * query for another result block.
 */
package com.zendelix.sdk.api.filter;

public class SkiResortFilterQuery extends FilterQuery {

    @Override
    public void apply(FilterQueryAction action) {
        // Passing this with the static type SkiResortFilterQuery makes the compiler pick the
        // matching handle overload.
        action.handle(this);
    }

    @Override
    public SkiResortFilterQuery newBlockQuery(int numberOfResults, int nextResultIndex) {
        return newBuilder()
            .count(numberOfResults)
            .startIndex(nextResultIndex)
            .build();
    }

    /**
     * Private, so instances come only from this class and its nested Builder.
     */
    private SkiResortFilterQuery(Builder builder) {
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

    public static class Builder extends FilterQueryBuilder<Builder, SkiResortFilterQuery> {

        public Builder() {
            type(FilterType.SKIRESORT);
        }

        public Builder(SkiResortFilterQuery filterQuery) {
            super(filterQuery);
            // Called after the super constructor takes over the copied query, so the ski resort
            // type is set last.
            type(FilterType.SKIRESORT);
        }

        @Override
        public SkiResortFilterQuery build() {
            return new SkiResortFilterQuery(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
