/*
 * Immutable, final count of ratings for each star level from one to five. Jackson deserializes it
 * through RatingDetails.Builder, calling the @JsonProperty setter for each star key and then
 * build, which copies the five counts into the private constructor. newBuilder starts a Builder
 * from existing counts, so one count can be changed and a new instance built.
 */
package com.zendelix.sdk.objects.ooi;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Values for the detailed rating
 */
@JsonDeserialize(builder = RatingDetails.Builder.class)
public final class RatingDetails {

    /**
     * Plain ints with no range checks here; a count whose key is absent from the JSON, or that is
     * never set on the builder, stays 0.
     */
    private final int mOneStar;
    private final int mTwoStar;
    private final int mThreeStar;
    private final int mFourStar;
    private final int mFiveStar;

    /**
     * Amount of one star ratings
     *
     * @return the oneStar
     */
    public int getOneStar() {
        return mOneStar;
    }

    /**
     * Amount of two star ratings
     *
     * @return the twoStar
     */
    public int getTwoStar() {
        return mTwoStar;
    }

    /**
     * Amount of three star ratings
     *
     * @return the threeStar
     */
    public int getThreeStar() {
        return mThreeStar;
    }

    /**
     * Amount of four star ratings
     *
     * @return the fourStar
     */
    public int getFourStar() {
        return mFourStar;
    }

    /**
     * Amount of five star ratings
     *
     * @return the fiveStar
     */
    public int getFiveStar() {
        return mFiveStar;
    }

    /**
     * Copies the five counts as is. For example, builder().fiveStar(3).twoStar(1).build() gives
     * getFiveStar 3, getTwoStar 1 and 0 for the other three.
     */
    private RatingDetails(@NonNull Builder builder) {
        mOneStar = builder.mOneStar;
        mTwoStar = builder.mTwoStar;
        mThreeStar = builder.mThreeStar;
        mFourStar = builder.mFourStar;
        mFiveStar = builder.mFiveStar;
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

        private int mOneStar;

        private int mTwoStar;

        private int mThreeStar;

        private int mFourStar;

        private int mFiveStar;

        public Builder() {
        }

        /**
         * Seeds the builder with all five counts of instance, so
         * instance.newBuilder().oneStar(2).build() keeps the other four counts and replaces only
         * the one-star count.
         */
        public Builder(@NonNull RatingDetails instance) {
            this.mOneStar = instance.mOneStar;
            this.mTwoStar = instance.mTwoStar;
            this.mThreeStar = instance.mThreeStar;
            this.mFourStar = instance.mFourStar;
            this.mFiveStar = instance.mFiveStar;
        }

        @JsonProperty("oneStar")
        @NonNull
        public Builder oneStar(int value) {
            this.mOneStar = value;
            return this;
        }

        @JsonProperty("twoStar")
        @NonNull
        public Builder twoStar(int value) {
            this.mTwoStar = value;
            return this;
        }

        @JsonProperty("threeStar")
        @NonNull
        public Builder threeStar(int value) {
            this.mThreeStar = value;
            return this;
        }

        @JsonProperty("fourStar")
        @NonNull
        public Builder fourStar(int value) {
            this.mFourStar = value;
            return this;
        }

        @JsonProperty("fiveStar")
        @NonNull
        public Builder fiveStar(int value) {
            // Each setter overwrites the stored count and returns this, so calls chain and the
            // last value set for a star wins.
            this.mFiveStar = value;
            return this;
        }

        @NonNull
        public RatingDetails build() {
            return new RatingDetails(this);
        }
    }

}
