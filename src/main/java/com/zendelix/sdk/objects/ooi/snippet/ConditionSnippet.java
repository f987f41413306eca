/*
 * Holds the recorded condition of an item: the inspection day, the date validity starts, a flag
 * for validity today and a bounding box. Values reach it through the builder's @JsonProperty
 * setters, which Jackson calls before build(), and the protected constructor copies them into
 * final fields. newBuilder() works the other way, for modified copies. Dates are kept as the
 * strings received, with no parsing.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.BoundingBox;

/**
 * Snippet base with details about the condition.
 */
@JsonDeserialize(builder = ConditionSnippet.Builder.class)
public class ConditionSnippet extends Ooi {

    private final String mTeaserText;
    private final String mDayOfInspection;
    private final String mValidFrom;
    /**
     * Filled from the JSON key "isValid". It is a data flag, separate from the isValid() check
     * inherited from Ooi.
     */
    private final boolean mIsValidToday;
    private final BoundingBox mBbox;

    /**
     * The teaser text.
     */
    @Nullable
    public String getTeaserText() {
        return mTeaserText;
    }

    /**
     * The date where the condition was recorded.
     */
    @Nullable
    public String getDayOfInspection() {
        return mDayOfInspection;
    }

    /**
     * The date from which the condition is valid.
     */
    @Nullable
    public String getValidFrom() {
        return mValidFrom;
    }

    /**
     * Checks if the condition is valid today.
     */
    @JsonProperty("isValid")
    public boolean isValidToday() {
        return mIsValidToday;
    }

    /**
     * The bounding box of the condition.
     */
    @Nullable
    public BoundingBox getBbox() {
        return mBbox;
    }

    @Override
    public void apply(OoiSnippetAction ooiSnippetAction) {
        // Dispatches to the ConditionSnippet overload of the action's handle method.
        ooiSnippetAction.handle(this);
    }

    protected ConditionSnippet(@NonNull ConditionBaseBuilder<?,
        ? extends ConditionSnippet> builder) {
        super(builder);

        mTeaserText = builder.mTeaserText;
        mDayOfInspection = builder.mDayOfInspection;
        mValidFrom = builder.mValidFrom;
        mIsValidToday = builder.mIsValidToday;
        // Only the reference is assigned, so the snapshot and the builder point to the same
        // BoundingBox object.
        mBbox = builder.mBbox;
    }

    @NonNull
    public static ConditionBaseBuilder<?, ? extends ConditionSnippet> builder() {
        return new Builder();
    }

    @NonNull
    @Override
    public ConditionBaseBuilder<?, ? extends ConditionSnippet> newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends ConditionBaseBuilder<Builder, ConditionSnippet> {

        public Builder() {
            super();
        }

        public Builder(ConditionSnippet base) {
            super(base);
        }

        @NonNull
        @Override
        public ConditionSnippet build() {
            return new ConditionSnippet(this);
        }

        @NonNull
        @Override
        protected Builder self() {
            return this;
        }

    }

    /**
     * Self-typed builder. T is the concrete builder that every setter returns, and V is the
     * snippet type that build() yields.
     */
    public abstract static class ConditionBaseBuilder<T extends ConditionBaseBuilder<T, V>, V extends ConditionSnippet>
        extends OoiBaseBuilder<T, V> {

        private String mTeaserText;
        private String mDayOfInspection;
        private String mValidFrom;
        /**
         * Stays false when no value is supplied, so JSON without the "isValid" key reads as not
         * valid today.
         */
        private boolean mIsValidToday;
        private BoundingBox mBbox;

        protected ConditionBaseBuilder() {
            // Marks new builders as conditions. The copy constructor does not set the type itself.
            type(OoiType.CONDITION);
        }

        protected ConditionBaseBuilder(ConditionSnippet base) {
            super(base);

            mTeaserText = base.mTeaserText;
            mDayOfInspection = base.mDayOfInspection;
            mValidFrom = base.mValidFrom;
            mIsValidToday = base.mIsValidToday;
            mBbox = base.mBbox;
        }

        @JsonProperty("teaserText")
        public T teaserText(@Nullable String teaserText) {
            mTeaserText = teaserText;
            return self();
        }

        @JsonProperty("dayOfInspection")
        public T dayOfInspection(@Nullable String dayOfInspection) {
            mDayOfInspection = dayOfInspection;
            return self();
        }

        @JsonProperty("validFrom")
        public T validFrom(@Nullable String validFrom) {
            mValidFrom = validFrom;
            return self();
        }

        /**
         * Without this name, Jackson would derive "validToday" from the is-prefixed accessor. The
         * getter carries the same key, so the flag is read and written under "isValid".
         */
        @JsonProperty("isValid")
        public T isValidToday(boolean isValidToday) {
            mIsValidToday = isValidToday;
            return self();
        }

        @JsonProperty("bbox")
        public T bbox(@Nullable BoundingBox bbox) {
            mBbox = bbox;
            return self();
        }

    }

}
