/*
 * Narrows a filter-type data source to one search type by adding that type to, or removing it
 * from, the query's type set. Both apply methods rebuild the query through its builder, wrap it in
 * a new FilterSource and carry over the count and start index only when the old source has them.
 * Each returns null when the source can't be changed this way.
 */
package com.zendelix.showcase.search.filter;

import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.objects.search.SearchType;
import com.zendelix.showcase.content.snippet.query.FilterSource;
import com.zendelix.showcase.content.snippet.query.OoiDataSource;

import java.util.HashSet;
import java.util.Set;

/**
 * A FilterItem that filters search results by their underlying {@link SearchType}.
 */
public class SearchTypeFilter extends FilterItem {

    private final SearchType searchType;

    public SearchTypeFilter(boolean isActive, SearchType searchType, String title) {
        super(isActive, title, null);

        this.searchType = searchType;
    }

    public SearchType getSearchType() {
        return searchType;
    }

    @Override
    public String toQueryString() {
        // The key is "type=" followed by the type's raw value. FilterPanelFragment uses this
        // string to match cached chip titles to rebuilt items, so it must stay stable for a given
        // type.
        return "type=".concat(searchType.mRawValue);
    }

    @Override
    public OoiDataSource applyWhenActive(OoiDataSource ooiDataSource) {
        // Only FILTER sources are cast to FilterSource and read for a FilterQueryX, and the cast
        // depends on this type check. A null search type also leads to null.
        if (ooiDataSource.getType() == OoiDataSource.DataSourceType.FILTER && getSearchType() != null) {
            FilterSource filterSource = (FilterSource) ooiDataSource;
            FilterQueryX filterQuery = filterSource.getFilterQuery();
            Set<SearchType> types = filterQuery.getTypes();
            // A query without types gets a fresh set, so the first active type filter starts the
            // set with only this type.
            if (types == null) {
                types = new HashSet<>();
            }

            types.add(searchType);
            FilterQueryX newQuery = filterQuery.newBuilder()
                    .types(types).build();

            FilterSource source = new FilterSource(newQuery);
            if (filterSource.hasCount()) {
                source.setCount(filterSource.getCount());
            }
            if (filterSource.hasStartIndex()) {
                source.setStartIndex(filterSource.getStartIndex());
            }

            return source;
        }

        return null;
    }

    @Override
    public OoiDataSource applyWhenInactive(OoiDataSource ooiDataSource) {
        if (ooiDataSource.getType() == OoiDataSource.DataSourceType.FILTER && getSearchType() != null) {
            FilterSource filterSource = (FilterSource) ooiDataSource;
            FilterQueryX filterQuery = filterSource.getFilterQuery();
            Set<SearchType> types = filterQuery.getTypes();

            // If the query has no type set, or this type is not in it, nothing is removed and the
            // method falls through to return null.
            if (types != null && types.remove(searchType)) {
                // The query is rebuilt from the original query with only the types replaced, so all
                // other settings of the original query are carried into the new one.
                FilterQueryX newQuery = filterQuery.newBuilder()
                        .types(types).build();

                FilterSource source = new FilterSource(newQuery);
                if (filterSource.hasCount()) {
                    source.setCount(filterSource.getCount());
                }
                if (filterSource.hasStartIndex()) {
                    source.setStartIndex(filterSource.getStartIndex());
                }

                return source;
            }
        }

        return null;
    }
}
