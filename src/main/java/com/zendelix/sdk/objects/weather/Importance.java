package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An enumeration describing the importance of a severity.
 */
public enum Importance {

    /** A low importance. */
    @JsonProperty("low") LOW("low"),

    /** A moderate importance. */
    @JsonProperty("moderate") MODERATE("moderate"),

    /** A high importance. */
    @JsonProperty("high") HIGH("high"),

    /** An extreme importance. */
    @JsonProperty("extreme") EXTREME("extreme");

    public final String mRawValue;

    private Importance(String rawValue) {
        this.mRawValue = rawValue;
    }
}
