/*
 * Maps each input type to the exact string Jackson uses for it in JSON, and from turns such a
 * string back into its constant.
 */
package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum InputType {
    @JsonProperty("routing")
    ROUTING("routing"),
    @JsonProperty("GPX")
    GPX("GPX"),
    @JsonProperty("manual")
    MANUAL("manual"),
    @JsonProperty("recorded")
    RECORDED("recorded");

    public final String mRawValue;

    InputType(String rawValue) {
        mRawValue = rawValue;
    }

    /**
     * Matching is exact and case-sensitive, so "gpx" finds nothing; an unknown or null value
     * returns null.
     */
    public static InputType from(final String value) {
        for (InputType inputType : values()) {
            if (inputType.mRawValue.equals(value)) {
                return inputType;
            }
        }
        return null;
    }
}
