package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Waypoint;

/**
 * A snippet holding waypoint data. The only data is a {@link Waypoint} object with
 * everything that a caller decides to set into it.
 */
@JsonDeserialize(builder = WaypointSnippetData.Builder.class)
public class WaypointSnippetData implements OtherSnippetData {

    /**
     * The {@link Builder} for a {@link WaypointSnippetData}.
     *
     * @see #builder()
     * @see #newBuilder()
     */
    public static final class Builder {

        /**
         * Remains null unless waypoint(...) is called; build() passes null through unchanged.
         */
        private Waypoint mWaypoint;

        public Builder() {}

        /**
         * Carries over the same Waypoint reference, so the new builder and this object start with
         * one shared Waypoint instance.
         */
        public Builder(WaypointSnippetData waypointSnippetData) {
            mWaypoint = waypointSnippetData.mWaypoint;
        }

        /**
         * Set the {@link Waypoint} object.
         */
        @JsonProperty("waypoint")
        public Builder waypoint(Waypoint waypoint) {
            this.mWaypoint = waypoint;
            return this;
        }

        /**
         * Build the {@link WaypointSnippetData} with the current configuration of this builder.
         */
        public WaypointSnippetData build() {
            return new WaypointSnippetData(this);
        }

    }

    /**
     * The type is fixed to WAYPOINT and does not depend on the builder, so every instance reports
     * the same type.
     */
    @Override
    public Type getType() {
        return Type.WAYPOINT;
    }

    private final Waypoint mWaypoint;

    public Waypoint getWaypoint() {
        return mWaypoint;
    }

    /**
     * Takes whatever the builder holds, including null; nothing is validated here.
     */
    private WaypointSnippetData(Builder builder) {
        mWaypoint = builder.mWaypoint;
    }

    /**
     * Create a {@link Builder} to build a {@link WaypointSnippetData}.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Create a {@link Builder} with the values from this object.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

}
