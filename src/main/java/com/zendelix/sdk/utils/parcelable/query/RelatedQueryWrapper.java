/*
 * Moves a RelatedQuery through an Android Parcel as three values: its id, its removed parameter
 * names and its query string. readParcel rebuilds the query from them in the same order.
 */
package com.zendelix.sdk.utils.parcelable.query;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.contents.related.RelatedQuery;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * P[ar]celable RelatedQuery
 *
 * @hide
 */
public class RelatedQueryWrapper extends BaseParcelableWrapper<RelatedQuery> {

    public static final Parcelable.Creator<RelatedQueryWrapper> CREATOR = new Parcelable.Creator<RelatedQueryWrapper>() {
        public RelatedQueryWrapper createFromParcel(Parcel source) {
            return new RelatedQueryWrapper(source);
        }

        public RelatedQueryWrapper[] newArray(int size) {
            return new RelatedQueryWrapper[size];
        }
    };

    public RelatedQueryWrapper(RelatedQuery query) {
        super(query);
    }

    private RelatedQueryWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(RelatedQuery contentObject, Parcel dest, int flags) {
        // The id is stored separately from the query string and is set on the builder through id()
        // before fillFrom gets the string.
        dest.writeString(contentObject.getId());
        dest.writeStringList(new ArrayList<>(contentObject.getRemovedParameters()));

        String queryString = contentObject.asQueryString();
        dest.writeString(queryString);
    }

    @Override
    protected RelatedQuery readParcel(Parcel in) {
        // A Parcel is read by position, so the id must be read first, as it was written first.
        String id = in.readString();

        List<String> removedKeys = new ArrayList<>();
        in.readStringList(removedKeys);

        String queryString = in.readString();

        // The removed names are turned into a HashSet, which drops their order and merges
        // duplicates.
        return RelatedQuery.builder()
                .id(id)
                .<RelatedQuery.Builder>fillFrom(queryString)
                .removedParameters(new HashSet<>(removedKeys))
                .build();
    }

}
