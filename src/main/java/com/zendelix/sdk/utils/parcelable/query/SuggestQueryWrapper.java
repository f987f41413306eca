/*
 * Lets a SuggestQuery travel through an Android Parcel by writing two values: the
 * removed-parameter names as a string list and the query string. On read it rebuilds the query
 * from those two values. The base wrapper holds the wrapped object and calls writeParcel and
 * readParcel, and the CREATOR sends unparcelling through the private Parcel constructor.
 */
package com.zendelix.sdk.utils.parcelable.query;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.search.SuggestQuery;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Parcel wrapper for {@link SuggestQuery}
 */
public class SuggestQueryWrapper extends BaseParcelableWrapper<SuggestQuery> {

    public SuggestQueryWrapper(SuggestQuery object) {
        super(object);
    }

    private SuggestQueryWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(SuggestQuery query, Parcel dest, int flags) {
        // Only the removed parameter set and the query string are written
        dest.writeStringList(new ArrayList<>(query.getRemovedParameters()));
        dest.writeString(query.asQueryString());
    }

    @Override
    protected SuggestQuery readParcel(Parcel in) {
        // Reads must follow the write order exactly, with the string list first and then the query
        // string. The list is turned back into a set, so duplicates collapse and the list order is
        // not kept.
        List<String> removedParametersList = new ArrayList<>();
        in.readStringList(removedParametersList);
        Set<String> removedParametersSet = new HashSet<>(removedParametersList);
        String queryString = in.readString();

        return SuggestQuery.builder()
                .fillFrom(queryString)
                .removedParameters(removedParametersSet)
                .build();
    }

    public static final Parcelable.Creator<SuggestQueryWrapper> CREATOR = new Parcelable.Creator<SuggestQueryWrapper>() {
        public SuggestQueryWrapper createFromParcel(Parcel in) {
            return new SuggestQueryWrapper(in);
        }

        public SuggestQueryWrapper[] newArray(int size) {
            return new SuggestQueryWrapper[size];
        }
    };
}
