package com.zendelix.sdk.api.filter;

/**
 * Class describing possible parameters to filter a query for conditions.
 *
 * @see FilterApi
 * @see FilterQueryX
 */
public class ConditionFilterQuery extends FilterQuery {

    @Override
    public void apply(FilterQueryAction action) {
        // Double dispatch to the ConditionFilterQuery overload of the action.
        action.handle(this);
    }

    @Override
    public ConditionFilterQuery newBlockQuery(int count, int startIndex) {
        // Same filters with new paging values; the original query is left unchanged.
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    // Private constructor
    private ConditionFilterQuery(Builder builder) {
        super(builder);
    }

    // Builder

    /**
     * Builder class to build a new {@link ConditionFilterQuery} object.
     * <p>
     * Similar to the {@link ConditionFilterQuery} class, the builder uses fluent
     * setters to apply the desired parameters.
     */
    public static class Builder extends FilterQueryBuilder<Builder, ConditionFilterQuery> {

        /**
         * The default filter query builder for condition. Apply your needed settings
         * by calling some of the available fluent setters.
         */
        public Builder() {
            super();
            // A fresh builder always targets conditions.
            type(FilterType.CONDITION);
        }

        public Builder(ConditionFilterQuery filterQuery) {
            super(filterQuery);
            // Overwrites any copied type so the built query stays CONDITION.
            type(FilterType.CONDITION);
        }

        @Override
        public ConditionFilterQuery build() {
            return new ConditionFilterQuery(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    // Api methods

    /**
     * Creates and returns a new empty {@link Builder}.
     * You can then create the new {@link ConditionFilterQuery} on demand using {@link Builder#build()}.
     *
     * @return A new {@link ConditionFilterQuery} {@link Builder}.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Creates and returns a new {@link Builder} prefilled with the set parameters of the existing {@link ConditionFilterQuery}.
     * You can then create the new {@link ConditionFilterQuery} on demand using {@link Builder#build()}.
     *
     * @return A prefilled {@link ConditionFilterQuery} as {@link Builder}.
     * @see #builder()
     */
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }
}
