package com.zendelix.sdk.objects.ooi;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Model for the rating info. All ratings are from a scale of 0 (no rating) to 3 (good) or 5 (difficult).
 */
@JsonDeserialize(builder = RatingInfo.Builder.class)
public class RatingInfo {

    /**
     * All ratings are primitive ints, so a missing key reads as 0. On this scale that means "no
     * rating", the same as an explicit 0.
     */
    private final int mStamina;

    private final int mDifficulty;

    private final int mLandscape;

    private final int mExperience;

    private final int mTechnique;

    private final int mRiskPotential;

    /**
     * Stamina rating as an integer value (from 0 to 3).
     *
     * @return the stamina
     */
    public int getStamina() {
        return mStamina;
    }

    /**
     * Difficulty rating as an integer value (from 0 to 5).
     *
     * @return the difficulty
     */
    public int getDifficulty() {
        return mDifficulty;
    }

    /**
     * Landscape rating as an integer value (from 0 to 3).
     *
     * @return the landscape
     */
    public int getLandscape() {
        return mLandscape;
    }

    /**
     * Experience rating as an integer value (from 0 to 3).
     *
     * @return the experience
     */
    public int getExperience() {
        return mExperience;
    }

    /**
     * Technique rating as an integer value (from 0 to 3).
     *
     * @return the technique
     */
    public int getTechnique() {
        return mTechnique;
    }

    /**
     * Risk potential rating as an integer value (from 0 to 3).
     *
     * @return the riskPotential
     */
    public int getRiskPotential() {
        return mRiskPotential;
    }

    /**
     * Return difficulty rating as a label.
     *
     * @return the difficulty label
     */
    @JsonIgnore
    public DifficultyLabel getDifficultyLabel() {
        // Values of 3 and above map to DIFFICULT, so difficulty 4 or 5 also gives DIFFICULT. Zero
        // and negative values give UNKNOWN. @JsonIgnore keeps this derived label out of the JSON
        // output, since it is computed from difficulty.
        if (mDifficulty >= 3) {
            return DifficultyLabel.DIFFICULT;
        } else if (mDifficulty == 2) {
            return DifficultyLabel.MODERATE;
        } else if (mDifficulty == 1) {
            return DifficultyLabel.EASY;
        } else {
            return DifficultyLabel.UNKNOWN;
        }
    }

    /**
     * No range check is made, so values outside the documented 0–3 or 0–5 scale are kept as they
     * are.
     */
    private RatingInfo(@NonNull Builder builder) {

        mStamina = builder.mStamina;
        mDifficulty = builder.mDifficulty;
        mLandscape = builder.mLandscape;
        mExperience = builder.mExperience;
        mTechnique = builder.mTechnique;
        mRiskPotential = builder.mRiskPotential;
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    @NonNull
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private int mStamina;

        private int mDifficulty;

        private int mLandscape;

        private int mExperience;

        private int mTechnique;

        private int mRiskPotential;

        public Builder() {
        }

        public Builder(@NonNull RatingInfo original) {

            // The copy takes all six ratings, so newBuilder() preserves every rating not
            // explicitly changed.
            mStamina = original.mStamina;
            mDifficulty = original.mDifficulty;
            mLandscape = original.mLandscape;
            mExperience = original.mExperience;
            mTechnique = original.mTechnique;
            mRiskPotential = original.mRiskPotential;
        }

        @JsonProperty("stamina")
        @NonNull
        public Builder stamina(int value) {
            this.mStamina = value;
            return this;
        }

        @JsonProperty("difficulty")
        @NonNull
        public Builder difficulty(int value) {
            this.mDifficulty = value;
            return this;
        }

        @JsonProperty("landscape")
        @NonNull
        public Builder landscape(int value) {
            this.mLandscape = value;
            return this;
        }

        @JsonProperty("experience")
        @NonNull
        public Builder experience(int value) {
            this.mExperience = value;
            return this;
        }

        @JsonProperty("technique")
        @NonNull
        public Builder technique(int value) {
            this.mTechnique = value;
            return this;
        }

        @JsonProperty("riskPotential")
        @NonNull
        public Builder riskPotential(int value) {
            this.mRiskPotential = value;
            return this;
        }

        /**
         * build() accepts any combination, including every rating set to 0.
         */
        @NonNull
        public RatingInfo build() {
            return new RatingInfo(this);
        }
    }
}
