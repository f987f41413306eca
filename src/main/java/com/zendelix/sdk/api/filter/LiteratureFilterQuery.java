/*
 * Builds queries limited to literature results; the Builder fixes the type to LITERATURE in both
 * constructors, and newBlockQuery reuses newBuilder so the next page is a new
 * LiteratureFilterQuery.
 */
package com.zendelix.sdk.api.filter;

public class LiteratureFilterQuery extends FilterQuery {

    @Override
    public void apply(FilterQueryAction action) {
        // Overload resolution on the static type LiteratureFilterQuery chooses which handle method
        // of the action runs.
        action.handle(this);
    }

    @Override
    public LiteratureFilterQuery newBlockQuery(int numberOfResults, int nextResultIndex) {
        // For example, newBlockQuery(20, 40) passes 20 to count and 40 to startIndex, then builds
        // a new instance.
        return newBuilder()
            .count(numberOfResults)
            .startIndex(nextResultIndex)
            .build();
    }

    private LiteratureFilterQuery(Builder builder) {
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

    public static class Builder extends FilterQueryBuilder<Builder, LiteratureFilterQuery> {

        public Builder() {
            this.type(FilterType.LITERATURE);
        }

        public Builder(LiteratureFilterQuery filterQuery) {
            super(filterQuery);
            // Placed after super(filterQuery) so the literature type is the last type applied to
            // the builder.
            this.type(FilterType.LITERATURE);
        }

        @Override
        public LiteratureFilterQuery build() {
            return new LiteratureFilterQuery(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
