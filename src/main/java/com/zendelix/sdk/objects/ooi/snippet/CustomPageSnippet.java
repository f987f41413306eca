/*
 * Represents a custom page whose only data of its own is a teaser text. Everything else comes from
 * Ooi and its builder. The builder gathers values from code or from Jackson through the
 * @JsonProperty setter, build() passes the builder to the protected constructor, and newBuilder()
 * turns a page back into a builder.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Base class for custom pages.
 */
@JsonDeserialize(builder = CustomPageSnippet.Builder.class)
public class CustomPageSnippet extends Ooi {

    private final String mTeaserText;

    /**
     * Summary of the page.
     */
    @Nullable
    public String getTeaserText() {
        return mTeaserText;
    }

    @Override
    public void apply(OoiSnippetAction ooiSnippetAction) {
        ooiSnippetAction.handle(this);
    }

    @Override
    public boolean isValid() {
        // No page-specific field is required: id, title and type are enough, and teaserText may
        // stay null.
        return getId() != null && getTitle() != null && getType() != null;
    }


    protected CustomPageSnippet(@NonNull CustomPageBaseBuilder<?,
        ? extends CustomPageSnippet> builder) {
        super(builder);

        mTeaserText = builder.mTeaserText;
    }

    @NonNull
    public static CustomPageBaseBuilder<?, ? extends CustomPageSnippet> builder() {
        return new Builder();
    }

    @NonNull
    @Override
    public CustomPageBaseBuilder<?, ? extends CustomPageSnippet> newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends CustomPageBaseBuilder<Builder, CustomPageSnippet> {

        public Builder() {
            super();
        }

        public Builder(CustomPageSnippet base) {
            super(base);
        }

        @NonNull
        @Override
        public CustomPageSnippet build() {
            return new CustomPageSnippet(this);
        }

        @NonNull
        @Override
        protected Builder self() {
            return this;
        }

    }

    /**
     * Self-typed builder. T lets inherited setters return the concrete builder, and V is the page
     * type that build() creates.
     */
    public abstract static class CustomPageBaseBuilder<T extends CustomPageBaseBuilder<T, V>, V extends CustomPageSnippet>
        extends OoiBaseBuilder<T, V> {

        private String mTeaserText;

        protected CustomPageBaseBuilder() {
            // New builders start as custom pages. The copy constructor does not set the type
            // itself.
            type(OoiType.CUSTOM_PAGE);
        }

        protected CustomPageBaseBuilder(CustomPageSnippet base) {
            super(base);

            mTeaserText = base.mTeaserText;
        }

        @JsonProperty("teaserText")
        public T teaserText(@Nullable String teaserText) {
            mTeaserText = teaserText;
            return self();
        }

    }

}
