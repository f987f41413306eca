/*
 * Writes the five per-star counts of a RatingDetails into a Parcel as ints, from one star to five
 * stars, and reads them back in that order to rebuild the object with the builder.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.RatingDetails;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

public class RatingDetailsWrapper extends BaseParcelableWrapper<RatingDetails> {

    public static final Parcelable.Creator<RatingDetailsWrapper> CREATOR = new Parcelable.Creator<RatingDetailsWrapper>() {
        @Override
        public RatingDetailsWrapper createFromParcel(Parcel in) {
            return new RatingDetailsWrapper(in);
        }

        @Override
        public RatingDetailsWrapper[] newArray(int size) {
            return new RatingDetailsWrapper[size];
        }
    };

    public RatingDetailsWrapper(RatingDetails object) {
        super(object);
    }

    private RatingDetailsWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(RatingDetails object, Parcel out, int flags) {
        // The order of these writes is the parcel format: swapping the first two writes without
        // swapping the reads would turn counts of 4 one-star and 0 two-star ratings into 0 and 4.
        out.writeInt(object.getOneStar());
        out.writeInt(object.getTwoStar());
        out.writeInt(object.getThreeStar());
        out.writeInt(object.getFourStar());
        out.writeInt(object.getFiveStar());
    }

    @Override
    protected RatingDetails readParcel(Parcel in) {
        int oneStar = in.readInt();
        int twoStar = in.readInt();
        int threeStar = in.readInt();
        int fourStar = in.readInt();
        int fiveStar = in.readInt();

        return RatingDetails.builder()
                .oneStar(oneStar)
                .twoStar(twoStar)
                .threeStar(threeStar)
                .fourStar(fourStar)
                .fiveStar(fiveStar)
                .build();
    }
}
