/*
 * Writes an Elevation as four ints (ascent, descent, min and max altitude) followed by its image
 * id string. It reads them back in that exact order and passes them to Elevation's builder.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Elevation;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class ElevationWrapper extends BaseParcelableWrapper<Elevation> {

    public static final Parcelable.Creator<ElevationWrapper> CREATOR = new Parcelable.Creator<ElevationWrapper>() {
        @Override
        public ElevationWrapper createFromParcel(Parcel in) {
            return new ElevationWrapper(in);
        }

        @Override
        public ElevationWrapper[] newArray(int size) {
            return new ElevationWrapper[size];
        }
    };

    ElevationWrapper(Elevation object) {
        super(object);
    }

    private ElevationWrapper(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected void writeParcel(Elevation object, Parcel parcel, int flags) {
        // The Parcel keeps only positions, so swapping two reads would silently exchange values:
        // for example, ascent 300 and descent 120 would come back as ascent 120 and descent 300.
        parcel.writeInt(object.getAscent());
        parcel.writeInt(object.getDescent());
        parcel.writeInt(object.getMinAltitude());
        parcel.writeInt(object.getMaxAltitude());
        // The image id is written as a string last; Parcel's writeString and readString carry a
        // null string through as null.
        parcel.writeString(object.getImageId());
    }

    @Override
    protected Elevation readParcel(Parcel parcel) {
        // Each readInt mirrors one writeInt above, in the same order.
        int ascent = parcel.readInt();
        int descent = parcel.readInt();
        int minAltitude = parcel.readInt();
        int maxAltitude = parcel.readInt();
        String imageId = parcel.readString();
        return Elevation.builder()
            .ascent(ascent)
            .descent(descent)
            .minAltitude(minAltitude)
            .maxAltitude(maxAltitude)
            .imageId(imageId)
            .build();
    }
}
