/*
 * Names the routing modes and the JSON strings Jackson uses for them. When no mode is set, the
 * Routing builder falls back to ACTIVITY.
 */
package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum RoutingMode {
    @JsonProperty("activity")
    ACTIVITY("activity"),
    @JsonProperty("fast")
    FAST("fast"),
    @JsonProperty("flat")
    FLAT("flat"),
    @JsonProperty("short")
    SHORT("short");

    public final String mRawValue;

    RoutingMode(String rawValue) {
        mRawValue = rawValue;
    }

    /**
     * Returns the first constant whose raw string equals the value exactly, for example "flat"
     * gives FLAT; any other value, or null, returns null.
     */
    public static RoutingMode from(final String value) {
        for (RoutingMode routingMode : values()) {
            if (routingMode.mRawValue.equals(value)) {
                return routingMode;
            }
        }
        return null;
    }
}
