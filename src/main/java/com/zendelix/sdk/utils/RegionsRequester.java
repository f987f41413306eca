package com.zendelix.sdk.utils;

import androidx.annotation.NonNull;

import com.zendelix.sdk.api.search.RegionsQuery;
import com.zendelix.sdk.modules.SearchModule;
import com.zendelix.sdk.objects.search.GeoRegion;

import java.util.List;

/**
 * API helper class to perform continuous regions queries - useful e.g. for maps with a
 * mostly static area or just for debouncing repeated calls.
 */
public class RegionsRequester extends ContinuousRequester<List<GeoRegion>> {

    /**
     * Condition which gets called when a new query is about to be performed.
     */
    public interface RequestCondition {

        /**
         * Compares the new query with a previous one and returns true if a request is allowed or false if it should be cancelled.
         *
         * @param previousQuery the query of the previous request
         * @return true if a request is allowed or false if it should be cancelled
         */
        @SuppressWarnings("unused")
        boolean shouldRequest(RegionsQuery previousQuery);
    }

    private SearchModule mSearchModule;
    private RegionsQuery mPreviousQuery;

    public RegionsRequester(@NonNull SearchModule searchModule) {
        super();
        mSearchModule = searchModule;
    }

    public RegionsRequester(@NonNull SearchModule searchModule, int delayMillis) {
        super(delayMillis);
        mSearchModule = searchModule;
    }

    public boolean query(RegionsQuery regionsQuery, Listener<List<GeoRegion>> listener) {
        return query(regionsQuery, null, listener);
    }

    public boolean query(RegionsQuery regionsQuery, RequestCondition requestCondition, Listener<List<GeoRegion>> listener) {
        // The condition is asked only once a previous query exists, so the first query always
        // runs.
        if (mPreviousQuery != null && requestCondition != null && !requestCondition.shouldRequest(mPreviousQuery)) {
            return false;
        }
        // A copy is stored so that later changes to the caller's query do not affect the next
        // comparison.
        mPreviousQuery = new RegionsQuery.Builder(regionsQuery).build();
        makeRequest(mSearchModule.regions(regionsQuery), listener);
        return true;
    }
}
