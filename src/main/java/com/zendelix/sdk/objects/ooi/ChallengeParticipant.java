/*
 * Immutable participant record that extends IdObject with a challenge id, signup and completion
 * date-time strings, a leaderboard position, a ChallengeGoal, a ChallengeProgress, Meta, and two
 * lists of IdObject tracks. Jackson builds it through the nested Builder, which extends
 * IdObject.BaseBuilder, so the inherited IdObject part is filled by the base builder. The private
 * constructor passes the builder up through super(builder) before copying its own fields. isValid
 * adds a goal and challenge-id check on top of IdObject's own check.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

@SuppressWarnings("WeakerAccess")
@JsonDeserialize(builder = ChallengeParticipant.Builder.class)
public class ChallengeParticipant extends IdObject implements Validatable {

    private final Meta mMeta;

    private final String mChallengeId;

    private final String mSignupDateTime;

    private final String mCompletedDateTime;

    /**
     * Primitive int, so a participant read from JSON without "leaderboardPosition" reports 0
     * rather than an absent value.
     */
    private final int mLeaderboardPosition;

    private final ChallengeGoal mGoal;

    private final ChallengeProgress mProgress;

    private final List<IdObject> mAddedTracks;

    private final List<IdObject> mInvalidTracks;

    public Meta getMeta() {
        return mMeta;
    }

    public String getChallengeId() {
        return mChallengeId;
    }

    public String getSignupDateTime() {
        return mSignupDateTime;
    }

    public String getCompletedDateTime() {
        return mCompletedDateTime;
    }

    public int getLeaderboardPosition() {
        return mLeaderboardPosition;
    }

    public ChallengeGoal getGoal() {
        return mGoal;
    }

    public ChallengeProgress getProgress() {
        return mProgress;
    }

    public List<IdObject> getAddedTracks() {
        return mAddedTracks;
    }

    public List<IdObject> getInvalidTracks() {
        return mInvalidTracks;
    }

    /**
     * Goal and challenge id must be present on top of whatever IdObject requires. Progress, meta,
     * dates and track lists are not checked, so a participant with no progress is still valid.
     */
    @Override
    public boolean isValid() {
        return super.isValid() && mGoal != null && mChallengeId != null;
    }

    private ChallengeParticipant(Builder builder) {
        // Must come first, as Java requires, so the IdObject part is set from the same builder
        // before the fields of this class.
        super(builder);

        mMeta = builder.mMeta;
        mChallengeId = builder.mChallengeId;
        mSignupDateTime = builder.mSignupDateTime;
        mCompletedDateTime = builder.mCompletedDateTime;
        mLeaderboardPosition = builder.mLeaderboardPosition;
        mGoal = builder.mGoal;
        mProgress = builder.mProgress;
        // Both track lists go through CollectionUtils.safeCopy here, which also covers the lists
        // that the setters stored as given.
        mAddedTracks = CollectionUtils.safeCopy(builder.mAddedTracks);
        mInvalidTracks = CollectionUtils.safeCopy(builder.mInvalidTracks);
    }

    /**
     * Overrides the inherited newBuilder to return this class's Builder, so a call made through an
     * IdObject reference still gets a builder that keeps the participant fields.
     */
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    public static final class Builder extends IdObject.BaseBuilder<Builder, ChallengeParticipant> {

        private Meta mMeta;
        private String mChallengeId;
        private String mSignupDateTime;
        private String mCompletedDateTime;
        private int mLeaderboardPosition;
        private ChallengeGoal mGoal;
        private ChallengeProgress mProgress;
        private List<IdObject> mAddedTracks;
        private List<IdObject> mInvalidTracks;

        public Builder() {
        }

        public Builder(ChallengeParticipant other) {
            // super(other) copies the IdObject fields first; the rest are copied here, with the
            // track lists run through safeCopy.
            super(other);
            mMeta = other.mMeta;
            mChallengeId = other.mChallengeId;
            mSignupDateTime = other.mSignupDateTime;
            mCompletedDateTime = other.mCompletedDateTime;
            mLeaderboardPosition = other.mLeaderboardPosition;
            mGoal = other.mGoal;
            mProgress = other.mProgress;
            mAddedTracks = CollectionUtils.safeCopy(other.mAddedTracks);
            mInvalidTracks = CollectionUtils.safeCopy(other.mInvalidTracks);
        }

        @JsonProperty("meta")
        public Builder meta(Meta meta) {
            mMeta = meta;
            return this;
        }

        @JsonProperty("challengeId")
        public Builder challengeId(String challengeId) {
            mChallengeId = challengeId;
            return this;
        }

        @JsonProperty("signupDateTime")
        public Builder signupDateTime(String signupDateTime) {
            mSignupDateTime = signupDateTime;
            return this;
        }

        @JsonProperty("completedDateTime")
        public Builder completedDateTime(String completedDateTime) {
            mCompletedDateTime = completedDateTime;
            return this;
        }

        @JsonProperty("leaderboardPosition")
        public Builder leaderboardPosition(int leaderboardPosition) {
            mLeaderboardPosition = leaderboardPosition;
            return this;
        }

        @JsonProperty("goal")
        public Builder goal(ChallengeGoal goal) {
            mGoal = goal;
            return this;
        }

        @JsonProperty("progress")
        public Builder progress(ChallengeProgress progress) {
            mProgress = progress;
            return this;
        }

        @JsonProperty("addedTracks")
        public Builder addedTracks(List<IdObject> addedTracks) {
            // Stores the list as given; safeCopy is applied only when build() runs the
            // constructor, and the same holds for invalidTracks.
            mAddedTracks = addedTracks;
            return this;
        }

        @JsonProperty("invalidTracks")
        public Builder invalidTracks(List<IdObject> invalidTracks) {
            mInvalidTracks = invalidTracks;
            return this;
        }

        @Override
        public ChallengeParticipant build() {
            return new ChallengeParticipant(this);
        }

        // Returns this instance typed as Builder, the first type argument passed to
        // IdObject.BaseBuilder.
        @Override
        protected Builder self() {
            return this;
        }

    }

}
