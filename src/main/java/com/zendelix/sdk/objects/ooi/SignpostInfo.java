/*
 * Carries a Pole and a PlatformDataObject describing how a signpost is reached. Both are optional,
 * are held by reference, and are set through a fluent Builder that Jackson fills from "pole" and
 * "reachabilityType". Unlike most neighbouring classes it has no validity check, so any
 * combination builds, including all nulls.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.platformdata.PlatformDataObject;

/**
 * Additional signpost details of a poi.
 */
@SuppressWarnings("WeakerAccess")
@JsonDeserialize(builder = SignpostInfo.Builder.class)
public class SignpostInfo {

    private final Pole mPole;
    private final PlatformDataObject mReachabilityType;

    public Pole getPole() {
        return mPole;
    }

    /**
     * How can the signpost be reached?
     */
    public PlatformDataObject getReachabilityType() {
        return mReachabilityType;
    }

    private SignpostInfo(final Builder builder) {
        // Both values are taken from the builder as is, so an instance from builder().build()
        // returns null from both getters.
        mPole = builder.mPole;
        mReachabilityType = builder.mReachabilityType;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Enables the creation of instances with a fluent interface.
     */
    public static final class Builder {

        private Pole mPole;
        private PlatformDataObject mReachabilityType;

        public Builder() {
        }

        /**
         * Carries both references over, so newBuilder() can replace one field and keep the other.
         */
        public Builder(final SignpostInfo original) {
            mPole = original.mPole;
            mReachabilityType = original.mReachabilityType;
        }

        @JsonProperty("pole")
        public Builder pole(final Pole pole) {
            mPole = pole;
            return this;
        }

        @JsonProperty("reachabilityType")
        public Builder reachabilityType(final PlatformDataObject reachabilityType) {
            mReachabilityType = reachabilityType;
            return this;
        }

        public SignpostInfo build() {
            return new SignpostInfo(this);
        }
    }

}
