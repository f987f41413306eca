/*
 * Carries a color and a last-update value as plain strings, deserialized by Jackson through the
 * nested Builder with no checks or defaults. newBuilder copies both fields into a fresh builder so
 * an altered copy can be made.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Details.Builder.class)
public class Details {
    private final String mColor;
    private final String mLastUpdateAt;

    public String getColor() {
        return mColor;
    }

    public String getLastUpdateAt() {
        return mLastUpdateAt;
    }

    private Details(Builder builder) {
        mColor = builder.mColor;
        mLastUpdateAt = builder.mLastUpdateAt;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {
        private String mColor;
        private String mLastUpdateAt;

        public Builder() {
        }

        public Builder(Details details) {
            mColor = details.mColor;
            mLastUpdateAt = details.mLastUpdateAt;
        }

        @JsonProperty("color")
        public Builder color(String color) {
            mColor = color;
            return this;
        }

        /**
         * Bound to the JSON key lastUpdatedAt. The value is kept as the raw string and never
         * parsed into a date or time type.
         */
        @JsonProperty("lastUpdatedAt")
        public Builder lastupdatedat(String lastUpdateAt) {
            mLastUpdateAt = lastUpdateAt;
            return this;
        }

        public Details build() {
            return new Details(this);
        }
    }

}
