/*
 * Enumerates the permission kinds, each bound to the string the API uses for it. Jackson reads and
 * writes each constant by its @JsonProperty name, and from maps a raw string back to a constant.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Specific permissions
 */
public enum Permission {

    @JsonProperty("viewOf")
    VIEW_OF("viewOf"),

    @JsonProperty("view")
    VIEW("view"),

    @JsonProperty("createOf")
    CREATE_OF("createOf"),

    @JsonProperty("create")
    CREATE("create"),

    @JsonProperty("updateOf")
    UPDATE_OF("updateOf"),

    @JsonProperty("update")
    UPDATE("update"),

    @JsonProperty("deleteOf")
    DELETE_OF("deleteOf"),

    @JsonProperty("delete")
    DELETE("delete"),

    @JsonProperty("publishOf")
    PUBLISH_OF("publishOf"),

    @JsonProperty("publish")
    PUBLISH("publish"),

    @JsonProperty("exportOf")
    EXPORT_OF("exportOf"),

    @JsonProperty("export")
    EXPORT("export"),

    @JsonProperty("importOf")
    IMPORT_OF("importOf"),

    @JsonProperty("import")
    IMPORT("import");

    /**
     * The API representation of this enum.
     */
    public final String mRawValue;

    Permission(String rawValue) {
        this.mRawValue = rawValue;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose raw value equals
     * the argument exactly. For example "view" gives VIEW, while "View" or null gives null.
     */
    public static Permission from(String rawValue) {
        for (Permission value : values()) {
            if (value.mRawValue.equals(rawValue))
                return value;
        }
        return null;
    }

}
