/*
 * Moves a SearchQuery through an Android Parcel as its removed parameter names followed by its
 * query string. readParcel reads both in that order and builds a new SearchQuery from them.
 */
package com.zendelix.sdk.utils.parcelable.query;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.search.SearchQuery;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * P[ar]celable SearchQueryWrapper
 *
 * @hide
 */
public class SearchQueryWrapper extends BaseParcelableWrapper<SearchQuery> {

    public static final Parcelable.Creator<SearchQueryWrapper> CREATOR = new Parcelable.Creator<SearchQueryWrapper>() {
        public SearchQueryWrapper createFromParcel(Parcel source) {
            return new SearchQueryWrapper(source);
        }

        public SearchQueryWrapper[] newArray(int size) {
            return new SearchQueryWrapper[size];
        }
    };

    public SearchQueryWrapper(SearchQuery query) {
        super(query);
    }

    private SearchQueryWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(SearchQuery contentObject, Parcel dest, int flags) {
        // writeStringList needs a List, so the removed set is copied into an ArrayList first.
        dest.writeStringList(new ArrayList<>(contentObject.getRemovedParameters()));

        String queryString = contentObject.asQueryString();
        dest.writeString(queryString);
    }

    @Override
    protected SearchQuery readParcel(Parcel in) {
        List<String> removedKeys = new ArrayList<>();
        in.readStringList(removedKeys);

        String queryString = in.readString();

        // The stored string goes to fillFrom and the names come back as a HashSet, so the rebuilt
        // query has the same removed names but not their order.
        return SearchQuery.builder()
                .<SearchQuery.Builder>fillFrom(queryString)
                .removedParameters(new HashSet<>(removedKeys))
                .build();
    }

}
