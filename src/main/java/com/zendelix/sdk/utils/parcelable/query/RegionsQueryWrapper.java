/*
 * Moves a RegionsQuery through an Android Parcel as two values: its removed parameter names, then
 * its query string. readParcel reads them in that same order and rebuilds the query through a
 * fresh builder.
 */
package com.zendelix.sdk.utils.parcelable.query;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.search.RegionsQuery;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * P[ar]celable RegionsQueryWrapper
 *
 * @hide
 */
public class RegionsQueryWrapper extends BaseParcelableWrapper<RegionsQuery> {

    public static final Parcelable.Creator<RegionsQueryWrapper> CREATOR = new Parcelable.Creator<RegionsQueryWrapper>() {
        public RegionsQueryWrapper createFromParcel(Parcel source) {
            return new RegionsQueryWrapper(source);
        }

        public RegionsQueryWrapper[] newArray(int size) {
            return new RegionsQueryWrapper[size];
        }
    };

    public RegionsQueryWrapper(RegionsQuery query) {
        super(query);
    }

    private RegionsQueryWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(RegionsQuery contentObject, Parcel dest, int flags) {
        // The set is copied into a list because writeStringList needs a List. The list must be
        // written before the query string to match the read order.
        dest.writeStringList(new ArrayList<>(contentObject.getRemovedParameters()));

        String queryString = contentObject.asQueryString();
        dest.writeString(queryString);
    }

    @Override
    protected RegionsQuery readParcel(Parcel in) {
        List<String> removedKeys = new ArrayList<>();
        in.readStringList(removedKeys);

        String queryString = in.readString();

        // fillFrom receives the stored string, and the names come back as a HashSet, so their
        // order is lost and duplicates merge.
        return RegionsQuery.builder()
                .<RegionsQuery.Builder>fillFrom(queryString)
                .removedParameters(new HashSet<>(removedKeys))
                .build();
    }

}
