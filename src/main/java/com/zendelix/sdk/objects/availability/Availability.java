/*
 * Immutable value holding a date, a total given both as a number and as text, and a URL. It is
 * built only through its Builder, which Jackson also uses to deserialize JSON by matching the
 * "date", "numTotal", "textTotal" and "url" keys to the builder setters. Neither the builder nor
 * the constructor checks anything, so callers rely on isValid after building.
 */
package com.zendelix.sdk.objects.availability;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

@JsonDeserialize(builder = Availability.Builder.class)
public class Availability implements Validatable {

    private final String mDate;

    private final Integer mNumTotal;

    private final String mTextTotal;

    private final String mUrl;

    public String getDate() {
        return mDate;
    }

    public int getNumTotal() {
        // Falls back to 0 when the total was never set. Since isValid demands a non-null total, a
        // 0 from this getter on a valid object is a real zero, not a missing value.
        return (mNumTotal != null) ? mNumTotal : 0;
    }

    public String getTextTotal() {
        return mTextTotal;
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public boolean isValid() {
        // All four fields must be present. The number and its text form are checked independently,
        // never against each other, so mismatched values still pass.
        return (mDate != null) && (mNumTotal != null) && (mTextTotal != null) && (mUrl != null);
    }

    private Availability(Builder builder) {
        mDate = builder.mDate;
        mNumTotal = builder.mNumTotal;
        mTextTotal = builder.mTextTotal;
        mUrl = builder.mUrl;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Seeds a new builder with this object's values, so one field can be changed while the others
     * carry over unchanged.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static class Builder {

        private String mDate;
        private Integer mNumTotal;
        private String mTextTotal;
        private String mUrl;

        public Builder() {}

        public Builder(Availability availability) {
            this.mDate = availability.mDate;
            this.mNumTotal = availability.mNumTotal;
            this.mTextTotal = availability.mTextTotal;
            this.mUrl = availability.mUrl;
        }

        @JsonProperty("date")
        public Builder date(String date) {
            this.mDate = date;
            return this;
        }

        @JsonProperty("numTotal")
        public Builder numTotal(Integer numTotal) {
            this.mNumTotal = numTotal;
            return this;
        }

        @JsonProperty("textTotal")
        public Builder textTotal(String textTotal) {
            this.mTextTotal = textTotal;
            return this;
        }

        @JsonProperty("url")
        public Builder url(String url) {
            this.mUrl = url;
            return this;
        }

        public Availability build() {
            return new Availability(this);
        }

    }

}
