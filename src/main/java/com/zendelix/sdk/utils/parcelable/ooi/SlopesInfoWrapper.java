/*
 * Flattens slope statistics into eleven ints in a Parcel, and reads the eleven back in the same
 * order to rebuild them through the builder. The ints run as total and open counts, then overall
 * lengths, snowmaking length, and lengths split into blue, red and black.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.SlopesInfo;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class SlopesInfoWrapper extends BaseParcelableWrapper<SlopesInfo> {

    SlopesInfoWrapper(SlopesInfo slopesInfo) {
        super(slopesInfo);
    }

    @Override
    protected void writeParcel(SlopesInfo slopesInfo, Parcel partialDest, int flags) {
        // Every value is an untagged int, so the write order here is the read order below. Adding
        // a field on only one side, for example a twelfth int after total, would shift every later
        // value by one slot.
        partialDest.writeInt(slopesInfo.getTotal());
        partialDest.writeInt(slopesInfo.getOpen());
        partialDest.writeInt(slopesInfo.getLengthTotal());
        partialDest.writeInt(slopesInfo.getLengthOpen());
        partialDest.writeInt(slopesInfo.getSnowmakingLengthTotal());
        partialDest.writeInt(slopesInfo.getBlueLengthTotal());
        partialDest.writeInt(slopesInfo.getBlueLengthOpen());
        partialDest.writeInt(slopesInfo.getRedLengthTotal());
        partialDest.writeInt(slopesInfo.getRedLengthOpen());
        partialDest.writeInt(slopesInfo.getBlackLengthTotal());
        partialDest.writeInt(slopesInfo.getBlackLengthOpen());
    }

    @Override
    protected SlopesInfo readParcel(Parcel parcel) {
        final int total = parcel.readInt();
        final int open = parcel.readInt();
        final int lengthTotal = parcel.readInt();
        final int lengthOpen= parcel.readInt();
        final int snowmakingLengthTotal = parcel.readInt();
        final int blueLengthTotal = parcel.readInt();
        final int blueLengthOpen = parcel.readInt();
        final int redLengthTotal = parcel.readInt();
        final int redLengthOpen = parcel.readInt();
        final int blackLengthTotal = parcel.readInt();
        final int blackLengthOpen = parcel.readInt();

        return SlopesInfo.builder()
            .total(total)
            .open(open)
            .lengthTotal(lengthTotal)
            .lengthOpen(lengthOpen)
            .snowmakingLengthTotal(snowmakingLengthTotal)
            .blueLengthTotal(blueLengthTotal)
            .blueLengthOpen(blueLengthOpen)
            .redLengthTotal(redLengthTotal)
            .redLengthOpen(redLengthOpen)
            .blackLengthTotal(blackLengthTotal)
            .blackLengthOpen(blackLengthOpen)
            .build();
    }

    /**
     * Returning 0 declares that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The platform and readParcelable in the ski resort wrapper use this to rebuild the wrapper
     * through the private constructor.
     */
    public static final Parcelable.Creator<SlopesInfoWrapper> CREATOR = new Parcelable.Creator<SlopesInfoWrapper>() {

        @Override
        public SlopesInfoWrapper createFromParcel(Parcel source) {
            return new SlopesInfoWrapper(source);
        }

        @Override
        public SlopesInfoWrapper[] newArray(int size) {
            return new SlopesInfoWrapper[size];
        }
    };

    private SlopesInfoWrapper(Parcel parcel) {
        super(parcel);
    }
}
