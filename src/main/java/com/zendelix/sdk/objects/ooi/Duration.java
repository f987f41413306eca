/*
 * Holds a minimal duration as a primitive double plus moving, flat, downhill and uphill durations
 * as boxed Doubles, deserialized by Jackson through the nested Builder. Values are stored exactly
 * as given, and NaN and infinite values are filtered only in the sub-duration getters. newBuilder
 * copies the raw fields, so such a value survives a rebuild and is still hidden on read. The
 * minimal duration gets no such filtering.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Container for a couple of durations. The getters of the optional sub durations
 * return null for missing, NaN or infinite values.
 */
@JsonDeserialize(builder = Duration.Builder.class)
public class Duration {
    private final double mMinimal;
    private final Double mMoving;
    private final Double mFlat;
    private final Double mDownHill;
    private final Double mUpHill;

    /** The minimal duration. */
    public double getMinimal() {
        // Not filtered like the sub durations, so a NaN or infinite minimal is returned as is. An
        // absent minimal key leaves the primitive at 0.0.
        return mMinimal;
    }

    /** The moving time. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getMoving() {
        Double value = mMoving;
        // For example, a moving time of NaN or positive infinity reads back as null, which
        // NON_NULL then drops from serialized JSON. A value of 0.0 or a negative value passes
        // through unchanged.
        return (value != null && !value.isNaN() && !value.isInfinite()) ? value : null;
    }

    /** The flat time. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getFlat() {
        Double value = mFlat;
        return (value != null && !value.isNaN() && !value.isInfinite()) ? value : null;
    }

    /** The downhill time. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getDownHill() {
        Double value = mDownHill;
        return (value != null && !value.isNaN() && !value.isInfinite()) ? value : null;
    }

    /** The uphill time. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getUpHill() {
        Double value = mUpHill;
        return (value != null && !value.isNaN() && !value.isInfinite()) ? value : null;
    }

    private Duration(Builder builder) {
        mMinimal = builder.mMinimal;
        mMoving = builder.mMoving;
        mFlat = builder.mFlat;
        mDownHill = builder.mDownHill;
        mUpHill = builder.mUpHill;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {
        /**
         * Primitive, so it starts at 0.0 in both the builder and any Duration built without
         * calling minimal.
         */
        private double mMinimal;
        private Double mMoving;
        private Double mFlat;
        private Double mDownHill;
        private Double mUpHill;

        public Builder() {
        }

        /**
         * Copies the stored values, not the getters' filtered ones, so a NaN sub duration is
         * carried over.
         */
        public Builder(Duration duration) {
            mMinimal = duration.mMinimal;
            mMoving = duration.mMoving;
            mFlat = duration.mFlat;
            mDownHill = duration.mDownHill;
            mUpHill = duration.mUpHill;
        }

        @JsonProperty("minimal")
        public Builder minimal(double minimal) {
            mMinimal = minimal;
            return this;
        }

        @JsonProperty("moving")
        public Builder moving(Double moving) {
            mMoving = moving;
            return this;
        }

        @JsonProperty("flat")
        public Builder flat(Double flat) {
            mFlat = flat;
            return this;
        }

        @JsonProperty("downHill")
        public Builder downHill(Double downHill) {
            mDownHill = downHill;
            return this;
        }

        @JsonProperty("upHill")
        public Builder upHill(Double upHill) {
            mUpHill = upHill;
            return this;
        }

        public Duration build() {
            return new Duration(this);
        }
    }

}
