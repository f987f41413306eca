/*
 * Maps each snippet kind to the string the server uses for it. Every constant carries that string
 * twice, in @JsonProperty for JSON conversion and in mRawValue for the lookup in from(), and the
 * two agree for every constant listed.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Lists all type names for object of interest types
 * as used in server API queries.
 */
public enum OoiType {

    /**
     * Keep the annotation and the constructor argument identical; otherwise JSON conversion and
     * from() would disagree about a constant's name.
     */
    @JsonProperty("tour") TOUR("tour"),
    @JsonProperty("track") TRACK("track"),
    @JsonProperty("poi") POI("poi"),
    @JsonProperty("gastro") GASTRONOMY("gastro"),
    @JsonProperty("webcam") WEBCAM("webcam"),
    @JsonProperty("region") REGION("region"),
    @JsonProperty("avalancheReport") AVALANCHE_REPORT("avalancheReport"),
    @JsonProperty("accessibilityReport") ACCESSIBILITY_REPORT("accessibilityReport"),
    @JsonProperty("condition") CONDITION("condition"),
    @JsonProperty("event") EVENT("event"),
    @JsonProperty("lodging") LODGING("lodging"),
    @JsonProperty("offer") OFFER("offer"),
    @JsonProperty("story") STORY("story"),
    @JsonProperty("skiresort") SKIRESORT("skiresort"),
    @JsonProperty("literature") LITERATURE("literature"),
    /**
     * Here and in GASTRONOMY ("gastro") and ORGANIZATION ("organisation") the wire name differs
     * from the constant name, so lookups must use the raw string, not name().
     */
    @JsonProperty("list") BASKET("list"),
    @JsonProperty("hut") HUT("hut"),
    @JsonProperty("comment") COMMENT("comment"),
    @JsonProperty("user") USER("user"),
    @JsonProperty("organisation") ORGANIZATION("organisation"),
    @JsonProperty("guide") GUIDE("guide"),
    @JsonProperty("custompage") CUSTOM_PAGE("custompage"),
    @JsonProperty("landingpage") LANDING_PAGE("landingpage"),
    @JsonProperty("knowledgepage") KNOWLEDGE_PAGE("knowledgepage"),
    @JsonProperty("other") OTHER("other"),
    @JsonProperty("facility") FACILITY("facility"),
    @JsonProperty("task") TASK("task"),
    @JsonProperty("image") IMAGE("image"),
    @JsonProperty("document") DOCUMENT("document"),
    @JsonProperty("challenge") CHALLENGE("challenge"),
    @JsonProperty("socialgroup") SOCIAL_GROUP("socialgroup"),
    ;

    /**
     * Public and final, so callers can read the raw name directly without a getter.
     */
    public final String mRawValue;

    private OoiType(String rawValue) {
        this.mRawValue = rawValue;
    }

    /**
     * Finds the type with the given name and returns it.
     * If the name is unknown, `null` is returned.
     */
    public static OoiType from(String value) {
        // Linear scan over all constants with exact, case-sensitive matching: from("gastro")
        // returns GASTRONOMY, while from("Gastro") returns null.
        for (OoiType type : values()) {
            // equals is called on the constant's raw value, so a null argument matches nothing and
            // yields null instead of throwing.
            if (type.mRawValue.equals(value)) {
                return type;
            }
        }

        return null;
    }
}
