package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * A textual restriction.
 */
@SuppressWarnings("WeakerAccess")
@JsonDeserialize(builder = Restriction.Builder.class)
public class Restriction
        implements Validatable {

    private final String mText;

    public String getText() { return mText; }

    /**
     * Only null is rejected. An empty string still counts as valid.
     */
    @Override
    public boolean isValid() {
        return mText != null;
    }

    /**
     * The text is stored exactly as given, with no trimming or checks.
     */
    private Restriction(final Builder builder) {
        mText = builder.mText;
    }

    /**
     * Creates a builder for this class.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Creates a builder based on an existing instance.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Enables the creation of instances with a fluent interface.
     */
    public static final class Builder {

        private String mText;

        public Builder() {}

        public Builder(final Restriction original) {
            mText = original.mText;
        }

        @JsonProperty("text")
        public Builder text(String text) {
            mText = text;
            return this;
        }

        public Restriction build() {
            return new Restriction(this);
        }

    }

}
