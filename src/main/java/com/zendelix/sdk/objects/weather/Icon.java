/*
 * Describes the icon of a weather forecast as an immutable value holding a code plus background
 * colour and pattern strings. Jackson fills it from JSON by calling the nested builder's annotated
 * setters and then build. A caller can also build one by hand through builder(). To change an
 * existing icon, call newBuilder to get a builder preloaded with its values, set what differs and
 * build a new instance; the original stays unchanged. Any field whose JSON key is absent stays
 * null.
 */
package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * <p>Details about the weather icon used for a weather
 * forecast.</p>
 */
@JsonDeserialize(builder = Icon.Builder.class)
public class Icon {

    /**
     * Stays null when the JSON has no code key or its value is null, and getCode passes that
     * through, so callers must check it before switching on it.
     */
    private final Code mCode;
    /**
     * Filled from the JSON key bgColor, not backgroundColor, and stored exactly as given, without
     * parsing or checks.
     */
    private final String mBackgroundColor;
    private final String mBackgroundPattern;

    /** Possible weather codes */
    public enum Code {

        /**
         * Each constant's JsonProperty name is the exact JSON string Jackson matches when reading
         * and writes when serializing. The constructor argument repeats it as mRawValue. With
         * Jackson's default settings, a string not in this list fails deserialization rather than
         * mapping to null.
         */
        @JsonProperty("CloudBrightRainDrizzle") CLOUD_BRIGHT_RAIN_DRIZZLE("CloudBrightRainDrizzle"),
        @JsonProperty("CloudBrightRainEasy") CLOUD_BRIGHT_RAIN_EASY("CloudBrightRainEasy"),
        @JsonProperty("CloudBrightRainHard") CLOUD_BRIGHT_RAIN_HARD("CloudBrightRainHard"),
        @JsonProperty("CloudBrightRainSnowEasy") CLOUD_BRIGHT_RAIN_SNOW_EASY("CloudBrightRainSnowEasy"),
        @JsonProperty("CloudBrightRainSnowHard") CLOUD_BRIGHT_RAIN_SNOW_HARD("CloudBrightRainSnowHard"),
        @JsonProperty("CloudBrightSnowDrizzle") CLOUD_BRIGHT_SNOW_DRIZZLE("CloudBrightSnowDrizzle"),
        @JsonProperty("CloudBrightSnowEasy") CLOUD_BRIGHT_SNOW_EASY("CloudBrightSnowEasy"),
        @JsonProperty("CloudBrightSnowHard") CLOUD_BRIGHT_SNOW_HARD("CloudBrightSnowHard"),
        @JsonProperty("CloudThunderRain") CLOUD_THUNDER_RAIN("CloudThunderRain"),
        @JsonProperty("CloudThunderRainSnow") CLOUD_THUNDER_RAIN_SNOW("CloudThunderRainSnow"),
        @JsonProperty("CloudThunderSnow") CLOUD_THUNDER_SNOW("CloudThunderSnow"),
        @JsonProperty("CloudyBright") CLOUDY_BRIGHT("CloudyBright"),
        @JsonProperty("SunBrightCloud") SUN_BRIGHT_CLOUD("SunBrightCloud"),
        @JsonProperty("SunCloudBrightRainDrizzle") SUN_CLOUD_BRIGHT_RAIN_DRIZZLE("SunCloudBrightRainDrizzle"),
        @JsonProperty("SunCloudBrightRainEasy") SUN_CLOUD_BRIGHT_RAIN_EASY("SunCloudBrightRainEasy"),
        @JsonProperty("SunCloudBrightRainHard") SUN_CLOUD_BRIGHT_RAIN_HARD("SunCloudBrightRainHard"),
        @JsonProperty("SunCloudBrightRainSnowEasy") SUN_CLOUD_BRIGHT_RAIN_SNOW_EASY("SunCloudBrightRainSnowEasy"),
        @JsonProperty("SunCloudBrightRainSnow") SUN_CLOUD_BRIGHT_RAIN_SNOW("SunCloudBrightRainSnow"),
        @JsonProperty("SunCloudBrightSnowDrizzle") SUN_CLOUD_BRIGHT_SNOW_DRIZZLE("SunCloudBrightSnowDrizzle"),
        @JsonProperty("SunCloudBrightSnowEasy") SUN_CLOUD_BRIGHT_SNOW_EASY("SunCloudBrightSnowEasy"),
        @JsonProperty("SunCloudBrightSnowHard") SUN_CLOUD_BRIGHT_SNOW_HARD("SunCloudBrightSnowHard"),
        @JsonProperty("SunCloudBrightRainThunder") SUN_CLOUD_BRIGHT_RAIN_THUNDER("SunCloudBrightRainThunder"),
        @JsonProperty("SunCloudBrightRainSnowThunder") SUN_CLOUD_BRIGHT_RAIN_SNOW_THUNDER("SunCloudBrightRainSnowThunder"),
        @JsonProperty("SunCloudBrightSnowThunder") SUN_CLOUD_BRIGHT_SNOW_THUNDER("SunCloudBrightSnowThunder"),
        @JsonProperty("SunCloudyBright") SUN_CLOUDY_BRIGHT("SunCloudyBright"),
        @JsonProperty("Sunny") SUNNY("Sunny"),

