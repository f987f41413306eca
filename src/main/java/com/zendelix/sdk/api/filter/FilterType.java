/*
 * Lists the content kinds a filter query can target, each tied to one lowercase raw string.
 * Jackson reads and writes the constants through the @JsonProperty names, which equal mRawValue,
 * while the from methods map raw strings or OoiType values back to constants by comparing those
 * strings.
 */
package com.zendelix.sdk.api.filter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

public enum FilterType {

    /**
     * Tours
     */
    
    @JsonProperty("tour")
    TOUR("tour"),

    /**
     * POIs
     */
    
    @JsonProperty("poi")
    POI("poi"),

    /**
     * Gastronomy
     */
    
    @JsonProperty("gastro")
    GASTRONOMY("gastro"),

    /**
     * Webcams
     */
    
    @JsonProperty("webcam")
    WEBCAM("webcam"),

    /**
     * Weather and snow conditions
     */
    @JsonProperty("condition")
    CONDITION("condition"),

    /**
     * Events
     */
    
    @JsonProperty("event")
    EVENT("event"),

    /**
     * Lodging
     */
    @JsonProperty("lodging")
    LODGING("lodging"),

    /**
     * Offers
     */
    
    @JsonProperty("offer")
    OFFER("offer"),

    /**
     * Stories
     */
    @JsonProperty("story")
    STORY("story"),

    /**
     * Ski resorts
     */
    @JsonProperty("skiresort")
    SKIRESORT("skiresort"),

    /**
     * Literature (Books etc.)
     */
    
    @JsonProperty("literature")
    LITERATURE("literature"),

    /**
     * Hut (Huts etc.)
     */

    @JsonProperty("hut")
    HUT("hut"),

    /**
     * Facility
     */

    @JsonProperty("facility")
    FACILITY("facility"),

    /**
     * Challenge
     */
    @JsonProperty("challenge")
    CHALLENGE("challenge"),

    /**
     * Social groups
     */
    @JsonProperty("socialgroup")
    SOCIAL_GROUP("socialgroup");

    /**
     * Wire string of the constant; both lookups below match on it exactly and case-sensitively.
     */
    public final String mRawValue;

    FilterType(String rawValue) {
        this.mRawValue = rawValue;
    }

    /**
     * Scans values() in declaration order, so from("gastro") returns GASTRONOMY, while
     * from("gastronomy") or a null argument matches nothing and yields null.
     */
    public static FilterType from(String rawValue) {
        for (FilterType type : values()) {
            if (type.mRawValue.equals(rawValue)) {
                return type;
            }
        }

        return null;
    }

    /**
     * Bridges the two enums by raw string alone, so only OoiType values that share a string with a
     * constant here map to it; any other value gives null.
     */
    public static FilterType from(OoiType ooiType) {
        for (FilterType filterType : values()) {
            if (filterType.mRawValue.equals(ooiType.mRawValue)) {
                return filterType;
            }
        }

        return null;
    }

    public OoiType asOoiType() {
        return OoiType.from(mRawValue);
    }
}
