package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * <p>An astronomic description of a weather
 * report.</p>
 * <p>All fields are optional for a {@link Astronomy}.</p>
 */
@JsonDeserialize(builder = Astronomy.Builder.class)
public class Astronomy {

    /**
     * Sunrise and sunset are kept as the raw strings from the JSON; no parsing or format check
     * happens here, and either may be null.
     */
    private final String mSunrise;
    private final String mSunset;

    /**
     * @return The sunrise as string.
     */
    public String getSunrise() {
        return mSunrise;
    }

    /**
     * @return The sunset as string.
     */
    public String getSunset() {
        return mSunset;
    }

    /**
     * Fields are copied once from the builder, so later changes to that builder do not affect this
     * instance.
     */
    private Astronomy(Builder builder) {
        mSunrise = builder.mSunrise;
        mSunset = builder.mSunset;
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

        private String mSunrise;
        private String mSunset;

        public Builder() {}

        /**
         * Starts from the values of an existing instance, so only the changed fields need to be
         * set before build().
         */
        public Builder(Astronomy instance) {
            this.mSunrise = instance.mSunrise;
            this.mSunset = instance.mSunset;
        }

        /**
         * @see Astronomy#getSunrise()
         */
        @JsonProperty("sunrise")
        public Builder sunrise(String sunrise) {
            this.mSunrise = sunrise;
            return this;
        }

        /**
         * @see Astronomy#getSunset()
         */
        @JsonProperty("sunset")
        public Builder sunset(String sunset) {
            this.mSunset = sunset;
            return this;
        }

        /**
         * @return A new instance of this class.
         */
        public Astronomy build() {
            return new Astronomy(this);
        }
    }
}
