package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Object carrying information about the slopes of the ski region.
 *
 */
@JsonDeserialize(builder = SlopesInfo.Builder.class)
public class SlopesInfo {

    /**
     * Fields are primitive ints, so a key missing from the JSON reads back as 0, the same as an
     * explicit zero.
     */
    private final int mTotal;
    private final int mOpen;
    private final int mLengthTotal;
    private final int mLengthOpen;
    private final int mSnowmakingLengthTotal;
    private final int mBlueLengthTotal;
    private final int mBlueLengthOpen;
    private final int mRedLengthTotal;
    private final int mRedLengthOpen;
    private final int mBlackLengthTotal;
    private final int mBlackLengthOpen;

    /**
     * Number of slopes; 0 when the JSON had no "total".
     */
    public int getTotal() {
        return mTotal;
    }

    /**
     * Number of open slopes; no check keeps this at or below getTotal().
     */
    public int getOpen() {
        return mOpen;
    }

    /**
     * Total slope length; 0 when absent, so a caller cannot tell "none" from "unknown".
     */
    public int getLengthTotal() {
        return mLengthTotal;
    }

    public int getLengthOpen() {
        return mLengthOpen;
    }

    /**
     * Slope length with snowmaking; only a total is kept, with no open counterpart.
     */
    public int getSnowmakingLengthTotal() {
        return mSnowmakingLengthTotal;
    }

    /**
     * Blue, red and black lengths are stored separately; no code checks that they add up to
     * getLengthTotal().
     */
    public int getBlueLengthTotal() {
        return mBlueLengthTotal;
    }

    public int getBlueLengthOpen() {
        return mBlueLengthOpen;
    }

    public int getRedLengthTotal() {
        return mRedLengthTotal;
    }

    public int getRedLengthOpen() {
        return mRedLengthOpen;
    }

    public int getBlackLengthTotal() {
        return mBlackLengthTotal;
    }

    public int getBlackLengthOpen() {
        return mBlackLengthOpen;
    }

    /**
     * Copies every builder value; the instance is immutable because all fields are final
     * primitives.
     */
    private SlopesInfo(Builder builder) {
        mTotal = builder.mTotal;
        mOpen = builder.mOpen;
        mLengthTotal = builder.mLengthTotal;
        mLengthOpen = builder.mLengthOpen;
        mSnowmakingLengthTotal = builder.mSnowmakingLengthTotal;
        mBlueLengthTotal = builder.mBlueLengthTotal;
        mBlueLengthOpen = builder.mBlueLengthOpen;
        mRedLengthTotal = builder.mRedLengthTotal;
        mRedLengthOpen = builder.mRedLengthOpen;
        mBlackLengthTotal = builder.mBlackLengthTotal;
        mBlackLengthOpen = builder.mBlackLengthOpen;
    }

    /**
     * Returns an instance of {@link Builder}.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns a new instance of {@link Builder} with all values that have been set
     * on this {@link SlopesInfo} instance.
     */
    public Builder newBuilder() {
        // Each call returns an independent builder, so changing it never alters this instance.
        return new Builder(this);
    }

    /**
     * The builder class of {@link SlopesInfo}
     *
     */

    public static final class Builder {

        /**
         * Builder fields start at 0, so every setter not called leaves 0 in the built object.
         */
        private int mTotal;
        private int mOpen;
        private int mLengthTotal;
        private int mLengthOpen;
        private int mSnowmakingLengthTotal;
        private int mBlueLengthTotal;
        private int mBlueLengthOpen;
        private int mRedLengthTotal;
        private int mRedLengthOpen;
        private int mBlackLengthTotal;
        private int mBlackLengthOpen;

        public Builder() {}

        /**
         * Copies all eleven values; a field added to the class must also be added here and in the
         * private constructor.
         */
        public Builder(SlopesInfo object) {
            this.mTotal = object.mTotal;
            this.mOpen = object.mOpen;
            this.mLengthTotal = object.mLengthTotal;
            this.mLengthOpen = object.mLengthOpen;
            this.mSnowmakingLengthTotal = object.mSnowmakingLengthTotal;
            this.mBlueLengthTotal = object.mBlueLengthTotal;
            this.mBlueLengthOpen = object.mBlueLengthOpen;
            this.mRedLengthTotal = object.mRedLengthTotal;
            this.mRedLengthOpen = object.mRedLengthOpen;
            this.mBlackLengthTotal = object.mBlackLengthTotal;
            this.mBlackLengthOpen = object.mBlackLengthOpen;
        }

