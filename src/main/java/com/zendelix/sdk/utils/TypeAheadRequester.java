/*
 * Sends debounced type-ahead suggestion requests. query filters out null or too-short input and
 * hands the search module's suggest request to the inherited debounce logic.
 */
package com.zendelix.sdk.utils;

import com.zendelix.sdk.api.search.SuggestQuery;
import com.zendelix.sdk.modules.SearchModule;
import com.zendelix.sdk.objects.search.Suggestion;

import java.util.List;

/**
 * API helper class to perform continuous type-ahead requests - useful e.g. for a type-ahead
 * search field for minimizing traffic and regulating the number of redundant API calls.
 */
public class TypeAheadRequester extends ContinuousRequester<List<Suggestion>> {

    public static final int DEFAULT_MIN_QUERY_LENGTH = 3;

    private final SearchModule mSearchModule;
    /**
     * Queries with fewer characters than this are rejected; a value of zero or less lets every
     * non-null query through.
     */
    private final int mMinQueryLength;

    public TypeAheadRequester(SearchModule searchModule) {
        this(searchModule, DEFAULT_MIN_QUERY_LENGTH);
    }

    public TypeAheadRequester(SearchModule searchModule, int minQueryLength) {
        super();
        mSearchModule = searchModule;
        mMinQueryLength = minQueryLength;
    }

    public TypeAheadRequester(SearchModule searchModule, int delayMillis, int minQueryLength) {
        super(delayMillis);
        mSearchModule = searchModule;
        mMinQueryLength = minQueryLength;
    }

    public boolean query(SuggestQuery suggestQuery, Listener<List<Suggestion>> listener) {
        // With the default minimum of 3, "ab" returns false and sends nothing. A rejected query
        // does not cancel an earlier scheduled request, so that request's result can still arrive.
        if (suggestQuery == null || suggestQuery.getQuery() == null || suggestQuery.getQuery().length() < mMinQueryLength) {
            return false;
        }
        makeRequest(mSearchModule.suggest(suggestQuery), listener);
        return true;
    }
}
