/*
 * Lists the channels an announcement can target; each constant's @JsonProperty name is the string
 * Jackson reads and writes for it.
 */
package com.zendelix.sdk.objects.navigation;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Interested output channel for the announcement
 */
@SuppressWarnings("unused")
public enum OutputChannel {

    /**
     * Map
     */
    @JsonProperty("map")
    MAP("map"),

    /**
     * User interface
     */
    @JsonProperty("ui")
    UI("ui"),

    /**
     * Speech
     */
    @JsonProperty("speech")
    SPEECH("speech"),

    /**
     * Watch
     */
    @JsonProperty("watch")
    WATCH("watch");

    /**
     * Holds the same string as the JSON name, for use in code.
     */
    public final String mRawValue;

    OutputChannel(String rawValue) {
        mRawValue = rawValue;
    }

}
