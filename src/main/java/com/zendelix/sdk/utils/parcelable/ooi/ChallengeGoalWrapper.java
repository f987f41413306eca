/*
 * Parcels a ChallengeGoal by writing its five optional numeric targets and then its list of POI
 * snippets, and rebuilds the goal from them in the same order. Parcel primitives cannot hold null,
 * so a missing number travels as -1 and any negative value read back becomes null again. The POI
 * list is carried as an OoiSnippetWrapper typed array.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.ChallengeGoal;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;

class ChallengeGoalWrapper extends BaseParcelableWrapper<ChallengeGoal> {

    public static final Parcelable.Creator<ChallengeGoalWrapper> CREATOR = new Parcelable.Creator<ChallengeGoalWrapper>() {
        @Override
        public ChallengeGoalWrapper createFromParcel(Parcel source) {
            return new ChallengeGoalWrapper(source);
        }

        @Override
        public ChallengeGoalWrapper[] newArray(int size) {
            return new ChallengeGoalWrapper[size];
        }
    };

    ChallengeGoalWrapper(ChallengeGoal value) {
        super(value);
    }

    private ChallengeGoalWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(ChallengeGoal value, Parcel dest, int flags) {
        // This order is the wire format. readParcel consumes distance, time, track count,
        // elevation gain and POI count in exactly this sequence, and because doubles and ints are
        // mixed, swapping two of them would misread every later field.
        dest.writeDouble((null != value.getDistance()) ? value.getDistance() : -1.0);
        dest.writeDouble((null != value.getTime()) ? value.getTime() : -1.0);
        dest.writeInt((null != value.getTrackCount()) ? value.getTrackCount() : -1);
        dest.writeDouble((null != value.getElevationGain()) ? value.getElevationGain() : -1.0);
        dest.writeInt((null != value.getPoiCount()) ? value.getPoiCount() : -1);
        // getCollectingPois() must not be null because size() is called on it. An empty list
        // writes a zero-length array.
        int size = value.getCollectingPois().size();
        OoiSnippetWrapper[] collectingPoisWrapper = new OoiSnippetWrapper[size];
        for (int i = 0; i < size; i++) {
            collectingPoisWrapper[i] = new OoiSnippetWrapper(value.getCollectingPois().get(i));
        }
        dest.writeTypedArray(collectingPoisWrapper, flags);
    }

    @Override
    protected ChallengeGoal readParcel(Parcel in) {
        double distanceValue = in.readDouble();
        // For example, a null distance is written as -1.0, read here as -1.0, fails the >= 0.0
        // test and becomes null. A real 0.0 stays 0.0, and a NaN also comes back as null.
        Double distance = distanceValue >= 0.0 ? distanceValue : null;

        double timeValue = in.readDouble();
        Double time = timeValue >= 0.0 ? timeValue : null;

        int trackCountValue = in.readInt();
        Integer trackCount = trackCountValue >= 0 ? trackCountValue : null;

        double elevationGainValue = in.readDouble();
        Double elevationGain = elevationGainValue >= 0.0 ? elevationGainValue : null;

        int poiCountValue = in.readInt();
        Integer poiCount = poiCountValue >= 0 ? poiCountValue : null;

        List<OoiSnippet> collectingPois = ParcelableUtils.asList(in.createTypedArray(OoiSnippetWrapper.CREATOR));

        return ChallengeGoal.builder()
                .distance(distance)
                .time(time)
                .trackCount(trackCount)
                .elevationGain(elevationGain)
                .poiCount(poiCount)
                .collectingPois(collectingPois)
                .build();
    }
}