        /**
         * Sets the {@link Builder}'s total.
         *
         * @param total the total.
         * @return The {@link Builder} instance.
         */
        @JsonProperty(value = "total")
        public Builder total(int total) {
            this.mTotal = total;
            return this;
        }

        /**
         * Sets the {@link Builder}'s open.
         *
         * @param open the open.
         * @return The {@link Builder} instance.
         */
        @JsonProperty(value = "open")
        public Builder open(int open) {
            this.mOpen = open;
            return this;
        }

        /**
         * Sets the {@link Builder}'s lengthTotal.
         *
         * @param lengthTotal the lengthTotal.
         * @return The {@link Builder} instance.
         */
        @JsonProperty(value = "lengthTotal")
        public Builder lengthTotal(int lengthTotal) {
            this.mLengthTotal = lengthTotal;
            return this;
        }

        /**
         * Sets the {@link Builder}'s lengthOpen.
         *
         * @param lengthOpen the lengthOpen.
         * @return The {@link Builder} instance.
         */
        @JsonProperty(value = "lengthOpen")
        public Builder lengthOpen(int lengthOpen) {
            this.mLengthOpen = lengthOpen;
            return this;
        }

        /**
         * Sets the {@link Builder}'s snowmakingLengthTotal.
         *
         * @param snowmakingLengthTotal the snowmakingLengthTotal.
         * @return The {@link Builder} instance.
         */
        @JsonProperty(value = "snowmakingLengthTotal")
        public Builder snowmakingLengthTotal(int snowmakingLengthTotal) {
            this.mSnowmakingLengthTotal = snowmakingLengthTotal;
            return this;
        }

        /**
         * Sets the {@link Builder}'s blueLengthTotal.
         *
         * @param blueLengthTotal the blueLengthTotal.
         * @return The {@link Builder} instance.
         */
        @JsonProperty(value = "blueLengthTotal")
        public Builder blueLengthTotal(int blueLengthTotal) {
            this.mBlueLengthTotal = blueLengthTotal;
            return this;
        }

        /**
         * Sets the {@link Builder}'s blueLengthOpen.
         *
         * @param blueLengthOpen the blueLengthOpen.
         * @return The {@link Builder} instance.
         */
        @JsonProperty(value = "blueLengthOpen")
        public Builder blueLengthOpen(int blueLengthOpen) {
            this.mBlueLengthOpen = blueLengthOpen;
            return this;
        }

        /**
         * Sets the {@link Builder}'s redLengthTotal.
         *
         * @param redLengthTotal the redLengthTotal.
         * @return The {@link Builder} instance.
         */
        @JsonProperty(value = "redLengthTotal")
        public Builder redLengthTotal(int redLengthTotal) {
            this.mRedLengthTotal = redLengthTotal;
            return this;
        }

        /**
         * Sets the {@link Builder}'s redLengthOpen.
         *
         * @param redLengthOpen the redLengthOpen.
         * @return The {@link Builder} instance.
         */
        @JsonProperty(value = "redLengthOpen")
        public Builder redLengthOpen(int redLengthOpen) {
            this.mRedLengthOpen = redLengthOpen;
            return this;
        }

        /**
         * Sets the {@link Builder}'s blackLengthTotal.
         *
         * @param blackLengthTotal the blackLengthTotal.
         * @return The {@link Builder} instance.
         */
        @JsonProperty(value = "blackLengthTotal")
        public Builder blackLengthTotal(int blackLengthTotal) {
            this.mBlackLengthTotal = blackLengthTotal;
            return this;
        }

        /**
         * Sets the {@link Builder}'s blackLengthOpen.
         *
         * @param blackLengthOpen the blackLengthOpen.
         * @return The {@link Builder} instance.
         */
        @JsonProperty(value = "blackLengthOpen")
        public Builder blackLengthOpen(int blackLengthOpen) {
            this.mBlackLengthOpen = blackLengthOpen;
            return this;
        }

        /**
         * Does no validation; any combination of values, including negatives, is accepted.
         */
        public SlopesInfo build() {
            return new SlopesInfo(this);
        }
    }

}
