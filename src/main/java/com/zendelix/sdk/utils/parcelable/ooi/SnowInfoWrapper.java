/*
 * Parcels snow data as a last-snowfall string, four snowfall ints for top and base, and two
 * snow-quality strings. It then reads the seven items back in the same order to rebuild the value
 * through the builder.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.SnowInfo;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class SnowInfoWrapper extends BaseParcelableWrapper<SnowInfo> {

    SnowInfoWrapper(SnowInfo snowInfo) {
        super(snowInfo);
    }

    @Override
    protected void writeParcel(SnowInfo snowInfo, Parcel partialDest, int flags) {
        // Strings and ints are mixed here. Swapping a writeString with a writeInt without the
        // matching change in readParcel would misread every later item.
        partialDest.writeString(snowInfo.getLastSnowfall());
        partialDest.writeInt(snowInfo.getSnowfallTop());
        partialDest.writeInt(snowInfo.getSnowfallTotalTop());
        partialDest.writeInt(snowInfo.getSnowfallBase());
        partialDest.writeInt(snowInfo.getSnowfallTotalBase());
        partialDest.writeString(snowInfo.getSnowQualityTop());
        partialDest.writeString(snowInfo.getSnowQualityBase());
    }

    @Override
    protected SnowInfo readParcel(Parcel parcel) {
        final String lastSnowfall = parcel.readString();
        final int snowfallTop = parcel.readInt();
        final int snowfallTotalTop = parcel.readInt();
        final int snowfallBase = parcel.readInt();
        final int snowfallTotalBase = parcel.readInt();
        final String snowQualityTop = parcel.readString();
        final String snowQualityBase = parcel.readString();

        return SnowInfo.builder()
            .lastSnowfall(lastSnowfall)
            .snowfallTop(snowfallTop)
            .snowfallTotalTop(snowfallTotalTop)
            .snowfallBase(snowfallBase)
            .snowfallTotalBase(snowfallTotalBase)
            .snowQualityTop(snowQualityTop)
            .snowQualityBase(snowQualityBase)
            .build();
    }

    /**
     * Returning 0 declares that the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Recreates the wrapper through the private constructor when readParcelable in the ski resort
     * wrapper finds this class in the parcel.
     */
    public static final Parcelable.Creator<SnowInfoWrapper> CREATOR = new Parcelable.Creator<SnowInfoWrapper>() {

        @Override
        public SnowInfoWrapper createFromParcel(Parcel source) {
            return new SnowInfoWrapper(source);
        }

        @Override
        public SnowInfoWrapper[] newArray(int size) {
            return new SnowInfoWrapper[size];
        }
    };

    private SnowInfoWrapper(Parcel parcel) {
        super(parcel);
    }
}
