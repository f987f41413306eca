/*
 * Holds three string timestamps for creation and the validity window. Jackson reads them through
 * the Builder under the keys createdAt, validFrom and validTo. The values stay raw strings with no
 * parsing or ordering check, so a validFrom later than validTo is accepted. isValid needs
 * createdAt and validFrom, while validTo may be null.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Stores validity information.
 */
@JsonDeserialize(builder = Valid.Builder.class)
public class Valid implements Validatable {

    private final String mCreatedAt;
    private final String mValidFrom;
    private final String mValidTo;

    public String getCreatedAt() {
        return mCreatedAt;
    }

    public String getValidFrom() {
        return mValidFrom;
    }

    public String getValidTo() {
        return mValidTo;
    }

    @Override
    public boolean isValid() {
        // Example: only createdAt and validFrom set is valid, since an absent validTo is allowed;
        // dropping either of those two makes the object invalid.
        return mCreatedAt != null && mValidFrom != null;
    }

    private Valid(Builder builder) {
        mCreatedAt = builder.mCreatedAt;
        mValidFrom = builder.mValidFrom;
        mValidTo = builder.mValidTo;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(Valid.this);
    }

    public static final class Builder {

        private String mCreatedAt;
        private String mValidFrom;
        private String mValidTo;

        public Builder() {
        }

        /**
         * Copies all three references, so newBuilder().build() gives an equal instance and later
         * setter calls leave the source untouched.
         */
        public Builder(Valid value) {
            mCreatedAt = value.mCreatedAt;
            mValidFrom = value.mValidFrom;
            mValidTo = value.mValidTo;
        }

        /**
         * @see Valid#getCreatedAt()
         */
        @JsonProperty("createdAt")
        public Builder createdAt(String createdAt) {
            mCreatedAt = createdAt;
            return this;
        }

        /**
         * @see Valid#getValidFrom()
         */
        @JsonProperty("validFrom")
        public Builder validFrom(String validFrom) {
            mValidFrom = validFrom;
            return this;
        }

        /**
         * @see Valid#getValidTo()
         */
        @JsonProperty("validTo")
        public Builder validTo(String validTo) {
            mValidTo = validTo;
            return this;
        }

        public Valid build() {
            return new Valid(Builder.this);
        }

    }

}
