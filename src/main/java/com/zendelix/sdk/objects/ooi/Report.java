/*
 * Bundles Texts, a list of Danger entries and a Valid value, assembled through a fluent Builder
 * that Jackson fills from "texts", "dangers" and "valid". The dangers list passes through
 * CollectionUtils.safeCopy on build() and when a builder starts from an existing report. Texts and
 * valid are passed along by reference.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * A report with texts, dangers and validity information.
 */
@SuppressWarnings("WeakerAccess")
@JsonDeserialize(builder = Report.Builder.class)
public class Report
        implements Validatable {

    private final Texts mTexts;
    private final List<Danger> mDangers;
    private final Valid mValid;

    public Texts getTexts() { return mTexts; }

    public List<Danger> getDangers() { return mDangers; }

    public Valid getValid() { return mValid; }

    @Override
    public boolean isValid() {
        // Only the presence of the Valid value counts, so a report with no texts and no dangers
        // still passes as long as valid was set.
        return mValid != null;
    }

    private Report(final Builder builder) {
        mTexts = builder.mTexts;
        mDangers = CollectionUtils.safeCopy(builder.mDangers);
        mValid = builder.mValid;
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

        private Texts mTexts;
        private List<Danger> mDangers;
        private Valid mValid;

        public Builder() {}

        public Builder(final Report original) {
            mTexts = original.mTexts;
            // The dangers list goes through safeCopy here too, while texts and valid are reused by
            // reference, so a report rebuilt from newBuilder() holds the same Texts and Valid
            // objects as the original.
            mDangers = CollectionUtils.safeCopy(original.mDangers);
            mValid = original.mValid;
        }

        @JsonProperty("texts")
        public Builder texts(Texts texts) {
            mTexts = texts;
            return this;
        }

        @JsonProperty("dangers")
        public Builder dangers(List<Danger> dangers) {
            mDangers = dangers;
            return this;
        }

        @JsonProperty("valid")
        public Builder valid(Valid valid) {
            mValid = valid;
            return this;
        }

        public Report build() {
            return new Report(this);
        }

    }

}
