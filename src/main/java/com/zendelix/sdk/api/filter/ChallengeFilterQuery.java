package com.zendelix.sdk.api.filter;

/**
 * Class describing possible parameters to filter a query for challenges.
 *
 * @see FilterApi
 * @see FilterQueryX
 */
public class ChallengeFilterQuery extends FilterQuery {

    @Override
    public void apply(FilterQueryAction action) {
        // Double dispatch: calls the handle overload for ChallengeFilterQuery.
        action.handle(this);
    }

    @Override
    public ChallengeFilterQuery newBlockQuery(int count, int startIndex) {
        // Copies all current parameters and overrides only paging, so each block keeps the same
        // filters.
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    // Private constructor
    private ChallengeFilterQuery(Builder builder) {
        super(builder);
    }

    // Builder

    /**
     * Builder class to build a new {@link ChallengeFilterQuery} object.
     * <p>
     * Similar to the {@link ChallengeFilterQuery} class, the builder uses fluent
     * setters to apply the desired parameters.
     */
    public static class Builder extends FilterQueryBuilder<Builder, ChallengeFilterQuery> {

        /**
         * The default filter query builder for challenges. Apply your needed settings
         * by calling some of the available fluent setters.
         */
        public Builder() {
            super();
            // Type is set after the super call so it always ends up as CHALLENGE.
            type(FilterType.CHALLENGE);
        }

        public Builder(FilterQuery filterQuery) {
            super(filterQuery);
            // Forces CHALLENGE even when the source query has another type. This constructor
            // accepts any FilterQuery, unlike the sibling builders.
            type(FilterType.CHALLENGE);
        }

        @Override
        public ChallengeFilterQuery build() {
            return new ChallengeFilterQuery(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    // Api methods

    /**
     * Creates and returns a new empty {@link Builder}.
     * You can then create the new {@link ChallengeFilterQuery} on demand using {@link Builder#build()}.
     *
     * @return A new {@link ChallengeFilterQuery} {@link Builder}.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Creates and returns a new {@link Builder} prefilled with the set parameters of the existing {@link ChallengeFilterQuery}.
     * You can then create the new {@link ChallengeFilterQuery} on demand using {@link Builder#build()}.
     *
     * @return A prefilled {@link ChallengeFilterQuery} as {@link Builder}.
     * @see #builder()
     */
    @Override
    public Builder newBuilder() {
        // The copy keeps every parameter; only the type is re-asserted.
        return new Builder(this);
    }

    /**
     * Creates and returns a new {@link Builder} prefilled with the set parameters of the given {@link FilterQuery}.
     * You can then create the new {@link FilterQuery} on demand using {@link Builder#build()}.
     *
     * @return A prefilled {@link ChallengeFilterQuery} as {@link Builder}.
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public static Builder newBuilder(FilterQuery filterQuery) {
        // Creates a new ChallengeFilterQuery.Builder even if `filterQuery` isn't instance of ChallengeFilterQuery.
        // That way you can have a filterQuery (e.g. the currently active one) as base for the returned
        // filterQuery type (e.g. ChallengeFilterQuery).
        return ChallengeFilterQuery.builder().fillFrom(filterQuery.asQueryString());
    }
}
