/*
 * Moves a ChallengeNewlyAchieved through a Parcel as three strings (id, type and visited location)
 * and rebuilds it with the builder from the same three reads in the same order. It is
 * package-private and is created by ChallengeProgressWrapper for its newly achieved list.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.ChallengeNewlyAchieved;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class ChallengeNewlyAchievedWrapper extends BaseParcelableWrapper<ChallengeNewlyAchieved> {

    public static final Parcelable.Creator<ChallengeNewlyAchievedWrapper> CREATOR = new Parcelable.Creator<ChallengeNewlyAchievedWrapper>() {
        @Override
        public ChallengeNewlyAchievedWrapper createFromParcel(Parcel source) {
            return new ChallengeNewlyAchievedWrapper(source);
        }

        @Override
        public ChallengeNewlyAchievedWrapper[] newArray(int size) {
            return new ChallengeNewlyAchievedWrapper[size];
        }
    };

    protected ChallengeNewlyAchievedWrapper(ChallengeNewlyAchieved value) {
        super(value);
    }

    protected ChallengeNewlyAchievedWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(ChallengeNewlyAchieved value, Parcel dest, int flags) {
        // writeString accepts null and readString returns it as null, so absent fields survive the
        // round trip without any sentinel values.
        dest.writeString(value.getId());
        dest.writeString(value.getType());
        dest.writeString(value.getVisitedLocation());
    }

    @Override
    protected ChallengeNewlyAchieved readParcel(Parcel in) {
        String id = in.readString();
        String type = in.readString();
        String visitedLocation = in.readString();

        return ChallengeNewlyAchieved.builder()
                .id(id)
                .type(type)
                .visitedLocation(visitedLocation)
                .build();
    }
}
