/*
 * Holds a landing-page snippet whose only own field is a teaser text, added to the fields kept by
 * Ooi. Instances are made only through the nested Builder, which Jackson also uses to read JSON
 * because of the JsonDeserialize annotation. A new builder presets the type to LANDING_PAGE, and
 * newBuilder starts from an existing snippet's values so a changed copy can be derived.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * An OOI snippet object of the type LANDING_PAGE.
 *
 */
@JsonDeserialize(builder = LandingPageSnippet.Builder.class)
public class LandingPageSnippet extends Ooi {

    private final String mTeaserText;

    /**
     * The teaser text of the landing page.
     *
     * @return teaser text
     */
    public String getTeaserText() {
        return mTeaserText;
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // Passing this lets Java pick the action's handle overload for this class at compile time,
        // so each snippet type reaches its own handler.
        action.handle(this);
    }

    @Override
    public boolean isValid() {
        // The teaser text is not required: a snippet with id, title and type set is valid even
        // when its teaser text is null.
        return getId() != null && getTitle() != null && getType() != null;
    }

    // ----------------------------------------------------------------------

    protected LandingPageSnippet(LandingPageBaseBuilder<?, ? extends LandingPageSnippet> builder) {
        super(builder);

        this.mTeaserText = builder.mTeaserText;
    }

    public static LandingPageBaseBuilder<?, ? extends LandingPageSnippet> builder() {
        return new Builder();
    }

    @Override
    public LandingPageBaseBuilder<?, ? extends LandingPageSnippet> newBuilder() {
        return new Builder(this);
    }

    // Nested builder base class

    public static abstract class LandingPageBaseBuilder<T extends LandingPageBaseBuilder<T, V>, V extends LandingPageSnippet>
            extends Ooi.OoiBaseBuilder<T, V> {
        private String mTeaserText;

        protected LandingPageBaseBuilder() {
            type(OoiType.LANDING_PAGE);
        }

        protected LandingPageBaseBuilder(LandingPageSnippet source) {
            super(source);

            this.mTeaserText = source.mTeaserText;
        }

        @JsonProperty("teaserText")
        public T teaserText(String teaserText) {
            this.mTeaserText = teaserText;
            return self();
        }
    }

    // Nested builder class

    public static final class Builder extends LandingPageBaseBuilder<Builder, LandingPageSnippet> {
        public Builder() {}

        public Builder(LandingPageSnippet source) {
            super(source);
        }

        @Override
        public LandingPageSnippet build() {
            return new LandingPageSnippet(this);
        }

        /**
         * Returning this typed as Builder is how the inherited setters, which return T, hand back
         * the concrete builder for chaining.
         */
        @Override
        protected Builder self() {
            return this;
        }
    }

}
