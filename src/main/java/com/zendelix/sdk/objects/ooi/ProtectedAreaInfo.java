/*
 * Holds extra data for a protected area: rule tags, an IUCN category string, an area size and a
 * list of restrictions. Jackson builds it through ProtectedAreaInfo.Builder and its @JsonProperty
 * setters, then build hands the builder to the private constructor, which runs both lists through
 * CollectionUtils.safeCopy. The class has no static builder or newBuilder, so callers create new
 * Builder() directly or use the copy constructor Builder(instance).
 */
package com.zendelix.sdk.objects.ooi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * API domain model representing additional protected area info
 */
@JsonDeserialize(builder = ProtectedAreaInfo.Builder.class)
public class ProtectedAreaInfo {

    @Nullable
    private final List<Tag> mRules;

    @Nullable
    private final String mCategoryIUCN;

    @Nullable
    private final Double mArea;

    @Nullable
    private final List<Restriction> mRestrictions;

    /**
     * List of has* tags
     *
     * @return the rules
     */
    @Nullable
    public List<Tag> getRules() {
        return mRules;
    }

    /**
     * IUCN protection categorization
     *
     * @return the categoryIUCN
     */
    @Nullable
    public String getCategoryIUCN() {
        return mCategoryIUCN;
    }

    /**
     * Size of the protection area in square meter
     *
     * @return the area
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Nullable
    public Double getArea() {
        // Turns values that are not finite numbers into null, so that with NON_NULL the area key
        // is left out when serializing. For example, 1250.5 is returned as is, while Double.NaN or
        // Double.POSITIVE_INFINITY gives null.
        if (mArea == null || mArea.isNaN() || mArea.isInfinite()) {
            return null;
        }
        return mArea;
    }

    /**
     * List of the restrictions
     *
     * @return the restrictions
     */
    @Nullable
    public List<Restriction> getRestrictions() {
        return mRestrictions;
    }

    private ProtectedAreaInfo(@NonNull Builder builder) {

        mRules = CollectionUtils.safeCopy(builder.mRules);
        mCategoryIUCN = builder.mCategoryIUCN;
        mArea = builder.mArea;
        mRestrictions = CollectionUtils.safeCopy(builder.mRestrictions);
    }

    public static final class Builder {

        private List<Tag> mRules;
        private String mCategoryIUCN;
        private Double mArea;
        private List<Restriction> mRestrictions;

        public Builder() {
        }

        /**
         * Copies the raw mArea, not the filtered getArea result, so a NaN area survives a rebuild
         * and still reads as null through the getter.
         */
        public Builder(@NonNull ProtectedAreaInfo instance) {

            mRules = CollectionUtils.safeCopy(instance.mRules);
            mCategoryIUCN = instance.mCategoryIUCN;
            mArea = instance.mArea;
            mRestrictions = CollectionUtils.safeCopy(instance.mRestrictions);
        }

        @JsonProperty("rules")
        @NonNull
        public Builder rules(List<Tag> value) {
            mRules = value;
            return this;
        }

        @JsonProperty("categoryIUCN")
        @NonNull
        public Builder categoryIUCN(String value) {
            mCategoryIUCN = value;
            return this;
        }

        @JsonProperty("area")
        @NonNull
        public Builder area(Double value) {
            // Accepts any Double, including null, NaN and infinities; filtering happens only when
            // reading through getArea.
            mArea = value;
            return this;
        }

        @JsonProperty("restrictions")
        @NonNull
        public Builder restrictions(List<Restriction> value) {
            mRestrictions = value;
            return this;
        }

        @NonNull
        public ProtectedAreaInfo build() {
            return new ProtectedAreaInfo(this);
        }
    }
}
