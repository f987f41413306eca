/*
 * Parcels a ToursRepositoryQuery as the common base data followed by two label filters.
 * writeParcel appends the required and then the forbidden labels as int arrays after
 * writeBaseData, and readParcel reads the base data into a builder before decoding the two arrays
 * in that same order into Label sets. RepositoryQueryWrapper nests this wrapper under the TOURS
 * tag.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;

import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.Set;

class ToursRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<ToursRepositoryQuery> {

    ToursRepositoryQueryWrapper(ToursRepositoryQuery query) {
        super(query);
    }

    @Override
    protected void writeParcel(ToursRepositoryQuery value, Parcel dest, int flags) {
        writeBaseData(value, dest, flags);

        // Required labels go before forbidden ones; readParcel relies on this order, so swapping
        // either pair would exchange the two filters on the receiving side.
        dest.writeIntArray(ParcelableUtils.asIntArray(value.getRequiredLabels()));
        dest.writeIntArray(ParcelableUtils.asIntArray(value.getForbiddenLabels()));
    }

    @Override
    protected ToursRepositoryQuery readParcel(Parcel src) {
        ToursRepositoryQuery.Builder builder = ToursRepositoryQuery.builder();
        fillWithBaseData(src, builder);

        // Each createIntArray consumes one array written above, and ParcelableUtils turns it back
        // into a Set of Label.
        Set<Label> requiredLabels = ParcelableUtils.setFromIntArray(src.createIntArray(), Label.class);
        Set<Label> forbiddenLabels = ParcelableUtils.setFromIntArray(src.createIntArray(), Label.class);

        return builder
            .requiredLabels(requiredLabels)
            .forbiddenLabels(forbiddenLabels)
            .build();
    }

    public static final Creator<ToursRepositoryQueryWrapper> CREATOR = new Creator<ToursRepositoryQueryWrapper>() {
        @Override
        public ToursRepositoryQueryWrapper createFromParcel(Parcel src) {
            return new ToursRepositoryQueryWrapper(src);
        }

        @Override
        public ToursRepositoryQueryWrapper[] newArray(int size) {
            return new ToursRepositoryQueryWrapper[size];
        }
    };

    private ToursRepositoryQueryWrapper(Parcel src) {
        super(src);
    }

}
