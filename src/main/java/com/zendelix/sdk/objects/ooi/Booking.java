/*
 * Immutable pair of an href and a title read from JSON through the Builder, with isValid letting
 * callers reject entries that lack either value.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

@SuppressWarnings({"unused", "WeakerAccess"})
@JsonDeserialize(builder = Booking.Builder.class)
public class Booking implements Validatable {

    private final String mHref;

    private final String mTitle;


    public String getHref() {
        return mHref;
    }

    public String getTitle() {
        return mTitle;
    }


    // Checks only for null, so an empty href or title still counts as valid, while a Booking read
    // from JSON without a "title" key fails.
    @Override
    public boolean isValid() {
        return mHref != null
                && mTitle != null;
    }


    private Booking(Builder builder) {
        this.mHref = builder.mHref;
        this.mTitle = builder.mTitle;
    }


    public static Builder builder() {
        return new Builder();
    }

    // Returns a Builder preloaded with both values, for deriving a changed copy.
    public Builder newBuilder() {
        return new Builder(this);
    }


    public static final class Builder {

        private String mHref;

        private String mTitle;


        /**
         * Leaves both fields null, so build() without any setter call gives an invalid Booking.
         */
        public Builder() {
        }

        public Builder(Booking booking) {
            this.mHref = booking.mHref;
            this.mTitle = booking.mTitle;
        }


        @JsonProperty("href")
        public Builder href(String href) {
            this.mHref = href;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            this.mTitle = title;
            return this;
        }


        public Booking build() {
            return new Booking(this);
        }

    }

}
