package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * <p>Basic weather data for a location.</p>
 * <p>None of the fields are mandatory for a {@link Main}.</p>
 */
@JsonDeserialize(builder = Main.Builder.class)
public class Main {

    /**
     * Thunderstorm probability is given as an Importance level rather than a percentage; it is
     * null when the key is missing.
     */
    private final Importance mProbabilityOfThunderstorm;
    /**
     * A primitive double, so a missing "hoursOfSun" key gives 0.0, which looks the same as a day
     * with no sun.
     */
    private final double mHoursOfSun;

    /**
     * @return The probability of a thunderstorm.
     */
    public Importance getProbabilityOfThunderstorm() {
        return mProbabilityOfThunderstorm;
    }

    /**
     * @return The hours of sun on this day.
     */
    public double getHoursOfSun() {
        return mHoursOfSun;
    }

    private Main(Builder builder) {
        mProbabilityOfThunderstorm = builder.mProbabilityOfThunderstorm;
        mHoursOfSun = builder.mHoursOfSun;
    }

    /**
     * @return A builder instance to create a new instance of this immutable type.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * @return A builder instance with the initial values from this instance.
     * @see #build()
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private Importance mProbabilityOfThunderstorm;
        private double mHoursOfSun;

        public Builder() {
        }

        /**
         * Copies both values so a modified Main can be derived without changing this one.
         */
        public Builder(Main instance) {
            this.mProbabilityOfThunderstorm = instance.mProbabilityOfThunderstorm;
            this.mHoursOfSun = instance.mHoursOfSun;
        }

        /**
         * @see Main#getProbabilityOfThunderstorm()
         */
        @JsonProperty("probabilityOfThunderstorm")
        public Builder probabilityOfThunderstorm(Importance probabilityOfThunderstorm) {
            this.mProbabilityOfThunderstorm = probabilityOfThunderstorm;
            return this;
        }

        /**
         * @see Main#getHoursOfSun()
         */
        @JsonProperty("hoursOfSun")
        public Builder hoursOfSun(double hoursOfSun) {
            this.mHoursOfSun = hoursOfSun;
            return this;
        }

        /**
         * @return A new instance of this class.
         */
        public Main build() {
            return new Main(this);
        }
    }
}
