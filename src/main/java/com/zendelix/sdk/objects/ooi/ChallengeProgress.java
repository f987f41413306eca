/*
 * An immutable snapshot of progress on a challenge: completed and remaining figures for distance,
 * time, track count and elevation gain, a percentage, a leaderboard message, point-of-interest
 * counts and ids, and a list of newly achieved entries. Jackson reads JSON into the nested Builder
 * by matching each @JsonProperty key to a setter, then calls build(), which runs the private
 * constructor. newBuilder() goes the other way and returns a Builder filled from an existing
 * instance, so a changed copy can be built. When serialized through the getters, null scalar
 * values are left out, and isValid() accepts an instance only when the percentage is present.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Jackson never calls a constructor of this class directly: it fills a Builder from the JSON keys
 * and finishes with build().
 */
@JsonDeserialize(builder = ChallengeProgress.Builder.class)
public class ChallengeProgress
        implements Validatable
{

    /**
     * Boxed types let a value that is absent from the JSON stay null instead of becoming 0. That
     * is what allows the NON_NULL getters to drop it and isValid() to notice a missing percentage.
     */
    private final Double mDistanceCompleted;
    private final Double mTimeCompleted;
    private final Integer mTrackCountCompleted;
    private final Double mElevationGainCompleted;
    private final Double mPercentageCompleted;

    private final Double mDistanceRemaining;
    private final Double mElevationGainRemaining;
    private final Integer mTrackCountRemaining;
    private final Double mTimeRemaining;

    private final String mLeaderboardMessage;

    private final Integer mPoisCompleted;
    private final Integer mPoisRemaining;
    /**
     * The two list fields are only ever assigned through CollectionUtils.safeCopy, both here and
     * in the Builder copy constructor.
     */
    private final List<String> mCompletedPoiIds;

    private final List<ChallengeNewlyAchieved> mNewlyAchieved;

    /**
     * With NON_NULL, a null value is left out of the serialized JSON instead of being written as
     * null. The same rule applies to every getter below that carries this annotation.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getDistanceCompleted()
    {
        return mDistanceCompleted;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getTimeCompleted()
    {
        return mTimeCompleted;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Integer getTrackCountCompleted()
    {
        return mTrackCountCompleted;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getElevationGainCompleted()
    {
        return mElevationGainCompleted;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getPercentageCompleted()
    {
        return mPercentageCompleted;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getDistanceRemaining()
    {
        return mDistanceRemaining;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getElevationGainRemaining()
    {
        return mElevationGainRemaining;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Integer getTrackCountRemaining()
    {
        return mTrackCountRemaining;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getTimeRemaining()
    {
        return mTimeRemaining;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getLeaderboardMessage()
    {
        return mLeaderboardMessage;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Integer getPoisCompleted()
    {
        return mPoisCompleted;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Integer getPoisRemaining()
    {
        return mPoisRemaining;
    }

    public List<String> getCompletedPoiIds()
    {
        return mCompletedPoiIds;
    }

    public List<ChallengeNewlyAchieved> getNewlyAchieved()
    {
        return mNewlyAchieved;
    }

    /**
     * Only the percentage is required. An instance with every other field null and
     * percentageCompleted 0.0 passes, while one with all distances and counts set but a null
     * percentage fails.
     */
    @Override
    public boolean isValid()
    {
        return mPercentageCompleted != null;
    }

    /**
     * The constructor is private, so build() is the only way to create an instance. Scalars are
     * immutable wrapper types and are assigned as they are, while both lists go through safeCopy.
     */
    private ChallengeProgress(Builder builder)
    {
        mDistanceCompleted = builder.mDistanceCompleted;
        mTimeCompleted = builder.mTimeCompleted;
        mTrackCountCompleted = builder.mTrackCountCompleted;
        mElevationGainCompleted = builder.mElevationGainCompleted;
        mPercentageCompleted = builder.mPercentageCompleted;
        mDistanceRemaining = builder.mDistanceRemaining;
        mElevationGainRemaining = builder.mElevationGainRemaining;
        mTrackCountRemaining = builder.mTrackCountRemaining;
        mTimeRemaining = builder.mTimeRemaining;
        mLeaderboardMessage = builder.mLeaderboardMessage;
        mPoisCompleted = builder.mPoisCompleted;
        mPoisRemaining = builder.mPoisRemaining;
        mCompletedPoiIds = CollectionUtils.safeCopy(builder.mCompletedPoiIds);
        mNewlyAchieved = CollectionUtils.safeCopy(builder.mNewlyAchieved);
    }

    /**
     * The returned Builder starts with this object's current values. Editing it and calling
     * build() gives a new ChallengeProgress, and this one is unchanged because its fields are
     * final.
     */
    public Builder newBuilder()
    {
        return new Builder(this);
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static final class Builder
    {

        private Double mDistanceCompleted;
        private Double mTimeCompleted;
        private Integer mTrackCountCompleted;
        private Double mElevationGainCompleted;
        private Double mPercentageCompleted;
        private Double mDistanceRemaining;
        private Double mElevationGainRemaining;
        private Integer mTrackCountRemaining;
        private Double mTimeRemaining;
        private String mLeaderboardMessage;
        private Integer mPoisCompleted;
        private Integer mPoisRemaining;
        private List<String> mCompletedPoiIds;
        private List<ChallengeNewlyAchieved> mNewlyAchieved;

        public Builder()
        {

        }

        /**
         * Scalar fields are taken over as they are, and both lists go through safeCopy before the
         * builder holds them.
         */
        public Builder(ChallengeProgress challengeProgress)
        {
            mDistanceCompleted = challengeProgress.mDistanceCompleted;
            mTimeCompleted = challengeProgress.mTimeCompleted;
            mTrackCountCompleted = challengeProgress.mTrackCountCompleted;
            mElevationGainCompleted = challengeProgress.mElevationGainCompleted;
            mPercentageCompleted = challengeProgress.mPercentageCompleted;
            mDistanceRemaining = challengeProgress.mDistanceRemaining;
            mElevationGainRemaining = challengeProgress.mElevationGainRemaining;
            mTrackCountRemaining = challengeProgress.mTrackCountRemaining;
            mTimeRemaining = challengeProgress.mTimeRemaining;
            mLeaderboardMessage = challengeProgress.mLeaderboardMessage;
            mPoisCompleted = challengeProgress.mPoisCompleted;
            mPoisRemaining = challengeProgress.mPoisRemaining;
            mCompletedPoiIds = CollectionUtils.safeCopy(challengeProgress.mCompletedPoiIds);
            mNewlyAchieved = CollectionUtils.safeCopy(challengeProgress.mNewlyAchieved);
        }

        @JsonProperty("distanceCompleted")
        public Builder distanceCompleted(Double distanceCompleted)
        {
            this.mDistanceCompleted = distanceCompleted;
            return this;
        }

        @JsonProperty("timeCompleted")
        public Builder timeCompleted(Double timeCompleted)
        {
            this.mTimeCompleted = timeCompleted;
            return this;
        }

        @JsonProperty("trackCountCompleted")
        public Builder trackCountCompleted(Integer trackCountCompleted)
        {
            this.mTrackCountCompleted = trackCountCompleted;
            return this;
        }

        @JsonProperty("elevationGainCompleted")
        public Builder elevationGainCompleted(Double elevationGainCompleted)
        {
            this.mElevationGainCompleted = elevationGainCompleted;
            return this;
        }

        @JsonProperty("percentageCompleted")
        public Builder percentageCompleted(Double percentageCompleted)
        {
            this.mPercentageCompleted = percentageCompleted;
            return this;
        }

        @JsonProperty("distanceRemaining")
        public Builder distanceRemaining(Double distanceRemaining)
        {
            this.mDistanceRemaining = distanceRemaining;
            return this;
        }

        @JsonProperty("timeRemaining")
        public Builder timeRemaining(Double timeRemaining)
        {
            this.mTimeRemaining = timeRemaining;
            return this;
        }

        @JsonProperty("elevationGainRemaining")
        public Builder elevationGainRemaining(Double elevationGainRemaining)
        {
            this.mElevationGainRemaining = elevationGainRemaining;
            return this;
        }

        @JsonProperty("trackCountRemaining")
        public Builder trackCountRemaining(Integer trackCountRemaining)
        {
            this.mTrackCountRemaining = trackCountRemaining;
            return this;
        }

        @JsonProperty("leaderboardMessage")
        public Builder leaderboardMessage(String leaderboardMessage)
        {
            this.mLeaderboardMessage = leaderboardMessage;
            return this;
        }

        /**
         * The JSON key poisCompleted sets the completed point-of-interest count, and poisRemaining
         * below sets the remaining count in the same way.
         */
        @JsonProperty("poisCompleted")
        public Builder poisCompleted(Integer poiCountCompleted)
        {
            this.mPoisCompleted = poiCountCompleted;
            return this;
        }

        @JsonProperty("poisRemaining")
        public Builder poisRemaining(Integer poiCountRemaining)
        {
            this.mPoisRemaining = poiCountRemaining;
            return this;
        }

        @JsonProperty("completedPoiIds")
        public Builder completedPoiIds(List<String> completedPoiIds)
        {
            this.mCompletedPoiIds = completedPoiIds;
            return this;
        }

        /**
         * This replaces whatever list the builder holds and stores the given reference directly.
         * addToNewlyAchieved appends to the held list instead.
         */
        @JsonProperty("newlyAchieved")
        public Builder newlyAchieved(List<ChallengeNewlyAchieved> newlyAchieved)
        {
            this.mNewlyAchieved = newlyAchieved;
            return this;
        }

        /**
         * A null argument does nothing. If no list is held yet, an empty ArrayList is created
         * first. Entries are then appended in order and duplicates are kept: holding [A] and
         * adding [B, A] gives [A, B, A]. The append works on the list the builder currently holds,
         * which may be the one passed to newlyAchieved.
         */
        public Builder addToNewlyAchieved(List<ChallengeNewlyAchieved> challengeNewlyAchieved)
        {
            if (challengeNewlyAchieved == null) {
                return this;
            }

            if (mNewlyAchieved == null) {
                mNewlyAchieved = new ArrayList<>();
            }

            mNewlyAchieved.addAll(challengeNewlyAchieved);

            return this;
        }

        /**
         * build() may be called more than once, and each call makes a new instance from the
         * builder's state at that moment.
         */
        public ChallengeProgress build()
        {
            return new ChallengeProgress(this);
        }

    }

}
