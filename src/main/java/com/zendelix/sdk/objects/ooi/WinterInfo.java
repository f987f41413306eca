/*
 * Holds winter-sport metadata: the set of cross-country skiing techniques and a last-grooming
 * value kept as a raw string. The Builder receives both from JSON, and the technique set passes
 * through CollectionUtils.safeCopy when an instance or a copy builder is made. There is no
 * validity check, so either value may be absent on a built instance.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

/**
 * Collection of metadata for winter sports.
 */
@JsonDeserialize(builder = WinterInfo.Builder.class)
public class WinterInfo {

    /**
     * Being a Set, equal techniques repeated in the JSON array are held only once.
     */
    private final Set<SkiingTechnique> mCrossCountrySkiingTechniques;
    /**
     * Not parsed into a date or time type; callers get the string exactly as it arrived.
     */
    private final String mLastGrooming;

    public Set<SkiingTechnique> getCrossCountrySkiingTechniques() {
        return mCrossCountrySkiingTechniques;
    }

    public String getLastGrooming() {
        return mLastGrooming;
    }

    private WinterInfo(Builder builder) {
        mCrossCountrySkiingTechniques = CollectionUtils.safeCopy(builder.mCrossCountrySkiingTechniques);
        mLastGrooming = builder.mLastGrooming;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(WinterInfo.this);
    }

    public static final class Builder {

        private Set<SkiingTechnique> mCrossCountrySkiingTechniques;
        private String mLastGrooming;

        public Builder() {
        }

        public Builder(WinterInfo value) {
            mCrossCountrySkiingTechniques = CollectionUtils.safeCopy(value.mCrossCountrySkiingTechniques);
            mLastGrooming = value.mLastGrooming;
        }

        /**
         * @see WinterInfo#getCrossCountrySkiingTechniques()
         */
        @JsonProperty("crossCountrySkiingTechniques")
        public Builder crossCountrySkiingTechniques(Set<SkiingTechnique> crossCountrySkiingTechniques) {
            // Keeps the set reference as passed; the constructor's safeCopy call is where the
            // built instance's value is produced.
            mCrossCountrySkiingTechniques = crossCountrySkiingTechniques;
            return this;
        }

        /**
         * @see WinterInfo#getLastGrooming()
         */
        @JsonProperty("lastGrooming")
        public Builder lastGrooming(String lastGrooming) {
            mLastGrooming = lastGrooming;
            return this;
        }

        public WinterInfo build() {
            return new WinterInfo(Builder.this);
        }

    }

}
