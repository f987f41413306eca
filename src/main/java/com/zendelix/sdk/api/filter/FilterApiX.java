package com.zendelix.sdk.api.filter;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OABase;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.search.SearchQuery;
import com.zendelix.sdk.objects.search.SearchIdListAnswer;
import com.zendelix.sdk.objects.search.SearchType;

import java.util.HashSet;
import java.util.Set;

/**
 * Filter module whose id requests are forwarded / translated to the search api endpoint
 * unless the query targets exactly one filter type.
 *
 * @see FilterModule
 * @see FilterApi
 * @see SearchApi
 */
public class FilterApiX extends FilterApi {

    /**
     * Initialize a new filter module.
     */
    public FilterApiX(OABase oa, Configuration configuration) {
        super(oa, configuration);
    }

    @Override
    protected BaseRequest<SearchIdListAnswer> filterIdsRequest(FilterQuery filterQuery, CachingOptions cachingOptions) {
        // Queries that do not resolve to exactly one filter-type category go through the search
        // endpoint.
        if (shouldBeForwardedToSearchEndpoint(filterQuery)) {
            return getOA().search().findIds(convertQuery(filterQuery), cachingOptions);
        }

        return super.filterIdsRequest(filterQuery, cachingOptions);
    }

    /**
     * Copies only the parameters that search knows. One type is suggested as a category; zero or
     * several types are suggested as content types.
     */
    private static SearchQuery convertQuery(FilterQuery filterQuery) {
        SearchQuery searchQuery = SearchQuery.builder()
                .fillFrom(filterQuery)
                .dropUnknown()           // filter down to the known parameters
                .build();

        Set<SearchType> types = searchQuery.getTypes();
        // A null or empty type set falls into the content-type branch.
        if ((types != null) && (types.size() == 1)) {
            /*
             * A single content type is suggested as category.
             */
            searchQuery = searchQuery.newBuilder()
                    .suggestType(SearchQuery.SuggestType.CATEGORY)
                    .build();
        } else {
            /*
             * Otherwise the types are suggested as content types.
             */
            searchQuery = searchQuery.newBuilder()
                    .suggestType(SearchQuery.SuggestType.CONTENT_TYPE)
                    .build();
        }

        return searchQuery;
    }

    private static boolean shouldBeForwardedToSearchEndpoint(FilterQuery filterQuery) {
        // FilterQueryX may carry several types; a plain FilterQuery carries at most one, mapped
        // through its OOI type.
        Set<SearchType> filterTypes = new HashSet<>();
        if (filterQuery instanceof FilterQueryX) {
            Set<SearchType> types = ((FilterQueryX) filterQuery).getTypes();
            if (types != null) {
                filterTypes.addAll(types);
            }
        } else {
            FilterType type = filterQuery.getType();
            if (type != null) {
                filterTypes.add(SearchType.from(type.asOoiType()));
            }
        }

        // Do we have a content type instead of a category?
        return (filterTypes.size() != 1) ||
                (FilterType.from((filterTypes.iterator().next()).asOoiType()) == null);
    }
}
