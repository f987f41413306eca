/*
 * Holds a from/to pair as two raw strings, which Jackson fills through the nested Builder and
 * build() copies into an immutable Time. Neither value is parsed, so no format is checked, nothing
 * ensures that from comes before to, and either value may be null.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Time related information
 */
@JsonDeserialize(builder = Time.Builder.class)
public
class Time
{
    private final String mFrom;
    private final String mTo;

    public String getFrom() {
        return mFrom;
    }

    public String getTo() {
        return mTo;
    }

    private Time(final Builder builder) {
        mFrom = builder.mFrom;
        mTo = builder.mTo;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final
    class Builder
    {
        private String mFrom;
        private String mTo;

        public Builder() {}

        public Builder(final Time other) {
            mFrom = other.mFrom;
            mTo = other.mTo;
        }

        /**
         * Mapped from the JSON key "from"; any string, including null, is accepted as is.
         */
        @JsonProperty("from")
        public Builder from(final String from) {
            mFrom = from;
            return this;
        }

        @JsonProperty("to")
        public Builder to(final String to) {
            mTo = to;
            return this;
        }

        public Time build() {
            return new Time(this);
        }
    }
}
