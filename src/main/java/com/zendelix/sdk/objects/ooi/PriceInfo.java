/*
 * Immutable price record holding an optional numeric price, a currency, formatted price text, a
 * provider price id, a name and a user access flag. Jackson deserializes it through
 * PriceInfo.Builder by matching JSON keys to the @JsonProperty setters and then calling build,
 * which hands the builder to the private constructor. newBuilder seeds a Builder with every
 * current value, so a single field can be replaced and a fresh PriceInfo built while the original
 * stays unchanged.
 */
package com.zendelix.sdk.objects.ooi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Model for price information
 */
@JsonDeserialize(builder = PriceInfo.Builder.class)
public class PriceInfo {

    /**
     * A boxed Integer, so a missing price is null rather than 0; price(null) or an absent key
     * leaves it null.
     */
    private final Integer mPrice;

    @Nullable
    private final String mCurrency;

    @Nullable
    private final String mPriceText;

    @Nullable
    private final String mPriceId;

    @Nullable
    private final String mName;

    /**
     * Primitive, so it is false unless userAccess(true) is called.
     */
    private final boolean mUserAccess;

    /**
     * The price included without giving specific language
     *
     * @return the price
     */
    @Nullable
    public Integer getPrice() {
        return mPrice;
    }

    /**
     * Price currency
     *
     * @return the currency
     */
    @Nullable
    public String getCurrency() {
        return mCurrency;
    }

    /**
     * Formatted string price include currency in user defined language.
     *
     * @return the priceText
     */
    @Nullable
    public String getPriceText() {
        return mPriceText;
    }

    /**
     * Identifier of price from price provider
     *
     * @return the priceId
     */
    @Nullable
    public String getPriceId() {
        return mPriceId;
    }

    /**
     * Name representing price included in all languages
     *
     * @return the name
     */
    @Nullable
    public String getName() {
        return mName;
    }

    /**
     * User has permission
     *
     * @return the userAccess
     */
    public boolean isUserAccess() {
        return mUserAccess;
    }

    /**
     * Copies each builder field without checks, and every String and the price may be null. For
     * example, builder().currency("EUR").build() gives a PriceInfo with currency EUR, price null
     * and userAccess false.
     */
    private PriceInfo(@NonNull Builder builder) {

        mPrice = builder.mPrice;
        mCurrency = builder.mCurrency;
        mPriceText = builder.mPriceText;
        mPriceId = builder.mPriceId;
        mName = builder.mName;
        mUserAccess = builder.mUserAccess;
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    @NonNull
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private Integer mPrice;
        private String mCurrency;
        private String mPriceText;
        private String mPriceId;
        private String mName;
        private boolean mUserAccess;

        public Builder() {
        }

        /**
         * Copies all six fields from original; together with newBuilder this is the way to derive
         * a changed copy, since PriceInfo has no setters.
         */
        public Builder(@NonNull PriceInfo original) {
            mPrice = original.mPrice;
            mCurrency = original.mCurrency;
            mPriceText = original.mPriceText;
            mPriceId = original.mPriceId;
            mName = original.mName;
            mUserAccess = original.mUserAccess;
        }

        @JsonProperty("price")
        @NonNull
        public Builder price(Integer value) {
            // Setters overwrite the previous value and return this, so a later call for the same
            // key wins.
            this.mPrice = value;
            return this;
        }

        @JsonProperty("currency")
        @NonNull
        public Builder currency(String value) {
            this.mCurrency = value;
            return this;
        }

        @JsonProperty("priceText")
        @NonNull
        public Builder priceText(String value) {
            this.mPriceText = value;
            return this;
        }

        @JsonProperty("priceId")
        @NonNull
        public Builder priceId(String value) {
            this.mPriceId = value;
            return this;
        }

        @JsonProperty("name")
        @NonNull
        public Builder name(String value) {
            this.mName = value;
            return this;
        }

        @JsonProperty("userAccess")
        @NonNull
        public Builder userAccess(boolean value) {
            this.mUserAccess = value;
            return this;
        }

        public PriceInfo build() {
            return new PriceInfo(this);
        }
    }
}
