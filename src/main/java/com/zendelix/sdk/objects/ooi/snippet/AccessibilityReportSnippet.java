/*
 * Holds an immutable accessibility-report snippet: certification details and four impairment
 * ratings added to the common Ooi fields. A self-typed builder collects the values and its setters
 * return the concrete builder type. The constructor copies them into final fields when build()
 * runs. Jackson deserializes through Builder using the @JsonProperty setters. newBuilder() works
 * the other way: it seeds a builder from an existing snippet, so a changed copy can be built while
 * the original keeps its values. isValid() checks only base fields.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Certified;
import com.zendelix.sdk.objects.ooi.Impairment;

/**
 * A lightweight entity with basic information about an accessibility report.
 */
@JsonDeserialize(builder = AccessibilityReportSnippet.Builder.class)
public class AccessibilityReportSnippet extends Ooi {

    /**
     * Certification details. This may be null, because neither the builder nor isValid() requires
     * it.
     */
    private final Certified mCertified;

    /**
     * Each of the four impairment fields is copied straight from the builder and may be null.
     * isValid() ignores all of them.
     */
    private final Impairment mWalkingDisability;

    private final Impairment mHearingImpairment;

    private final Impairment mVisualImpairment;

    private final Impairment mCognitiveDisability;

    /**
     * @return The certification details.
     */
    public Certified getCertified() {
        return mCertified;
    }

    /**
     * @return Walking disability.
     */
    public Impairment getWalkingDisability() {
        return mWalkingDisability;
    }

    /**
     * @return Hearing impairment.
     */
    public Impairment getHearingImpairment() {
        return mHearingImpairment;
    }

    /**
     * @return Visual impairment.
     */
    public Impairment getVisualImpairment() {
        return mVisualImpairment;
    }

    /**
     * @return Cognitive disability.
     */
    public Impairment getCognitiveDisability() {
        return mCognitiveDisability;
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // Passes itself with the static type AccessibilityReportSnippet, so Java picks the handle
        // overload for that type at compile time.
        action.handle(this);
    }

    @Override
    public boolean isValid() {
        // Only id, title, type and point are required, so a snippet with these four base values
        // and no accessibility data is valid.
        return getId() != null && getTitle() != null && getType() != null && getPoint() != null;
    }

    /**
     * The base constructor runs first so the common Ooi fields are set, then each accessibility
     * field is taken from the builder.
     */
    protected AccessibilityReportSnippet(AccessibilityReportBaseBuilder<?, ? extends AccessibilityReportSnippet> builder) {
        super(builder);
        mCertified = builder.mCertified;
        mWalkingDisability = builder.mWalkingDisability;
        mHearingImpairment = builder.mHearingImpairment;
        mVisualImpairment = builder.mVisualImpairment;
        mCognitiveDisability = builder.mCognitiveDisability;
    }

    public static AccessibilityReportBaseBuilder<?, ? extends AccessibilityReportSnippet> builder() {
        return new Builder();
    }

    @SuppressWarnings("unchecked")
    @Override
    public AccessibilityReportBaseBuilder<?, ? extends AccessibilityReportSnippet> newBuilder() {
        // Seeds a builder with this snippet's values, so a caller can change a few of them and
        // build a new snippet.
        return new Builder(this);
    }

    public abstract static class AccessibilityReportBaseBuilder<T extends AccessibilityReportBaseBuilder<T, V>, V extends AccessibilityReportSnippet>
            extends OoiBaseBuilder<T, V> {

        private Certified mCertified;
        private Impairment mWalkingDisability;
        private Impairment mHearingImpairment;
        private Impairment mVisualImpairment;
        private Impairment mCognitiveDisability;

        protected AccessibilityReportBaseBuilder() {
            // Presets the type, so a fresh builder (from builder() or created by Jackson) yields
            // an accessibility report without the caller setting it.
            type(OoiType.ACCESSIBILITY_REPORT);
        }

        /**
         * Seeds the builder from an existing snippet: base fields go through super and the five
         * accessibility fields are copied here. A build() with no further calls therefore
         * reproduces the same values.
         */
        protected AccessibilityReportBaseBuilder(AccessibilityReportSnippet snippet) {
            super(snippet);
            mCertified = snippet.mCertified;
            mWalkingDisability = snippet.mWalkingDisability;
            mHearingImpairment = snippet.mHearingImpairment;
            mVisualImpairment = snippet.mVisualImpairment;
            mCognitiveDisability = snippet.mCognitiveDisability;
        }

        /**
         * The certification details.
         */
        @JsonProperty("certified")
        public T certified(Certified mCertified) {
            // The parameter shadows the field, so the this. prefix is what makes the write reach
            // the builder field. Without it the parameter would be assigned to itself and the
            // value lost.
            this.mCertified = mCertified;

            return self();
        }

        /**
         * Walking disability.
         */
        @JsonProperty("walkingDisability")
        public T walkingDisability(Impairment mWalkingDisability) {
            this.mWalkingDisability = mWalkingDisability;

            return self();
        }

        /**
         * Hearing impairment.
         */
        @JsonProperty("hearingImpairment")
        public T hearingImpairment(Impairment mHearingImpairment) {
            this.mHearingImpairment = mHearingImpairment;

            return self();
        }

        /**
         * Visual impairment.
         */
        @JsonProperty("visualImpairment")
        public T visualImpairment(Impairment mVisualImpairment) {
            this.mVisualImpairment = mVisualImpairment;

            return self();
        }

        /**
         * Cognitive disability.
         */
        @JsonProperty("cognitiveDisability")
        public T cognitiveDisability(Impairment mCognitiveDisability) {
            this.mCognitiveDisability = mCognitiveDisability;

            return self();
        }
    }

    public static final class Builder extends AccessibilityReportBaseBuilder<Builder, AccessibilityReportSnippet> {

        public Builder() {}

        public Builder(AccessibilityReportSnippet snippet) {
            super(snippet);
        }

        @Override
        public AccessibilityReportSnippet build() {
            // Each call returns a new snippet, so one builder can produce several snippets.
            return new AccessibilityReportSnippet(this);
        }

        @Override
        protected Builder self() {
            // Returning this binds T to Builder, so the inherited setters chain with the concrete
            // type and still reach build().
            return this;
        }
    }
}
