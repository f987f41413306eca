package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Object carrying information about the snow conditions of the ski region.
 *
 */
@JsonDeserialize(builder = SnowInfo.Builder.class)
public class SnowInfo {

    /**
     * The strings may be null when the JSON omits them; the int fields fall back to 0 instead.
     */
    private final String mLastSnowfall;
    private final int mSnowfallTop;
    private final int mSnowfallTotalTop;
    private final int mSnowfallBase;
    private final int mSnowfallTotalBase;
    private final String mSnowQualityTop;
    private final String mSnowQualityBase;

    /**
     * @return the date and time of the last snowfall
     */
    public String getLastSnowfall() {
        return mLastSnowfall;
    }

    /**
     * @return new snow at top
     */
    public int getSnowfallTop() {
        return mSnowfallTop;
    }

    /**
     * @return total snowfall at top
     */
    public int getSnowfallTotalTop() {
        return mSnowfallTotalTop;
    }

    /**
     * @return new snow at base
     */
    public int getSnowfallBase() {
        return mSnowfallBase;
    }

    /**
     * @return total snowfall at base
     */
    public int getSnowfallTotalBase() {
        return mSnowfallTotalBase;
    }

    /**
     * @return the kind of the snow at the top
     * @see #getSnowQualityBase()
     */
    public String getSnowQualityTop() {
        return mSnowQualityTop;
    }

    /**
     * @return the kind of the snow at the base
     * @see #getSnowQualityTop()
     */
    public String getSnowQualityBase() {
        return mSnowQualityBase;
    }

    /**
     * Strings are shared references, which is fine because String is immutable.
     */
    private SnowInfo(SnowInfo.Builder builder) {
        mLastSnowfall = builder.mLastSnowfall;
        mSnowfallTop = builder.mSnowfallTop;
        mSnowfallTotalTop = builder.mSnowfallTotalTop;
        mSnowfallBase = builder.mSnowfallBase;
        mSnowfallTotalBase = builder.mSnowfallTotalBase;
        mSnowQualityTop = builder.mSnowQualityTop;
        mSnowQualityBase = builder.mSnowQualityBase;
    }

    /**
     * Returns an instance of {@link SnowInfo.Builder}.
     */
    public static SnowInfo.Builder builder() {
        return new SnowInfo.Builder();
    }

    /**
     * Returns a new instance of {@link SnowInfo.Builder} with all values that have been set
     * on this {@link SnowInfo} instance.
     */
    public SnowInfo.Builder newBuilder() {
        return new SnowInfo.Builder(this);
    }

    /**
     * The builder class of {@link SnowInfo}
     *
     */

    public static final class Builder {

        /**
         * Unset string fields stay null and unset int fields stay 0 in the built SnowInfo.
         */
        private String mLastSnowfall;
        private int mSnowfallTop;
        private int mSnowfallTotalTop;
        private int mSnowfallBase;
        private int mSnowfallTotalBase;
        private String mSnowQualityTop;
        private String mSnowQualityBase;

        public Builder() {}

        /**
         * Copies every field so that newBuilder() round-trips an instance unchanged.
         */
        public Builder(SnowInfo object) {
            this.mLastSnowfall = object.mLastSnowfall;
            this.mSnowfallTop = object.mSnowfallTop;
            this.mSnowfallTotalTop = object.mSnowfallTotalTop;
            this.mSnowfallBase = object.mSnowfallBase;
            this.mSnowfallTotalBase = object.mSnowfallTotalBase;
            this.mSnowQualityTop = object.mSnowQualityTop;
            this.mSnowQualityBase = object.mSnowQualityBase;
        }

        /**
         * Sets the {@link Builder}'s lastSnowfall.
         *
         * @param lastSnowfall the lastSnowfall.
         * @return The {@link Builder} instance.
         */
        @JsonProperty(value = "lastSnowfall")
        public Builder lastSnowfall(String lastSnowfall) {
            this.mLastSnowfall = lastSnowfall;
            return this;
        }

        /**
         * Sets the {@link Builder}'s snowfallTop.
         *
         * @param snowfallTop the snowfallTop.
         * @return The {@link Builder} instance.
         */
        @JsonProperty(value = "snowfallTop")
        public Builder snowfallTop(int snowfallTop) {
            this.mSnowfallTop = snowfallTop;
            return this;
        }

        /**
         * Sets the {@link Builder}'s snowfallTotalTop.
         *
         * @param snowfallTotalTop the snowfallTotalTop.
         * @return The {@link Builder} instance.
         */
        @JsonProperty(value = "snowfallTotalTop")
        public Builder snowfallTotalTop(int snowfallTotalTop) {
            this.mSnowfallTotalTop = snowfallTotalTop;
            return this;
        }

        /**
         * Sets the {@link Builder}'s snowfallBase.
         *
         * @param snowfallBase the snowfallBase.
         * @return The {@link Builder} instance.
         */
        @JsonProperty(value = "snowfallBase")
        public Builder snowfallBase(int snowfallBase) {
            this.mSnowfallBase = snowfallBase;
            return this;
        }

        /**
         * Sets the {@link Builder}'s snowfallTotalBase.
         *
         * @param snowfallTotalBase the snowfallTotalBase.
         * @return The {@link Builder} instance.
         */
        @JsonProperty(value = "snowfallTotalBase")
        public Builder snowfallTotalBase(int snowfallTotalBase) {
            this.mSnowfallTotalBase = snowfallTotalBase;
            return this;
        }

        /**
         * Sets the {@link Builder}'s snowQualityTop.
         *
         * @param snowQualityTop the snowQualityTop.
         * @return The {@link Builder} instance.
         */
        @JsonProperty(value = "snowQualityTop")
        public Builder snowQualityTop(String snowQualityTop) {
            this.mSnowQualityTop = snowQualityTop;
            return this;
        }

        /**
         * Sets the {@link Builder}'s snowQualityBase.
         *
         * @param snowQualityBase the snowQualityBase.
         * @return The {@link Builder} instance.
         */
        @JsonProperty(value = "snowQualityBase")
        public Builder snowQualityBase(String snowQualityBase) {
            this.mSnowQualityBase = snowQualityBase;
            return this;
        }

        /**
         * No required fields; build() succeeds even on an empty builder.
         */
        public SnowInfo build() {
            return new SnowInfo(this);
        }
    }

}
