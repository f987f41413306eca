package com.zendelix.sdk.api.filter;

public class TourFilterQuery extends FilterQuery {

    @Override
    public void apply(FilterQueryAction action) {
        // Dispatches to the handle overload for this type.
        action.handle(this);
    }

    @Override
    public TourFilterQuery newBlockQuery(int numberOfResults, int nextResultIndex) {
        // Paging copy: same filter, new count and start index.
        return newBuilder()
            .count(numberOfResults)
            .startIndex(nextResultIndex)
            .build();
    }

    private TourFilterQuery(Builder builder) {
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
     * Builder for a new TourFilterQuery based on an existing FilterQuery
     *
     * @param filterQuery the {@link FilterQuery} to base the new query on
     * @return the builder
     */
    public static Builder newBuilder(FilterQuery filterQuery) {
        // Converting through the query string accepts any FilterQuery; the builder sets the tour
        // type first, and the filled values may then override it.
        return builder().fillFrom(filterQuery.asQueryString());
    }

    public static class Builder extends FilterQueryBuilder<Builder, TourFilterQuery> {

        public Builder() {
            this.type(FilterType.TOUR);
        }

        /**
         * Accepts any FilterQuery, not only this class, and then forces the tour type so the
         * result stays a tour query.
         */
        public Builder(FilterQuery filterQuery) {
            super(filterQuery);
            this.type(FilterType.TOUR);
        }

        @Override
        public TourFilterQuery build() {
            return new TourFilterQuery(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
