/*
 * Builds queries limited to offers: the Builder sets FilterType.OFFER in both constructors,
 * build() passes it to the private constructor, and newBlockQuery goes through newBuilder to ask
 * for a further page.
 */
package com.zendelix.sdk.api.filter;

public class OfferFilterQuery extends FilterQuery {

    @Override
    public void apply(FilterQueryAction action) {
        // Calling handle with this, typed as OfferFilterQuery, selects the matching overload at
        // compile time.
        action.handle(this);
    }

    @Override
    public OfferFilterQuery newBlockQuery(int numberOfResults, int nextResultIndex) {
        return newBuilder()
            .count(numberOfResults)
            .startIndex(nextResultIndex)
            .build();
    }

    private OfferFilterQuery(Builder builder) {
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

    public static class Builder extends FilterQueryBuilder<Builder, OfferFilterQuery> {

        public Builder() {
            type(FilterType.OFFER);
        }

        public Builder(OfferFilterQuery filterQuery) {
            super(filterQuery);
            // Follows super(filterQuery), so the offer type is applied after the copied query and
            // is set last.
            type(FilterType.OFFER);
        }

        @Override
        public OfferFilterQuery build() {
            return new OfferFilterQuery(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