        /**
         * This group repeats the daytime codes above in the same order with Night appended, so
         * Sunny becomes SunnyNight; a new daytime code has a night form only if one is also added
         * here.
         */
        @JsonProperty("CloudBrightRainDrizzleNight") CLOUD_BRIGHT_RAIN_DRIZZLE_NIGHT("CloudBrightRainDrizzleNight"),
        @JsonProperty("CloudBrightRainEasyNight") CLOUD_BRIGHT_RAIN_EASY_NIGHT("CloudBrightRainEasyNight"),
        @JsonProperty("CloudBrightRainHardNight") CLOUD_BRIGHT_RAIN_HARD_NIGHT("CloudBrightRainHardNight"),
        @JsonProperty("CloudBrightRainSnowEasyNight") CLOUD_BRIGHT_RAIN_SNOW_EASY_NIGHT("CloudBrightRainSnowEasyNight"),
        @JsonProperty("CloudBrightRainSnowHardNight") CLOUD_BRIGHT_RAIN_SNOW_HARD_NIGHT("CloudBrightRainSnowHardNight"),
        @JsonProperty("CloudBrightSnowDrizzleNight") CLOUD_BRIGHT_SNOW_DRIZZLE_NIGHT("CloudBrightSnowDrizzleNight"),
        @JsonProperty("CloudBrightSnowEasyNight") CLOUD_BRIGHT_SNOW_EASY_NIGHT("CloudBrightSnowEasyNight"),
        @JsonProperty("CloudBrightSnowHardNight") CLOUD_BRIGHT_SNOW_HARD_NIGHT("CloudBrightSnowHardNight"),
        @JsonProperty("CloudThunderRainNight") CLOUD_THUNDER_RAIN_NIGHT("CloudThunderRainNight"),
        @JsonProperty("CloudThunderRainSnowNight") CLOUD_THUNDER_RAIN_SNOW_NIGHT("CloudThunderRainSnowNight"),
        @JsonProperty("CloudThunderSnowNight") CLOUD_THUNDER_SNOW_NIGHT("CloudThunderSnowNight"),
        @JsonProperty("CloudyBrightNight") CLOUDY_BRIGHT_NIGHT("CloudyBrightNight"),
        @JsonProperty("SunBrightCloudNight") SUN_BRIGHT_CLOUD_NIGHT("SunBrightCloudNight"),
        @JsonProperty("SunCloudBrightRainDrizzleNight") SUN_CLOUD_BRIGHT_RAIN_DRIZZLE_NIGHT("SunCloudBrightRainDrizzleNight"),
        @JsonProperty("SunCloudBrightRainEasyNight") SUN_CLOUD_BRIGHT_RAIN_EASY_NIGHT("SunCloudBrightRainEasyNight"),
        @JsonProperty("SunCloudBrightRainHardNight") SUN_CLOUD_BRIGHT_RAIN_HARD_NIGHT("SunCloudBrightRainHardNight"),
        @JsonProperty("SunCloudBrightRainSnowEasyNight") SUN_CLOUD_BRIGHT_RAIN_SNOW_EASY_NIGHT("SunCloudBrightRainSnowEasyNight"),
        @JsonProperty("SunCloudBrightRainSnowNight") SUN_CLOUD_BRIGHT_RAIN_SNOW_NIGHT("SunCloudBrightRainSnowNight"),
        @JsonProperty("SunCloudBrightSnowDrizzleNight") SUN_CLOUD_BRIGHT_SNOW_DRIZZLE_NIGHT("SunCloudBrightSnowDrizzleNight"),
        @JsonProperty("SunCloudBrightSnowEasyNight") SUN_CLOUD_BRIGHT_SNOW_EASY_NIGHT("SunCloudBrightSnowEasyNight"),
        @JsonProperty("SunCloudBrightSnowHardNight") SUN_CLOUD_BRIGHT_SNOW_HARD_NIGHT("SunCloudBrightSnowHardNight"),
        @JsonProperty("SunCloudBrightRainThunderNight") SUN_CLOUD_BRIGHT_RAIN_THUNDER_NIGHT("SunCloudBrightRainThunderNight"),
        @JsonProperty("SunCloudBrightRainSnowThunderNight") SUN_CLOUD_BRIGHT_RAIN_SNOW_THUNDER_NIGHT("SunCloudBrightRainSnowThunderNight"),
        @JsonProperty("SunCloudBrightSnowThunderNight") SUN_CLOUD_BRIGHT_SNOW_THUNDER_NIGHT("SunCloudBrightSnowThunderNight"),
        @JsonProperty("SunCloudyBrightNight") SUN_CLOUDY_BRIGHT_NIGHT("SunCloudyBrightNight"),
        /**
         * The semicolon closes the constant list and must follow the last constant, since the
         * field and constructor come after it.
         */
        @JsonProperty("SunnyNight") SUNNY_NIGHT("SunnyNight");

