/*
 * Lists the two skiing techniques, each bound to its lowercase wire name for Jackson and exposed
 * again through mRawValue.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Skiing techniques.
 */
@SuppressWarnings("WeakerAccess")
public enum SkiingTechnique {

    @JsonProperty("classic")
    CLASSIC("classic"),
    @JsonProperty("skating")
    SKATING("skating");

    public final String mRawValue;

    SkiingTechnique(String rawValue) {
        mRawValue = rawValue;
    }

}
