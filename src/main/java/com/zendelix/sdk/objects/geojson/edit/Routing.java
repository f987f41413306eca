/*
 * Holds fixed routing settings: engine, mode, optional category name and optional speed. Jackson
 * builds it through Builder by property name, and the private constructor fills in defaults so
 * engine and mode are never null.
 */
package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Routing.Builder.class)
public class Routing {

    private final RoutingEngine mEngine;

    private final RoutingMode mMode;

    private final String mCategoryName;

    private final Double mSpeed;

    public RoutingEngine getEngine() {
        return mEngine;
    }

    public RoutingMode getMode() {
        return mMode;
    }

    public String getCategoryName() {
        return mCategoryName;
    }

    /**
     * Returns null if the speed is missing, NaN or infinite.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getSpeed() {
        // The stored speed is kept as given and filtered only here, so a speed of 0.0/0.0 (NaN)
        // reads as null and, under NON_NULL, is left out of the JSON.
        return (mSpeed != null && !mSpeed.isNaN() && !mSpeed.isInfinite()) ? mSpeed : null;
    }

    // MARK: Construction

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    private Routing(Builder builder) {
        // An unset engine becomes UNKNOWN and an unset mode becomes ACTIVITY; category name and
        // speed have no default and may stay null.
        mEngine = (builder.mEngine != null) ? builder.mEngine : RoutingEngine.UNKNOWN;
        mMode = (builder.mMode != null) ? builder.mMode : RoutingMode.ACTIVITY;
        mCategoryName = builder.mCategoryName;
        mSpeed = builder.mSpeed;
    }

    /**
     * Usage:
     * <pre>
     * {@code
     * Routing routing = Routing.builder()
     *                         .engine(RoutingEngine.ZENDELIX)
     *                         .mode(RoutingMode.ACTIVITY)
     *                         .speed(null)
     *                         .build();
     * }
     * </pre>
     */
    public final static class Builder {

        private RoutingEngine mEngine;
        private RoutingMode mMode;
        private String mCategoryName;
        private Double mSpeed;

        public Builder() {}

        /**
         * Copies the raw fields, not the getters, so a NaN or infinite speed carries over into the
         * next build unchanged.
         */
        public Builder(Routing source) {
            mEngine = source.mEngine;
            mMode = source.mMode;
            mCategoryName = source.mCategoryName;
            mSpeed = source.mSpeed;
        }

        @JsonProperty("engine")
        public Builder engine(RoutingEngine engine) {
            mEngine = engine;
            return this;
        }

        @JsonProperty("mode")
        public Builder mode(RoutingMode mode) {
            mMode = mode;
            return this;
        }

        @JsonProperty("categoryName")
        public Builder categoryName(String categoryName) {
            mCategoryName = categoryName;
            return this;
        }

        @JsonProperty("speed")
        public Builder speed(Double speed) {
            mSpeed = speed;
            return this;
        }

        /**
         * Each call makes a new Routing, and since every field holds an enum, String or Double,
         * later setter calls on the builder leave routings already built unchanged.
         */
        public Routing build() {
            return new Routing(this);
        }
    }
}
