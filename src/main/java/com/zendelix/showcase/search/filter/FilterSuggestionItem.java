/*
 * Wraps one FilterSuggestion as a FilterItem. It applies the suggestion to FILTER and
 * REPOSITORY_QUERY data sources through their query builders while keeping their paging settings.
 * applyWhenInactive takes the same path, and any other source type gives null. toQueryString
 * renders the suggestion's parameters as a query-style string.
 */
package com.zendelix.showcase.search.filter;

import androidx.annotation.Nullable;

import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.objects.filter.FilterSuggestion;
import com.zendelix.sdk.objects.filter.Parameter;
import com.zendelix.showcase.content.snippet.query.FilterSource;
import com.zendelix.showcase.content.snippet.query.OoiDataSource;
import com.zendelix.showcase.content.snippet.query.RepositorySnippetSource;

/**
 * FilterItem for {@link FilterSuggestion}.
 */
public class FilterSuggestionItem extends FilterItem {

    private final FilterSuggestion suggestion;

    public FilterSuggestionItem(FilterSuggestion suggestion) {
        // The item's active flag is the negation of suggestion.isActive(), so a suggestion flagged
        // active becomes an inactive FilterItem, which the chip adapter shows as closeable.
        super(!suggestion.isActive(), suggestion.getTitle(), suggestion.getColor(), suggestion.getCount());
        this.suggestion = suggestion;
    }

    public FilterSuggestion getSuggestion() {
        return suggestion;
    }

    @Override
    public String toQueryString() {
        StringBuilder sb = new StringBuilder();

        for (Parameter p : suggestion.getParameters()) {
            sb.append("&");
            sb.append(p.getName());
            sb.append("=");
            sb.append(p.getValue());
        }

        // deleteCharAt(0) drops the leading ampersand, e.g. parameters category=hiking and
        // difficulty=easy give "category=hiking&difficulty=easy". A suggestion without parameters
        // falls back to its own toString.
        return sb.length() > 0 ? sb.deleteCharAt(0).toString() : suggestion.toString();
    }

    @Override
    protected OoiDataSource applyWhenActive(@Nullable OoiDataSource dataSource) {
        // Stays null for a null source or any type other than FILTER and REPOSITORY_QUERY. That
        // makes FilterItem.matches false, so createItems drops the item.
        OoiDataSource result = null;

        // FilterSources

        if (dataSource != null && dataSource.getType() == OoiDataSource.DataSourceType.FILTER) {
            FilterQueryX filterQuery = ((com.zendelix.showcase.content.snippet.query.FilterSource) dataSource)
                    .getFilterQuery()
                    .newBuilder()
                    .apply(suggestion)
                    .build();
            result = new FilterSource(filterQuery);
        }

        // RepositorySnippetSources

        if (dataSource != null && dataSource.getType() == OoiDataSource.DataSourceType.REPOSITORY_QUERY) {
            RepositoryQuery query = ((RepositorySnippetSource) dataSource)
                    .getQuery()
                    .newBuilder()
                    .apply(suggestion)
                    .build();
            result = new RepositorySnippetSource(query);
        }

        // Paging settings are carried over from the source to the new one. setCount is fed from
        // the source's count and setStartIndex from the source's start index.
        if (dataSource != null && result != null) {
            if (dataSource.hasCount()) {
                result.setCount(dataSource.getCount());
            }

            if (dataSource.hasStartIndex()) {
                result.setStartIndex(dataSource.getStartIndex());
            }
        }

        return result;
    }

    @Override
    protected OoiDataSource applyWhenInactive(@Nullable OoiDataSource dataSource) {
        // Inactive suggestions are applied the same way as active ones
        return applyWhenActive(dataSource);
    }
}
