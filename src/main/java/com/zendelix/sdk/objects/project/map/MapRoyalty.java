/*
 * Enumerates the royalty kinds a raster map may carry, each bound to its JSON string and keeping
 * that string in mRawValue.
 */
package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum MapRoyalty {
    @JsonProperty("online")
    ONLINE("online"),

    @JsonProperty("offline")
    OFFLINE("offline");

    public final String mRawValue;

    MapRoyalty(String rawValue) {
        this.mRawValue = rawValue;
    }
}
