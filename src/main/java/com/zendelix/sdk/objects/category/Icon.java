/*
 * Holds an icon's URL and an optional color, built through Builder, which Jackson also uses to
 * read the url and color keys.
 */
package com.zendelix.sdk.objects.category;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Object that represents the value of the icon field in categories.
 */
@JsonDeserialize(builder = Icon.Builder.class)
public class Icon implements Validatable {

    private final String mUrl;
    private final String mColor;

    public String getUrl() { return mUrl; }

    /**
     * Uses the URL as the identifier; JsonIgnore keeps it from being written as a separate id key
     * next to url.
     */
    @JsonIgnore
    public String getId() { return mUrl; }

    public String getColor() { return mColor; }

    /**
     * Only the URL is required; color may be null.
     */
    @Override
    public boolean isValid() {
        return mUrl != null;
    }

    private Icon(final Builder builder) {
        mUrl = builder.mUrl;
        mColor = builder.mColor;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Copies both fields into a new builder so a changed icon can be built without touching this
     * one.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {
        private String mUrl;
        private String mColor;

        public Builder() {}

        public Builder(final Icon icon) {
            mUrl = icon.mUrl;
            mColor = icon.mColor;
        }

        @JsonProperty("url")
        public Builder url(final String url) {
            mUrl = url;
            return this;
        }

        @JsonProperty("color")
        public Builder color(final String color) {
            mColor = color;
            return this;
        }

        public Icon build() { return new Icon(this); }
    }
}
