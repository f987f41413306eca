/*
 * Parcels a GeoRegion as two nested wrappers written in a fixed order: the region's shared fields,
 * then its bounding box. readParcel reads them back in that order and combines them through
 * GeoRegion.Builder.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.search.GeoRegion;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

public class GeoRegionWrapper extends BaseParcelableWrapper<GeoRegion> {

    public GeoRegionWrapper(GeoRegion value) {
        super(value);
    }

    private GeoRegionWrapper(Parcel source) {
        super(source);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void writeParcel(GeoRegion value, Parcel dest, int flags) {
        // The GeoRegion itself is handed to RelatedRegionWrapper, so only the fields that wrapper
        // handles travel in this first slot. The bounding box is carried separately after it.
        RelatedRegionWrapper regionWrapper = new RelatedRegionWrapper(value);
        BoundingBoxWrapper bboxWrapper = new BoundingBoxWrapper(value.getBbox());
        dest.writeParcelable(regionWrapper, flags);
        dest.writeParcelable(bboxWrapper, flags);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected GeoRegion readParcel(Parcel source) {
        RelatedRegionWrapper relatedRegion = source.readParcelable(RelatedRegionWrapper.class.getClassLoader());
        BoundingBoxWrapper bbox = source.readParcelable(BoundingBoxWrapper.class.getClassLoader());
        // The builder is seeded with the related-region value read first, and the box is then
        // attached. Swapping the two reads would feed the wrong wrapper types into these calls.
        return new GeoRegion.Builder(relatedRegion.value()).bbox(bbox.value()).build();
    }

    public static final Parcelable.Creator<GeoRegionWrapper> CREATOR = new Parcelable.Creator<GeoRegionWrapper>() {
        @Override
        public GeoRegionWrapper createFromParcel(Parcel source) {
            return new GeoRegionWrapper(source);
        }

        @Override
        public GeoRegionWrapper[] newArray(int size) {
            return new GeoRegionWrapper[size];
        }
    };

}