        /**
         * Public and final, so callers can read the wire string directly without Jackson; for
         * example, SUNNY_NIGHT.mRawValue is SunnyNight.
         */
        public final String mRawValue;

        private Code(String rawValue) {
            this.mRawValue = rawValue;
        }
    }

    /**
     * @return The weather icon code.
     */
    public Code getCode() {
        return mCode;
    }

    /**
     * @return The weather icon background color.
     */
    public String getBackgroundColor() {
        return mBackgroundColor;
    }

    /**
     * @return The weather icon background pattern.
     */
    public String getBackgroundPattern() {
        return mBackgroundPattern;
    }

    /**
     * Reachable only through Builder.build. It copies the builder's current values into final
     * fields, so later setter calls on the same builder do not change this instance.
     */
    private Icon(Builder builder) {
        mCode = builder.mCode;
        mBackgroundColor = builder.mBackgroundColor;
        mBackgroundPattern = builder.mBackgroundPattern;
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

        private Code mCode;
        private String mBackgroundColor;
        private String mBackgroundPattern;

        public Builder() {}

        /**
         * Copies the three references from an existing icon. They are two Strings and an enum
         * constant, all immutable, so sharing them between the icon and the builder cannot let
         * either change the other.
         */
        public Builder(Icon instance) {
            this.mCode = instance.mCode;
            this.mBackgroundColor = instance.mBackgroundColor;
            this.mBackgroundPattern = instance.mBackgroundPattern;
        }

        /**
         * @see Icon#getCode()
         */
        @JsonProperty("code")
        public Builder code(Code code) {
            // Each setter returns the builder so calls can chain, as in
            // builder().code(Code.SUNNY).backgroundColor(c).build(). A null argument is accepted
            // and leaves the field null.
            this.mCode = code;
            return this;
        }

        /**
         * @see Icon#getBackgroundColor()
         */
        @JsonProperty("bgColor")
        public Builder backgroundColor(String backgroundColor) {
            // The annotation above binds this setter to the short JSON key bgColor; renaming the
            // method does not change the key, but changing the annotation does.
            this.mBackgroundColor = backgroundColor;
            return this;
        }

        /**
         * @see Icon#getBackgroundPattern()
         */
        @JsonProperty("bgPattern")
        public Builder backgroundPattern(String backgroundPattern) {
            this.mBackgroundPattern = backgroundPattern;
            return this;
        }

        /**
         * @return A new instance of this class.
         */
        public Icon build() {
            // Each call makes a new Icon from the builder's current state, so one builder can
            // produce several icons that differ only in what was set between calls.
            return new Icon(this);
        }
    }
}
