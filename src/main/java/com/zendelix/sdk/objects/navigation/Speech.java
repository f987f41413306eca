/*
 * Carries the spoken texts for a crossing as three optional strings, built through the nested
 * Builder that Jackson also uses when reading JSON. Validity depends on the text for the crossing
 * itself and nothing else.
 */
package com.zendelix.sdk.objects.navigation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Represents texts for guided voice generation.
 */
@JsonDeserialize(builder = Speech.Builder.class)
public class Speech implements Validatable {

    private final String mBeforeCrossing;

    private final String mAtCrossing;

    private final String mAfterCrossing;

    public String getBeforeCrossing() {
        return mBeforeCrossing;
    }

    public String getAtCrossing() {
        return mAtCrossing;
    }

    public String getAfterCrossing() {
        return mAfterCrossing;
    }

    @Override
    public boolean isValid() {
        // Only the at-crossing text is required, so a speech with before and after texts but no
        // at-crossing text is invalid, while one with only the at-crossing text is valid.
        return mAtCrossing != null;
    }

    /**
     * Copies the three strings from the builder without any check, so an invalid speech can still
     * be built and has to be caught with isValid().
     */
    private Speech(Builder builder) {
        this.mBeforeCrossing = builder.mBeforeCrossing;
        this.mAtCrossing = builder.mAtCrossing;
        this.mAfterCrossing = builder.mAfterCrossing;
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
     * A builder for {@link Speech} instances
     */
    @SuppressWarnings("unused")
    public static final class Builder {

        private String mBeforeCrossing;

        private String mAtCrossing;

        private String mAfterCrossing;

        /**
         * All three texts start null, so a builder used with no setter calls produces a speech
         * whose isValid() returns false.
         */
        public Builder() {
        }

        public Builder(Speech instance) {
            this.mBeforeCrossing = instance.mBeforeCrossing;
            this.mAtCrossing = instance.mAtCrossing;
            this.mAfterCrossing = instance.mAfterCrossing;
        }

        @JsonProperty("beforeCrossing")
        public Builder beforeCrossing(String beforeCrossing) {
            this.mBeforeCrossing = beforeCrossing;
            return this;
        }

        @JsonProperty("atCrossing")
        public Builder atCrossing(String atCrossing) {
            this.mAtCrossing = atCrossing;
            return this;
        }

        @JsonProperty("afterCrossing")
        public Builder afterCrossing(String afterCrossing) {
            this.mAfterCrossing = afterCrossing;
            return this;
        }

        public Speech build() {
            return new Speech(this);
        }

    }

}
