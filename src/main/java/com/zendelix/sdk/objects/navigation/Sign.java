package com.zendelix.sdk.objects.navigation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Represents detailed guidance information.
 */
@JsonDeserialize(builder = Sign.Builder.class)
public class Sign {

    public enum Code {

        /**
         * Turn left (approximately 135 degrees – arrow pointing to the lower left)
         */
        @JsonProperty("left135")
        LEFT_135("left135"),

        /**
         * Turn left (90 degrees – arrow pointing to the left)
         */
        @JsonProperty("left90")
        LEFT_90("left90"),

        /**
         * Turn left (45 degrees – arrow pointing to upper left)
         */
        @JsonProperty("left45")
        LEFT_45("left45"),

        /**
         * Turn right (45 degrees)
         */
        @JsonProperty("right45")
        RIGHT_45("right45"),

        /**
         * Turn right (90 degrees)
         */
        @JsonProperty("right90")
        RIGHT_90("right90"),

        /**
         * Turn right (135 degrees).
         */
        @JsonProperty("right135")
        RIGHT_135("right135"),

        /**
         * Keep right
         */
        @JsonProperty("keepRight")
        KEEP_RIGHT("keepRight"),

        /**
         * Keep left
         */
        @JsonProperty("keepLeft")
        KEEP_LEFT("keepLeft"),

        /**
         * Follow the street
         */
        @JsonProperty("follow")
        FOLLOW("follow"),

        /**
         * Keep right on an onward-routing street
         */
        @JsonProperty("followKeepRight")
        FOLLOW_KEEP_RIGHT("followKeepRight"),

        /**
         * Keep left on an onward-routing street.
         */
        @JsonProperty("followKeepLeft")
        FOLLOW_KEEP_LEFT("followKeepLeft"),

        /**
         * Straight ahead.
         */
        @JsonProperty("straightAhead")
        STRAIGHT_AHEAD("straightAhead"),

        /**
         * Street crossing.
         */
        @JsonProperty("streetCrossing")
        STREET_CROSSING("streetCrossing"),

        /**
         * U-turn
         */
        @JsonProperty("turnaround")
        TURNAROUND("turnaround"),

        /**
         * Starting point
         */
        @JsonProperty("start")
        START("start"),

        /**
         * Destination
         */
        @JsonProperty("finish")
        FINISH("finish"),

        /**
         * Approaching roundabout
         */
        @JsonProperty("roundaboutEnter")
        ROUNDABOUT_ENTER("roundaboutEnter"),

        /**
         * Exit roundabout
         */
        @JsonProperty("roundaboutExit")
        ROUNDABOUT_EXIT("roundaboutExit"),

        /**
         * Staying on the roundabout
         */
        @JsonProperty("roundaboutIn")
        ROUNDABOUT_IN("roundaboutIn"),
        ///Now follows the right-hand roundabout options

        @JsonProperty("roundaboutRight45")
        ROUNDABOUT_RIGHT_45("roundaboutRight45"),

        /**
         * In the roundabout codes the numeric suffix grows in 45-degree steps from 45 to 315, for
         * both right-hand and left-hand variants.
         */
        @JsonProperty("roundaboutRight90")
        ROUNDABOUT_RIGHT_90("roundaboutRight90"),

        @JsonProperty("roundaboutRight135")
        ROUNDABOUT_RIGHT_135("roundaboutRight135"),

        @JsonProperty("roundaboutRight180")
        ROUNDABOUT_RIGHT_180("roundaboutRight180"),

        @JsonProperty("roundaboutRight225")
        ROUNDABOUT_RIGHT_225("roundaboutRight225"),

        @JsonProperty("roundaboutRight270")
        ROUNDABOUT_RIGHT_270("roundaboutRight270"),

        @JsonProperty("roundaboutRight315")
        ROUNDABOUT_RIGHT_315("roundaboutRight315"),
        ///Now follows the left-hand roundabout options

        @JsonProperty("roundaboutLeft45")
        ROUNDABOUT_LEFT_45("roundaboutLeft45"),

        @JsonProperty("roundaboutLeft90")
        ROUNDABOUT_LEFT_90("roundaboutLeft90"),

        @JsonProperty("roundaboutLeft135")
        ROUNDABOUT_LEFT_135("roundaboutLeft135"),

        @JsonProperty("roundaboutLeft180")
        ROUNDABOUT_LEFT_180("roundaboutLeft180"),

        @JsonProperty("roundaboutLeft225")
        ROUNDABOUT_LEFT_225("roundaboutLeft225"),

        @JsonProperty("roundaboutLeft270")
        ROUNDABOUT_LEFT_270("roundaboutLeft270"),

        @JsonProperty("roundaboutLeft315")
        ROUNDABOUT_LEFT_315("roundaboutLeft315"),

        /**
         * Pass over the bridge
         */
        @JsonProperty("bridge")
        BRIDGE("bridge"),

        /**
         * Taking the ferry
         */
        @JsonProperty("ferry")
        FERRY("ferry"),

        /**
         * Passage through the tunnel
         */
        @JsonProperty("tunnel")
        TUNNEL("tunnel"),

        /**
         * Via ferrata
         */
        @JsonProperty("viaFerrata")
        VIA_FERRATA("viaFerrata");

        public final String mRawValue;

        Code(String rawValue) {
            mRawValue = rawValue;
        }

    }

    /**
     * May be null when the JSON has no "code" or the value is not a known constant, depending on
     * how Jackson is configured.
     */
    private final Code mCode;

    // alternate sign code (overlay code)
    private final Code mAlternateCode;

    // optional text of the sign
    private final String mText;

    public Code getCode() {
        return mCode;
    }

    public Code getAlternateCode() {
        return mAlternateCode;
    }

    public String getText() {
        return mText;
    }

    /**
     * Every field is nullable. Nothing here requires a code to be present.
     */
    private Sign(Builder builder) {
        this.mCode = builder.mCode;
        this.mAlternateCode = builder.mAlternateCode;
        this.mText = builder.mText;
    }

    /**
     * Create a new builder
     *
     * @see #newBuilder()
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Get a new builder initialized with this instance's properties
     *
     * @see #builder()
     * @see Builder
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * A builder for {@link Sign} instances
     */
    @SuppressWarnings("unused")
    public static final class Builder {

        private Code mCode;

        private Code mAlternateCode;

        private String mText;

        public Builder() {
        }

        public Builder(Sign instance) {
            this.mCode = instance.mCode;
            this.mAlternateCode = instance.mAlternateCode;
            this.mText = instance.mText;
        }

        @JsonProperty("code")
        public Builder code(Code code) {
            this.mCode = code;
            return this;
        }

        /**
         * alternate sign code (overlay code)
         */
        @JsonProperty("alternateCode")
        public Builder alternateCode(Code alternateCode) {
            this.mAlternateCode = alternateCode;
            return this;
        }

        /**
         * optional text of the sign
         */
        @JsonProperty("text")
        public Builder text(String text) {
            this.mText = text;
            return this;
        }

        public Sign build() {
            return new Sign(this);
        }

    }

}
