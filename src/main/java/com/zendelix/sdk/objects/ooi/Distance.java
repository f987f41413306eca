/*
 * Groups optional track, total, flat, uphill and downhill distances as boxed Integers,
 * deserialized by Jackson through the nested Builder. Boxing lets a missing distance stay null
 * rather than look like 0. The NON_NULL setting on each getter then leaves that property out of
 * serialized JSON. No field is required or validated, and newBuilder copies all five values into a
 * fresh builder so one can be changed on a copy.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/** Container for a few kinds of distances. */
@JsonDeserialize(builder = Distance.Builder.class)
public class Distance {
    private final Integer mTrack;
    private final Integer mTotal;
    private final Integer mFlat;
    private final Integer mUpHill;
    private final Integer mDownHill;

    /** The track distance. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Integer getTrack() {
        // Null when the track key was absent or null. A zero distance is returned as 0 and still
        // serialized.
        return mTrack;
    }

    /** The total distance. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Integer getTotal() {
        return mTotal;
    }

    /** The flat distance. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Integer getFlat() {
        return mFlat;
    }

    /** The uphill distance. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Integer getUpHill() {
        return mUpHill;
    }

    /** The downhill distance. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Integer getDownHill() {
        return mDownHill;
    }

    /**
     * Copies each value as is, with no defaulting, so an unset setter leaves its getter returning
     * null.
     */
    private Distance(Builder builder) {
        mTrack = builder.mTrack;
        mTotal = builder.mTotal;
        mFlat = builder.mFlat;
        mUpHill = builder.mUpHill;
        mDownHill = builder.mDownHill;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {
        private Integer mTrack;
        private Integer mTotal;
        private Integer mFlat;
        private Integer mUpHill;
        private Integer mDownHill;

        public Builder() {
        }

        public Builder(Distance distance) {
            mTrack = distance.mTrack;
            mTotal = distance.mTotal;
            mFlat = distance.mFlat;
            mUpHill = distance.mUpHill;
            mDownHill = distance.mDownHill;
        }

        @JsonProperty("track")
        public Builder track(Integer track) {
            mTrack = track;
            return this;
        }

        @JsonProperty("total")
        public Builder total(Integer total) {
            mTotal = total;
            return this;
        }

        @JsonProperty("flat")
        public Builder flat(Integer flat) {
            mFlat = flat;
            return this;
        }

        @JsonProperty("upHill")
        public Builder upHill(Integer upHill) {
            mUpHill = upHill;
            return this;
        }

        @JsonProperty("downHill")
        public Builder downHill(Integer downHill) {
            mDownHill = downHill;
            return this;
        }

        /**
         * Each call builds a new instance from the current builder values, so one builder can
         * produce several Distance objects.
         */
        public Distance build() {
            return new Distance(this);
        }
    }

}
