/*
 * Maps each of the twelve months to a State. Both the getters and the Builder setters are
 * annotated with the keys "jan" through "dec", so Jackson reads and writes the same keys. The
 * Builder passes all twelve references to the constructor one for one, and newBuilder() seeds a
 * builder from an instance so that single months can be replaced before a new Season is built.
 * Because isValid() requires every month, a partly filled builder still builds but yields an
 * invalid object.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * The state of an object for each month of the year.
 * <p>
 * {@link Season#isValid()} only checks that every month has a non-null state.
 */
@SuppressWarnings("WeakerAccess")
@JsonDeserialize(builder = Season.Builder.class)
public class Season
        implements Validatable {

    private final State mJanuary;
    private final State mFebruary;
    private final State mMarch;
    private final State mApril;
    private final State mMay;
    private final State mJune;
    private final State mJuly;
    private final State mAugust;
    private final State mSeptember;
    private final State mOctober;
    private final State mNovember;
    private final State mDecember;

    /**
     * The annotation fixes the serialized key to "jan"; without it Jackson would derive "january"
     * from the getter name, and the builder's "jan" setter would not read that key back.
     */
    @JsonProperty("jan")
    public State getJanuary() { return mJanuary; }

    @JsonProperty("feb")
    public State getFebruary() { return mFebruary; }

    @JsonProperty("mar")
    public State getMarch() { return mMarch; }

    @JsonProperty("apr")
    public State getApril() { return mApril; }

    @JsonProperty("may")
    public State getMay() { return mMay; }

    @JsonProperty("jun")
    public State getJune() { return mJune; }

    @JsonProperty("jul")
    public State getJuly() { return mJuly; }

    @JsonProperty("aug")
    public State getAugust() { return mAugust; }

    @JsonProperty("sep")
    public State getSeptember() { return mSeptember; }

    @JsonProperty("oct")
    public State getOctober() { return mOctober; }

    @JsonProperty("nov")
    public State getNovember() { return mNovember; }

    @JsonProperty("dec")
    public State getDecember() { return mDecember; }

    @Override
    public boolean isValid() {
        // All twelve months must be non-null: a JSON object listing "jan" through "nov" but
        // omitting "dec" deserializes without error yet fails here. The State values themselves
        // are not checked, so NO for every month is valid.
        return mJanuary != null && mFebruary != null && mMarch != null &&
                mApril != null && mMay != null && mJune != null && mJuly != null &&
                mAugust != null && mSeptember != null && mOctober != null &&
                mNovember != null && mDecember != null;
    }

    /**
     * The twelve builder values are taken as is with no checks, so build() never fails because of
     * missing months; isValid() is where that gets caught.
     */
    private Season(final Builder builder) {
        mJanuary = builder.mJanuary;
        mFebruary = builder.mFebruary;
        mMarch = builder.mMarch;
        mApril = builder.mApril;
        mMay = builder.mMay;
        mJune = builder.mJune;
        mJuly = builder.mJuly;
        mAugust = builder.mAugust;
        mSeptember = builder.mSeptember;
        mOctober = builder.mOctober;
        mNovember = builder.mNovember;
        mDecember = builder.mDecember;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Enables the creation of instances with a fluent interface.
     */
    public static final class Builder {

        private State mJanuary;
        private State mFebruary;
        private State mMarch;
        private State mApril;
        private State mMay;
        private State mJune;
        private State mJuly;
        private State mAugust;
        private State mSeptember;
        private State mOctober;
        private State mNovember;
        private State mDecember;

        public Builder() {}

        /**
         * Carries all twelve months over, so season.newBuilder().july(State.NO).build() differs
         * from season only in July.
         */
        public Builder(final Season original) {
            mJanuary = original.mJanuary;
            mFebruary = original.mFebruary;
            mMarch = original.mMarch;
            mApril = original.mApril;
            mMay = original.mMay;
            mJune = original.mJune;
            mJuly = original.mJuly;
            mAugust = original.mAugust;
            mSeptember = original.mSeptember;
            mOctober = original.mOctober;
            mNovember = original.mNovember;
            mDecember = original.mDecember;
        }

        /**
         * The key must match the getter's "jan" so that a serialized Season deserializes back
         * through this setter; the setter names use full month names while the JSON keys use the
         * abbreviations.
         */
        @JsonProperty("jan")
        public Builder january(State state) {
            mJanuary = state;
            return this;
        }

        @JsonProperty("feb")
        public Builder february(State state) {
            mFebruary = state;
            return this;
        }

        @JsonProperty("mar")
        public Builder march(State state) {
            mMarch = state;
            return this;
        }

        @JsonProperty("apr")
        public Builder april(State state) {
            mApril = state;
            return this;
        }

        @JsonProperty("may")
        public Builder may(State state) {
            mMay = state;
            return this;
        }

        @JsonProperty("jun")
        public Builder june(State state) {
            mJune = state;
            return this;
        }

        @JsonProperty("jul")
        public Builder july(State state) {
            mJuly = state;
            return this;
        }

        @JsonProperty("aug")
        public Builder august(State state) {
            mAugust = state;
            return this;
        }

        @JsonProperty("sep")
        public Builder september(State state) {
            mSeptember = state;
            return this;
        }

        @JsonProperty("oct")
        public Builder october(State state) {
            mOctober = state;
            return this;
        }

        @JsonProperty("nov")
        public Builder november(State state) {
            mNovember = state;
            return this;
        }

        @JsonProperty("dec")
        public Builder december(State state) {
            mDecember = state;
            return this;
        }

        public Season build() {
            return new Season(this);
        }

    }

    /**
     * The state for a single month.
     */
    public enum State {
        /**
         * Wire values are the lowercase names, for example "partly" for PARTLY, and mRawValue
         * repeats the same string for callers that need it outside Jackson.
         */
        @JsonProperty("yes")
        YES("yes"),
        @JsonProperty("no")
        NO("no"),
        @JsonProperty("partly")
        PARTLY("partly"),
        @JsonProperty("once")
        ONCE("once");

        public final String mRawValue;

        State(String rawValue) {
            mRawValue = rawValue;
        }
    }

}
