/*
 * Lists the three time windows a danger rating can cover. Jackson maps each to the lowercase
 * string in its annotation, which mRawValue repeats.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum Daytime {

    @JsonProperty("allday")
    ALLDAY("allday"),

    @JsonProperty("forenoon")
    FORENOON("forenoon"),

    @JsonProperty("afternoon")
    AFTERNOON("afternoon");

    @SuppressWarnings("unused")
    public final String mRawValue;

    Daytime(String rawValue) {
        mRawValue = rawValue;
    }

}
