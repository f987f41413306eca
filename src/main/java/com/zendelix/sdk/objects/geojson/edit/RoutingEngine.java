/*
 * Names the routing engines and their JSON strings, and from looks up an engine by that string.
 * The Routing builder falls back to UNKNOWN when no engine is set.
 */
package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum RoutingEngine {
    @JsonProperty("zendelix")
    ZENDELIX("zendelix"),
    @JsonProperty("google")
    GOOGLE("google"),
    @JsonProperty("osrm")
    OSRM("osrm"),
    @JsonProperty("unknown")
    UNKNOWN("unknown");

    public final String mRawValue;

    RoutingEngine(String rawValue) {
        mRawValue = rawValue;
    }

    /**
     * The loop compares raw strings exactly, so "Google" or null gives null instead of UNKNOWN.
     */
    public static RoutingEngine from(final String value) {
        for (RoutingEngine routingEngine : values()) {
            if (routingEngine.mRawValue.equals(value)) {
                return routingEngine;
            }
        }
        return null;
    }
}
