package com.zendelix.sdk.api.filter;

/**
 * Class describing possible parameters to filter a query for facilities.
 *
 * @see FilterApi
 * @see FilterQueryX
 */
public class FacilityFilterQuery extends FilterQuery {

    @Override
    public void apply(FilterQueryAction action) {
        // Double dispatch to the FacilityFilterQuery overload of the action.
        action.handle(this);
    }

    @Override
    public FacilityFilterQuery newBlockQuery(int count, int startIndex) {
        // Same filters with new paging values; the original query is left unchanged.
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    // Private constructor
    private FacilityFilterQuery(Builder builder) {
        super(builder);
    }

    // Builder

    /**
     * Builder class to build a new {@link FacilityFilterQuery} object.
     * <p>
     * Similar to the {@link FacilityFilterQuery} class, the builder uses fluent
     * setters to apply the desired parameters.
     */
    public static class Builder extends FilterQueryBuilder<Builder, FacilityFilterQuery> {

        /**
         * The default filter query builder for facilities. Apply your needed settings
         * by calling some of the available fluent setters.
         */
        public Builder() {
            super();
            // A fresh builder always targets facilities.
            type(FilterType.FACILITY);
        }

        public Builder(FacilityFilterQuery filterQuery) {
            super(filterQuery);
            // Overwrites any copied type so the built query stays FACILITY.
            type(FilterType.FACILITY);
        }

        @Override
        public FacilityFilterQuery build() {
            return new FacilityFilterQuery(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    // Api methods

    /**
     * Creates and returns a new empty {@link Builder}.
     * You can then create the new {@link FacilityFilterQuery} on demand using {@link Builder#build()}.
     *
     * @return A new {@link FacilityFilterQuery} {@link Builder}.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Creates and returns a new {@link Builder} prefilled with the set parameters of the existing {@link FacilityFilterQuery}.
     * You can then create the new {@link FacilityFilterQuery} on demand using {@link Builder#build()}.
     *
     * @return A prefilled {@link FacilityFilterQuery} as {@link Builder}.
     * @see #builder()
     */
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }
}
