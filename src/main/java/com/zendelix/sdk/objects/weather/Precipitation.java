package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A {@link Forecast}’ nested {@code Precipitation} object.
 *
 * <h3>Usage</h3>
 * Build a {@code Precipitation} instance:
 * <pre>
 * Precipitation.builder()
 *   .total(1.0)
 *   .probability(80)
 *   .rain(0.0)
 *   .snow(0.0)
 *   .snowLine(1500)
 *   .build();
 * </pre>
 */
@JsonDeserialize(builder = Precipitation.Builder.class)
public class Precipitation {

    /**
     * Primitive fields default to 0 when the JSON omits them, so an absent value cannot be told
     * apart from a real 0.
     */
    private final double mTotal;

    /**
     * The probability is an int; nothing here checks its range.
     */
    private final int mProbability;

    private final double mRain;

    private final double mSnow;

    /**
     * Like the other primitives here, the snow line reads as 0 when the JSON leaves it out.
     */
    private final int mSnowLine;

    /**
     * Returns the total precipitation.
     */
    public double getTotal() {
        return mTotal;
    }

    /**
     * Returns the probability of precipitation.
     */
    public int getProbability() {
        return mProbability;
    }

    /**
     * Returns the precipitation as rain.
     */
    public double getRain() {
        return mRain;
    }

    /**
     * Returns the precipitation as snow.
     */
    public double getSnow() {
        return mSnow;
    }

    /**
     * Returns the current snow line.
     */
    public int getSnowLine() {
        return mSnowLine;
    }

    //
    // Builder
    //

    private Precipitation(Builder builder) {
        // There is no isValid(), so any combination of values, including all zeros, builds an
        // instance.
        mTotal = builder.mTotal;
        mProbability = builder.mProbability;
        mRain = builder.mRain;
        mSnow = builder.mSnow;
        mSnowLine = builder.mSnowLine;
    }

    /**
     * Initializes and returns a new {@link Builder} object.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Initializes and returns a new {@link Builder} object for updating the object.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * The {@link Precipitation} builder.
     */
    public static final class Builder {

        private double mTotal;
        private int mProbability;
        private double mRain;
        private double mSnow;
        private int mSnowLine;

        public Builder() { }

        /**
         * Initializes a {@link Builder} object for updating the passed {@link Precipitation} object.
         *
         * @param precipitation the existing {@link Precipitation} instance
         */
        public Builder(Precipitation precipitation) {
            // Only primitives are copied, so the new builder is fully independent of the source
            // instance.
            mTotal = precipitation.mTotal;
            mProbability = precipitation.mProbability;
            mRain = precipitation.mRain;
            mSnow = precipitation.mSnow;
            mSnowLine = precipitation.mSnowLine;
        }

        /**
         * Sets the total precipitation.
         */
        @JsonProperty("total")
        public Builder total(double value) {
            mTotal = value;
            return this;
        }

        /**
         * Sets the probability of precipitation.
         */
        @JsonProperty("probability")
        public Builder probability(int value) {
            // The value is taken as given, with no range check against other fields.
            mProbability = value;
            return this;
        }

        /**
         * Sets the precipitation as rain.
         */
        @JsonProperty("rain")
        public Builder rain(double value) {
            mRain = value;
            return this;
        }

        /**
         * Sets the precipitation as snow.
         */
        @JsonProperty("snow")
        public Builder snow(double value) {
            mSnow = value;
            return this;
        }

        /**
         * Sets the current snow line.
         */
        @JsonProperty("snowLine")
        public Builder snowLine(int value) {
            mSnowLine = value;
            return this;
        }

        /**
         * Builds a new {@link Precipitation} instance with the previously assigned values.
         */
        public Precipitation build() {
            return new Precipitation(this);
        }
    }
}
