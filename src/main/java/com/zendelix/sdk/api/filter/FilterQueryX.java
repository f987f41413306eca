package com.zendelix.sdk.api.filter;

import android.util.Log;

import com.zendelix.sdk.objects.search.SearchType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Same as {@link FilterQuery}, but with support for the parameter "type"
 */
public class FilterQueryX extends FilterQuery {

    public Set<SearchType> getTypes() {
        // Values under the "type" parameter that SearchType.from cannot map are handled by
        // getTypedValuesSet, so the set holds only what it keeps.
        return getTypedValuesSet(ParameterName.TYPE.mRawValue, SearchType::from);
    }

    @Override
    public void apply(FilterQueryAction action) {
        // This class is never dispatched through FilterQueryAction; the call only logs an error
        // and the action is not run.
        Log.e(FilterQueryX.class.getName(), "Error: apply(FilterQueryAction) called on FilterQueryX, which does not support the visitor pattern");
    }

    @Override
    public FilterQueryX newBlockQuery(int numberOfResults, int nextResultIndex) {
        // The copy keeps every other parameter and changes only count and start index, so paging
        // repeats the same filter.
        return newBuilder()
            .count(numberOfResults)
            .startIndex(nextResultIndex)
            .build();
    }

    private FilterQueryX(Builder builder) {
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
     * Builder for a new FilterQuery based on an existing FilterQuery
     *
     * @param filterQuery the {@link FilterQuery} to base the new query on
     * @return the builder
     */
    public static Builder newBuilder(FilterQuery filterQuery) {
        // The copy goes through the query string, so any FilterQuery subtype can be turned into a
        // FilterQueryX, type parameter included.
        return builder().fillFrom(filterQuery.asQueryString());
    }

    public static class Builder extends FilterQueryBuilder<Builder, FilterQueryX> {

        /**
         * Convenience builder for the cases where no FilterQuery exists yet
         */
        public Builder() {}

        public Builder(FilterQuery filterQuery) {
            super(filterQuery);
        }

        /**
         * Limit the results to the given {@link SearchType}s
         *
         * @param types one or multiple types
         * @return the builder
         */
        public Builder types(final SearchType... types) {
            // A null array clears the types instead of throwing; duplicates in the array collapse
            // into one entry in the set.
            return types(types != null ? new HashSet<>(Arrays.asList(types)) : null);
        }

        /**
         * Limit the results to the given {@link SearchType}s
         *
         * @param types one or multiple types
         * @return the builder
         */
        public Builder types(final Set<SearchType> types) {
            // Each type is stored by its raw value under the "type" parameter.
            return set(ParameterName.TYPE.mRawValue, types, type -> type.mRawValue);
        }

        /**
         * Limit the results to a single {@link SearchType}
         *
         * @param type the type
         * @return the builder
         */
        public Builder type(final SearchType type) {
            // Passing null clears the types, the same as types((Set) null).
            return types(type != null ? CollectionUtils.wrapInSet(type) : null);
        }

        @Override
        public FilterQueryX build() {
            return new FilterQueryX(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
