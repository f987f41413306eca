package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Speed information of an object.
 *
 */
@JsonDeserialize(builder = Speed.Builder.class)
public class Speed {

    /**
     * Boxed Doubles so that a missing value can stay null instead of becoming 0.
     */
    private final Double mAverage;
    private final Double mMax;
    private final Double mFlat;
    private final Double mUpHill;
    private final Double mDownHill;

    /**
     * Use to get an average speed for the whole object.
     *
     * @return the average speed, or null if unset, NaN or infinite
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public Double getAverage() {
        if (mAverage == null || mAverage.isNaN() || mAverage.isInfinite()) {
            return null;
        }
        return mAverage;
    }

    /**
     * Use to get the maximum speed.
     *
     * @return the maximum speed, or null if unset, NaN or infinite
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public Double getMax() {
        if (mMax == null || mMax.isNaN() || mMax.isInfinite()) {
            return null;
        }
        return mMax;
    }

    /**
     * Use to get the speed on flat segments.
     *
     * @return the speed on flat segments
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public Double getFlat() {
        if (mFlat == null || mFlat.isNaN() || mFlat.isInfinite()) {
            return null;
        }
        return mFlat;
    }

    /**
     * Use to get the speed on uphill segments.
     *
     * @return the speed on uphill segments
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public Double getUpHill() {
        if (mUpHill == null || mUpHill.isNaN() || mUpHill.isInfinite()) {
            return null;
        }
        return mUpHill;
    }

    /**
     * Use to get the speed on downhill segments.
     *
     * @return the speed on downhill segments
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public Double getDownHill() {
        if (mDownHill == null || mDownHill.isNaN() || mDownHill.isInfinite()) {
            return null;
        }
        return mDownHill;
    }

    /**
     * Stores the values unfiltered; the NaN and infinity checks happen only in the getters.
     */
    private Speed(Builder builder) {
        mAverage = builder.mAverage;
        mMax = builder.mMax;
        mFlat = builder.mFlat;
        mUpHill = builder.mUpHill;
        mDownHill = builder.mDownHill;
    }

    /**
     * Returns an instance of {@link Builder}.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns a new instance of {@link Builder} with all values that have been set
     * on this {@link Speed} instance.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * The {@link Builder} class of {@link Speed}
     *
     */
    public static final class Builder {

        private Double mAverage;
        private Double mMax;
        private Double mFlat;
        private Double mUpHill;
        private Double mDownHill;

        public Builder() {}

        /**
         * Copies the raw fields, so a NaN value carries over into the new builder unchanged.
         */
        public Builder(Speed object) {
            this.mAverage = object.mAverage;
            this.mMax = object.mMax;
            this.mFlat = object.mFlat;
            this.mUpHill = object.mUpHill;
            this.mDownHill = object.mDownHill;
        }

        /**
         * Sets the average speed.
         *
         * @param average the average speed.
         * @return The {@link Builder} instance.
         */
        @JsonProperty(value = "average")
        public Builder average(Double average) {
            this.mAverage = average;
            return this;
        }

        /**
         * Sets the maximum speed.
         *
         * @param max the maximum speed.
         * @return The {@link Builder} instance.
         */
        @JsonProperty(value = "max")
        public Builder max(Double max) {
            this.mMax = max;
            return this;
        }

        /**
         * Sets the speed on flat segments.
         *
         * @param flat the speed on flat segments.
         * @return The {@link Builder} instance.
         */
        @JsonProperty(value = "flat")
        public Builder flat(Double flat) {
            this.mFlat = flat;
            return this;
        }

        /**
         * Sets the speed on uphill segments.
         *
         * @param upHill the speed on uphill segments.
         * @return The {@link Builder} instance.
         */
        @JsonProperty(value = "upHill")
        public Builder upHill(Double upHill) {
            this.mUpHill = upHill;
            return this;
        }

        /**
         * Sets the speed on downhill segments.
         *
         * @param downHill the speed on downhill segments.
         * @return The {@link Builder} instance.
         */
        @JsonProperty(value = "downHill")
        public Builder downHill(Double downHill) {
            this.mDownHill = downHill;
            return this;
        }

        public Speed build() {
            return new Speed(this);
        }
    }
}
