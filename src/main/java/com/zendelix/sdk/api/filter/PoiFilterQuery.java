/*
 * Builds queries limited to points of interest: each builder constructor sets FilterType.POI,
 * build() creates the query, and newBlockQuery copies this query into a builder to request another
 * page.
 */
package com.zendelix.sdk.api.filter;

public class PoiFilterQuery extends FilterQuery {

    @Override
    public void apply(FilterQueryAction action) {
        // The compiler chooses the handle overload from the static type PoiFilterQuery.
        action.handle(this);
    }

    @Override
    public PoiFilterQuery newBlockQuery(int numberOfResults, int nextResultIndex) {
        // For example, newBlockQuery(10, 30) passes 10 to count and 30 to startIndex before
        // building.
        return newBuilder()
            .count(numberOfResults)
            .startIndex(nextResultIndex)
            .build();
    }

    private PoiFilterQuery(Builder builder) {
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

    public static class Builder extends FilterQueryBuilder<Builder, PoiFilterQuery> {

        public Builder() {
            type(FilterType.POI);
        }

        public Builder(PoiFilterQuery filterQuery) {
            super(filterQuery);
            // Comes after super(filterQuery), so POI is the last type set on the builder.
            type(FilterType.POI);
        }

        @Override
        public PoiFilterQuery build() {
            return new PoiFilterQuery(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
