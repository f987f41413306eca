/*
 * Holds a ticket price entry, a title plus adult and child price texts, as an immutable value that
 * Jackson fills through the nested Builder, and reports its validity through Validatable. build()
 * copies the three builder values into final fields, and newBuilder() seeds a builder from an
 * existing instance to make a modified copy.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Ticket price related information
 */
@JsonDeserialize(builder = TicketPriceInfo.Builder.class)
public
class TicketPriceInfo implements Validatable
{
    private final String mTitle;
    private final String mAdultPriceText;
    private final String mChildPriceText;

    public String getTitle() {
        return mTitle;
    }

    public String getAdultPriceText() {
        return mAdultPriceText;
    }

    public String getChildPriceText() {
        return mChildPriceText;
    }

    /**
     * Valid means only that a title is present: either price text may be null, and an empty title
     * still counts as valid because only null is rejected.
     */
    @Override
    public boolean isValid() {
        return mTitle != null;
    }

    private TicketPriceInfo(final Builder builder) {
        mTitle = builder.mTitle;
        mAdultPriceText = builder.mAdultPriceText;
        mChildPriceText = builder.mChildPriceText;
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
        private String mTitle;
        private String mAdultPriceText;
        private String mChildPriceText;

        public Builder() {}

        public Builder(final TicketPriceInfo other) {
            mTitle = other.mTitle;
            mAdultPriceText = other.mAdultPriceText;
            mChildPriceText = other.mChildPriceText;
        }

        @JsonProperty("title")
        public Builder title(final String title) {
            mTitle = title;
            return this;
        }

        @JsonProperty("adultPriceText")
        public Builder adultPriceText(final String adultPriceText) {
            mAdultPriceText = adultPriceText;
            return this;
        }

        @JsonProperty("childPriceText")
        public Builder childPriceText(final String childPriceText) {
            mChildPriceText = childPriceText;
            return this;
        }

        /**
         * Builds without calling isValid, so the result can lack a title; callers check isValid()
         * afterwards.
         */
        public TicketPriceInfo build() {
            return new TicketPriceInfo(this);
        }
    }
}
