package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A {@link Forecast}’ nested {@code Temperature} object.
 *
 * <h3>Usage</h3>
 * Build a {@code Temperature} instance:
 * <pre>
 * Temperature.builder()
 *   .high(3)
 *   .low(-1)
 *   .chill(-4)
 *   .build();
 * </pre>
 */
@JsonDeserialize(builder = Temperature.Builder.class)
public class Temperature {

    /**
     * Boxed fields keep a missing JSON value as null rather than turning it into 0, so callers
     * must check for null before unboxing.
     */
    private final Integer mHigh;

    private final Integer mLow;

    private final Integer mChill;

    /**
     * Returns the high temperature or {@code null}.
     */
    public Integer getHigh() {
        return mHigh;
    }

    /**
     * Returns the current low temperature or {@code null}.
     */
    public Integer getLow() {
        return mLow;
    }

    /**
     * Returns the current wind chill temperature or {@code null}.
     */
    public Integer getChill() {
        return mChill;
    }

    //
    // Builder
    //

    private Temperature(Builder builder) {
        // No validation is done here; any of the three temperatures may be null.
        mHigh = builder.mHigh;
        mLow = builder.mLow;
        mChill = builder.mChill;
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
     * The {@link Temperature} builder.
     */
    public static final class Builder {

        private Integer mHigh;
        private Integer mLow;
        private Integer mChill;

        public Builder() { }

        /**
         * Initializes a {@link Builder} object for updating the passed {@link Temperature} object.
         *
         * @param temperature the existing {@link Temperature} instance
         */
        public Builder(Temperature temperature) {
            // Integer values are immutable, so sharing the references with the source instance is
            // harmless.
            mHigh = temperature.mHigh;
            mLow = temperature.mLow;
            mChill = temperature.mChill;
        }

        /**
         * Sets the high temperature.
         */
        @JsonProperty("high")
        public Builder high(Integer value) {
            // Null is accepted and means no value is known.
            mHigh = value;
            return this;
        }

        /**
         * Sets the current low temperature.
         */
        @JsonProperty("low")
        public Builder low(Integer value) {
            // Nothing checks that low is not above high.
            mLow = value;
            return this;
        }

        /**
         * Sets the current wind chill temperature.
         */
        @JsonProperty("chill")
        public Builder chill(Integer value) {
            mChill = value;
            return this;
        }

        /**
         * Builds a new {@link Temperature} instance with the previously assigned values.
         */
        public Temperature build() {
            return new Temperature(this);
        }
    }
}
