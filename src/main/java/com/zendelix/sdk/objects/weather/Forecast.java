package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Texts;

/**
 * <p>A weather forecast for a specific day/period.</p>
 * <p>All fields are optional for a {@link Forecast}.</p>
 */
@JsonDeserialize(builder = Forecast.Builder.class)
public class Forecast {

    private final Main mMain;
    /**
     * Texts comes from the ooi package and is shared with other object types.
     */
    private final Texts mTexts;
    private final Precipitation mPrecipitation;
    private final Clouds mClouds;
    private final Wind mWind;
    private final Temperature mTemperature;
    private final Astronomy mAstronomy;
    private final Icon mIcon;
    /**
     * A primitive, so an absent "isNight" key reads as false.
     */
    private final boolean mIsNight;

    /**
     * @return The basic weather data.
     */
    public Main getMain() {
        return mMain;
    }

    /**
     * @return Texts of the forecast.
     */
    public Texts getTexts() {
        return mTexts;
    }

    /**
     * @return Precipitation details.
     */
    public Precipitation getPrecipitation() {
        return mPrecipitation;
    }

    /**
     * @return Cloud details.
     */
    public Clouds getClouds() {
        return mClouds;
    }

    /**
     * @return Details of the wind.
     */
    public Wind getWind() {
        return mWind;
    }

    /**
     * @return Details of the temperature.
     */
    public Temperature getTemperature() {
        return mTemperature;
    }

    /**
     * @return The astronomic description of the weather report.
     */
    public Astronomy getAstronomy() {
        return mAstronomy;
    }

    /**
     * @return Weather icon for this forecast.
     */
    public Icon getIcon() {
        return mIcon;
    }

    /**
     * @return Whether or not it is night.
     */
    @JsonProperty("isNight")
    public boolean isNight() {
        return mIsNight;
    }

    /**
     * Every nested object is taken by reference and may be null; nested types with builders are
     * themselves immutable.
     */
    private Forecast(Builder builder) {
        mMain = builder.mMain;
        mTexts = builder.mTexts;
        mPrecipitation = builder.mPrecipitation;
        mClouds = builder.mClouds;
        mWind = builder.mWind;
        mTemperature = builder.mTemperature;
        mAstronomy = builder.mAstronomy;
        mIcon = builder.mIcon;
        mIsNight = builder.mIsNight;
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

    /**
     * Every setter returns this so calls can be chained; a setter called twice keeps the last
     * value.
     */
    public static final class Builder {

        private Main mMain;
        private Texts mTexts;
        private Precipitation mPrecipitation;
        private Clouds mClouds;
        private Wind mWind;
        private Temperature mTemperature;
        private Astronomy mAstronomy;
        private Icon mIcon;
        private boolean mIsNight;

        public Builder() {}

        /**
         * Nested objects are shared by reference, not deep-copied.
         */
        public Builder(Forecast instance) {
            this.mMain = instance.mMain;
            this.mTexts = instance.mTexts;
            this.mPrecipitation = instance.mPrecipitation;
            this.mClouds = instance.mClouds;
            this.mWind = instance.mWind;
            this.mTemperature = instance.mTemperature;
            this.mAstronomy = instance.mAstronomy;
            this.mIcon = instance.mIcon;
            this.mIsNight = instance.mIsNight;
        }

        /**
         * @see Forecast#getMain()
         */
        @JsonProperty("main")
        public Builder main(Main main) {
            this.mMain = main;
            return this;
        }

        /**
         * @see Forecast#getTexts()
         */
        @JsonProperty("texts")
        public Builder texts(Texts texts) {
            this.mTexts = texts;
            return this;
        }

        /**
         * @see Forecast#getPrecipitation()
         */
        @JsonProperty("precipitation")
        public Builder precipitation(Precipitation precipitation) {
            this.mPrecipitation = precipitation;
            return this;
        }

        /**
         * @see Forecast#getClouds()
         */
        @JsonProperty("clouds")
        public Builder clouds(Clouds clouds) {
            this.mClouds = clouds;
            return this;
        }

        /**
         * @see Forecast#getWind()
         */
        @JsonProperty("wind")
        public Builder wind(Wind wind) {
            this.mWind = wind;
            return this;
        }

        /**
         * @see Forecast#getTemperature()
         */
        @JsonProperty("temperature")
        public Builder temperature(Temperature temperature) {
            this.mTemperature = temperature;
            return this;
        }

        /**
         * @see Forecast#getAstronomy()
         */
        @JsonProperty("astronomy")
        public Builder astronomy(Astronomy astronomy) {
            this.mAstronomy = astronomy;
            return this;
        }

        /**
         * @see Forecast#getIcon()
         */
        @JsonProperty("icon")
        public Builder icon(Icon icon) {
            this.mIcon = icon;
            return this;
        }

        /**
         * @see Forecast#isNight()
         */
        @JsonProperty("isNight")
        public Builder isNight(boolean isNight) {
            this.mIsNight = isNight;
            return this;
        }

        /**
         * @return A new instance of this class.
         */
        public Forecast build() {
            return new Forecast(this);
        }
    }
}
