/*
 * Holds a top and bottom danger level plus an optional altitude, deserialized by Jackson through
 * the nested Builder. The no-argument builder, which Jackson also uses, starts top and bottom at
 * -1. So a JSON object missing those keys still builds a valid instance with -1 levels, and only
 * an explicit null makes isValid fail. The int getters also map a null level to -1, while altitude
 * stays nullable and is tested with hasAltitude.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

@JsonDeserialize(builder = DangerLevels.Builder.class)
public class DangerLevels implements Validatable {
    private final Integer mTop;
    private final Integer mBottom;
    private final Integer mAltitude;

    /** The top danger level. Defaults to -1. */
    public int getTop() {
        return mTop != null ? mTop : -1;
    }

    /** The bottom danger level. Defaults to -1. */
    public int getBottom() {
        return mBottom != null ? mBottom : -1;
    }

    /** Optional altitude. */
    public Integer getAltitude() {
        return mAltitude;
    }

    /**
     * Excluded from Jackson serialization, so it is not written as an extra property next to
     * altitude.
     */
    @JsonIgnore
    public boolean hasAltitude() {
        return mAltitude != null;
    }

    @Override
    public boolean isValid() {
        return mTop != null && mBottom != null;
    }

    private DangerLevels(Builder builder) {
        mTop = builder.mTop;
        mBottom = builder.mBottom;
        mAltitude = builder.mAltitude;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {
        private Integer mTop;
        private Integer mBottom;
        private Integer mAltitude;

        public Builder() {
            top(-1).bottom(-1).altitude(null);
        }

        /**
         * Copies the raw Integers, so a null level stays null here instead of becoming -1 as in
         * the no-argument builder.
         */
        public Builder(DangerLevels levels) {
            mTop = levels.mTop;
            mBottom = levels.mBottom;
            mAltitude = levels.mAltitude;
        }

        @JsonProperty("top")
        public Builder top(Integer top) {
            mTop = top;
            return this;
        }

        @JsonProperty("bottom")
        public Builder bottom(Integer bottom) {
            mBottom = bottom;
            return this;
        }

        @JsonProperty("altitude")
        public Builder altitude(Integer altitude) {
            mAltitude = altitude;
            return this;
        }

        public DangerLevels build() {
            return new DangerLevels(this);
        }
    }

}
