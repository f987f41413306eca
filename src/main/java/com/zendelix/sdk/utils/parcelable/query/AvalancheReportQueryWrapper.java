/*
 * Moves an AvalancheReportQuery through an Android Parcel as two values: the names of its removed
 * parameters, then its query string. A Parcel is read by position, so readParcel must read them in
 * the order writeParcel wrote them. It then builds a new query from both.
 */
package com.zendelix.sdk.utils.parcelable.query;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * P[ar]celable QueryWrapper
 *
 * @hide
 */
public class AvalancheReportQueryWrapper extends BaseParcelableWrapper<AvalancheReportQuery> {

    public static final Parcelable.Creator<AvalancheReportQueryWrapper> CREATOR = new Parcelable.Creator<AvalancheReportQueryWrapper>() {
        public AvalancheReportQueryWrapper createFromParcel(Parcel source) {
            return new AvalancheReportQueryWrapper(source);
        }

        public AvalancheReportQueryWrapper[] newArray(int size) {
            return new AvalancheReportQueryWrapper[size];
        }
    };

    public AvalancheReportQueryWrapper(AvalancheReportQuery query) {
        super(query);
    }

    private AvalancheReportQueryWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(AvalancheReportQuery contentObject, Parcel dest, int flags) {
        // getRemovedParameters is copied into an ArrayList because writeStringList takes a List.
        // On read the names go back into a HashSet, so their order is not kept.
        dest.writeStringList(new ArrayList<>(contentObject.getRemovedParameters()));

        String queryString = contentObject.asQueryString();
        dest.writeString(queryString);
    }

    @Override
    protected AvalancheReportQuery readParcel(Parcel in) {
        List<String> removedKeys = new ArrayList<>();
        in.readStringList(removedKeys);

        String queryString = in.readString();

        // The builder gets the query string through fillFrom and the removed names as a set, so an
        // empty stored list comes back as an empty set.
        return AvalancheReportQuery.builder()
                .<AvalancheReportQuery.Builder>fillFrom(queryString)
                .removedParameters(new HashSet<>(removedKeys))
                .build();
    }

}
