package com.zendelix.sdk.api.filter;

/**
 * Class describing possible parameters to filter a query for events.
 *
 * @see FilterApi
 * @see FilterQueryX
 */
public class EventFilterQuery extends FilterQuery {

    @Override
    public void apply(FilterQueryAction action) {
        // Double dispatch to the EventFilterQuery overload of the action.
        action.handle(this);
    }

    @Override
    public EventFilterQuery newBlockQuery(int count, int startIndex) {
        // Same filters with new paging values; the original query is left unchanged.
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    // Private constructor
    private EventFilterQuery(Builder builder) {
        super(builder);
    }

    // Builder

    /**
     * Builder class to build a new {@link EventFilterQuery} object.
     * <p>
     * Similar to the {@link EventFilterQuery} class, the builder uses fluent
     * setters to apply the desired parameters.
     */
    public static class Builder extends FilterQueryBuilder<Builder, EventFilterQuery> {

        /**
         * The default filter query builder for events. Apply your needed settings
         * by calling some of the available fluent setters.
         */
        public Builder() {
            super();
            // A fresh builder always targets events.
            type(FilterType.EVENT);
        }

        public Builder(EventFilterQuery filterQuery) {
            super(filterQuery);
            // Overwrites any copied type so the built query stays EVENT.
            type(FilterType.EVENT);
        }

        @Override
        public EventFilterQuery build() {
            return new EventFilterQuery(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    // Api methods

    /**
     * Creates and returns a new empty {@link Builder}.
     * You can then create the new {@link EventFilterQuery} on demand using {@link Builder#build()}.
     *
     * @return A new {@link EventFilterQuery} {@link Builder}.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Creates and returns a new {@link Builder} prefilled with the set parameters of the existing {@link EventFilterQuery}.
     * You can then create the new {@link EventFilterQuery} on demand using {@link Builder#build()}.
     *
     * @return A prefilled {@link EventFilterQuery} as {@link Builder}.
     * @see #builder()
     */
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }
}
