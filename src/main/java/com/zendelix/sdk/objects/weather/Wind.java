package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Exposition;

/**
 * A {@link Forecast}’ nested {@code Wind} object.
 *
 * <h3>Usage</h3>
 * Build a {@code Wind} instance:
 * <pre>
 * Wind.builder()
 *   .direction(direction)
 *   .speed(1)
 *   .strength(strength)
 *   .build();
 * </pre>
 */
@JsonDeserialize(builder = Wind.Builder.class)
public class Wind {

    /**
     * Direction and strength are references and stay null when the JSON leaves them out; there is
     * no isValid() to catch that.
     */
    private final Exposition mDirection;

    /**
     * A primitive int, so a speed missing from the JSON reads as 0, which cannot be told apart
     * from calm.
     */
    private final int mSpeed;

    private final Importance mStrength;

    /**
     * Returns the wind direction.
     */
    public Exposition getDirection() {
        return mDirection;
    }

    /**
     * Returns the wind speed.
     */
    public int getSpeed() {
        return mSpeed;
    }

    /**
     * Returns the {@link Importance} of the strength of the wind.
     */
    public Importance getStrength() {
        return mStrength;
    }

    //
    // Builder
    //

    private Wind(Builder builder) {
        // Every combination of values is accepted, including null direction and strength.
        mDirection = builder.mDirection;
        mSpeed = builder.mSpeed;
        mStrength = builder.mStrength;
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
     * The {@link Wind} builder.
     */
    public static final class Builder {

        /**
         * The field order differs from the outer class, but each field is copied by name, so the
         * order has no effect.
         */
        private Importance mStrength;
        private Exposition mDirection;
        private int mSpeed;

        public Builder() { }

        /**
         * Initializes a {@link Builder} object for updating the passed {@link Wind} object.
         *
         * @param wind the existing {@link Wind} instance
         */
        public Builder(Wind wind) {
            // Copies the references, so the new builder shares the same Exposition and Importance
            // values with the source.
            mDirection = wind.mDirection;
            mSpeed = wind.mSpeed;
            mStrength = wind.mStrength;
        }

        /**
         * Sets the wind direction.
         */
        @JsonProperty("direction")
        public Builder direction(Exposition value) {
            mDirection = value;
            return this;
        }

        /**
         * Sets the wind speed.
         */
        @JsonProperty("speed")
        public Builder speed(int value) {
            // The value is taken as given; negative speeds are not rejected.
            mSpeed = value;
            return this;
        }

        /**
         * Sets the {@link Importance} of the strength of the wind.
         */
        @JsonProperty("strength")
        public Builder strength(Importance value) {
            // Null is accepted and leaves the strength unknown.
            mStrength = value;
            return this;
        }

        /**
         * Builds a new {@link Wind} instance with the previously assigned values.
         */
        public Wind build() {
            return new Wind(this);
        }
    }
}
