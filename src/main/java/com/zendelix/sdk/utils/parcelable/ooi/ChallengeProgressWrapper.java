/*
 * Parcels a ChallengeProgress as seven optional numbers, then the completed POI id strings, then
 * the newly achieved entries, and rebuilds it with ChallengeProgress.builder() by reading the same
 * fields in the same order. Parcel primitives cannot be null, so a null number is encoded as -1,
 * and readParcel maps any negative value back to null. The newly achieved entries are boxed in
 * ChallengeNewlyAchievedWrapper so they can be sent as a typed array and restored with its
 * CREATOR.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.ChallengeNewlyAchieved;
import com.zendelix.sdk.objects.ooi.ChallengeProgress;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.ArrayList;
import java.util.List;

class ChallengeProgressWrapper extends BaseParcelableWrapper<ChallengeProgress> {

    public static final Parcelable.Creator<ChallengeProgressWrapper> CREATOR = new Parcelable.Creator<ChallengeProgressWrapper>() {
        @Override
        public ChallengeProgressWrapper createFromParcel(Parcel source) {
            return new ChallengeProgressWrapper(source);
        }

        @Override
        public ChallengeProgressWrapper[] newArray(int size) {
            return new ChallengeProgressWrapper[size];
        }
    };

    ChallengeProgressWrapper(ChallengeProgress value) {
        super(value);
    }

    private ChallengeProgressWrapper(Parcel in) {
        super(in);
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    protected void writeParcel(ChallengeProgress value, Parcel dest, int flags) {
        // The fields go out as two doubles, an int, two doubles and two ints, in that order.
        // readParcel must use the matching readDouble or readInt at each position, or every later
        // field is read from the wrong bytes.
        dest.writeDouble((null != value.getDistanceCompleted()) ? value.getDistanceCompleted() : -1.0);
        dest.writeDouble((null != value.getTimeCompleted()) ? value.getTimeCompleted() : -1.0);
        dest.writeInt((null != value.getTrackCountCompleted()) ? value.getTrackCountCompleted() : -1);
        dest.writeDouble((null != value.getElevationGainCompleted()) ? value.getElevationGainCompleted() : -1.0);
        // percentageCompleted follows the same rule: a real 0.0 percent survives the round trip,
        // while a null travels as -1.0.
        dest.writeDouble((null != value.getPercentageCompleted()) ? value.getPercentageCompleted() : -1.0);
        dest.writeInt((null != value.getPoisCompleted()) ? value.getPoisCompleted() : -1);
        dest.writeInt((null != value.getPoisRemaining()) ? value.getPoisRemaining() : -1);
        // writeStringList writes the list size followed by each string. readParcel reads them back
        // at this same position, after the seven numbers.
        dest.writeStringList(value.getCompletedPoiIds());
        // getNewlyAchieved() must not be null because size() is called on it. An empty list
        // becomes a zero-length typed array.
        int size = value.getNewlyAchieved().size();
        ChallengeNewlyAchievedWrapper[] newlyAchievedWrapper = new ChallengeNewlyAchievedWrapper[size];
        for (int i = 0; i < size; i++) {
            newlyAchievedWrapper[i] = new ChallengeNewlyAchievedWrapper(value.getNewlyAchieved().get(i));
        }
        dest.writeTypedArray(newlyAchievedWrapper, flags);
    }

    @Override
    protected ChallengeProgress readParcel(Parcel in) {
        double distanceCompletedValue = in.readDouble();
        // For example, a completed distance of 12.5 reads back as 12.5, while a written -1.0 fails
        // the >= 0.0 test and the field is rebuilt as null.
        Double distanceCompleted = distanceCompletedValue >= 0.0 ? distanceCompletedValue : null;

        double timeCompletedValue = in.readDouble();
        Double timeCompleted = timeCompletedValue >= 0.0 ? timeCompletedValue : null;

        int trackCountCompletedValue = in.readInt();
        Integer trackCountCompleted = trackCountCompletedValue >= 0 ? trackCountCompletedValue : null;

        double elevationGainCompletedValue = in.readDouble();
        Double elevationGainCompleted = elevationGainCompletedValue >= 0.0 ? elevationGainCompletedValue : null;

        double percentageCompletedValue = in.readDouble();
        Double percentageCompleted = percentageCompletedValue >= 0.0 ? percentageCompletedValue : null;

        int poisCompletedValue = in.readInt();
        Integer poisCompleted = poisCompletedValue >= 0 ? poisCompletedValue : null;

        int poisRemainingValue = in.readInt();
        Integer poisRemaining = poisRemainingValue >= 0 ? poisRemainingValue : null;

        // readStringList fills a list supplied by the caller instead of returning one, so an empty
        // ArrayList is created first to receive the ids.
        List<String> completedPoiIds = new ArrayList<>();
        in.readStringList(completedPoiIds);

        List<ChallengeNewlyAchieved> newlyAchieved = ParcelableUtils.asList(in.createTypedArray(ChallengeNewlyAchievedWrapper.CREATOR));

        return ChallengeProgress.builder()
                .distanceCompleted(distanceCompleted)
                .timeCompleted(timeCompleted)
                .trackCountCompleted(trackCountCompleted)
                .elevationGainCompleted(elevationGainCompleted)
                .percentageCompleted(percentageCompleted)
                .poisCompleted(poisCompleted)
                .poisRemaining(poisRemaining)
                .completedPoiIds(completedPoiIds)
                .newlyAchieved(newlyAchieved)
                .build();
    }
}
