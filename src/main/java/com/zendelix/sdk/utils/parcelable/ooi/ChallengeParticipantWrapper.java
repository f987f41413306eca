/*
 * Parcels a ChallengeParticipant, nesting its meta, goal and progress as their own wrapper
 * parcelables among plain fields, and ending with its added tracks as an IdObjectWrapper typed
 * array. readParcel walks the parcel in exactly the write order, unwraps each nested wrapper with
 * value(), and passes everything to ChallengeParticipant.builder(). The goal and progress numbers,
 * including their -1 null sentinels, are handled by ChallengeGoalWrapper and
 * ChallengeProgressWrapper.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.ChallengeParticipant;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;

class ChallengeParticipantWrapper extends BaseParcelableWrapper<ChallengeParticipant> {

    public static final Parcelable.Creator<ChallengeParticipantWrapper> CREATOR = new Parcelable.Creator<ChallengeParticipantWrapper>() {
        @Override
        public ChallengeParticipantWrapper createFromParcel(Parcel source) {
            return new ChallengeParticipantWrapper(source);
        }

        @Override
        public ChallengeParticipantWrapper[] newArray(int size) {
            return new ChallengeParticipantWrapper[size];
        }
    };

    ChallengeParticipantWrapper(ChallengeParticipant value) {
        super(value);
    }

    private ChallengeParticipantWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(ChallengeParticipant value, Parcel dest, int flags) {
        // Nested wrappers are written with writeParcelable, which records the class name before
        // the contents so readParcelable can find the matching CREATOR. Each read supplies that
        // wrapper's class loader for the lookup.
        dest.writeParcelable(new MetaWrapper(value.getMeta()), flags);
        dest.writeString(value.getChallengeId());
        dest.writeString(value.getSignupDateTime());
        dest.writeString(value.getCompletedDateTime());
        // The leaderboard position is written as a raw int with no -1 sentinel, unlike the goal
        // and progress counts.
        dest.writeInt(value.getLeaderboardPosition());
        dest.writeParcelable(new ChallengeGoalWrapper(value.getGoal()), flags);
        dest.writeParcelable(new ChallengeProgressWrapper(value.getProgress()), flags);
        // getAddedTracks() must not be null. Each item is boxed in an IdObjectWrapper so the list
        // can be written as a typed array.
        int size = value.getAddedTracks().size();
        IdObjectWrapper[] addedTracksWrapper = new IdObjectWrapper[size];
        for (int i = 0; i < size; i++) {
            addedTracksWrapper[i] = new IdObjectWrapper(value.getAddedTracks().get(i));
        }
        dest.writeTypedArray(addedTracksWrapper, flags);
    }

    @Override
    protected ChallengeParticipant readParcel(Parcel in) {
        MetaWrapper metaWrapper = in.readParcelable(MetaWrapper.class.getClassLoader());
        String challengeId = in.readString();
        String signupDateTime = in.readString();
        String completedDateTime = in.readString();
        int leaderboardPosition = in.readInt();
        ChallengeGoalWrapper goalWrapper = in.readParcelable(ChallengeGoalWrapper.class.getClassLoader());
        ChallengeProgressWrapper progressWrapper = in.readParcelable(ChallengeProgressWrapper.class.getClassLoader());
        List<IdObject> addedTracks = ParcelableUtils.asList(in.createTypedArray(IdObjectWrapper.CREATOR));

        return ChallengeParticipant.builder()
                .meta(metaWrapper.value())
                .challengeId(challengeId)
                .signupDateTime(signupDateTime)
                .completedDateTime(completedDateTime)
                .leaderboardPosition(leaderboardPosition)
                .goal(goalWrapper.value())
                .progress(progressWrapper.value())
                .addedTracks(addedTracks)
                .build();
    }
}
