/*
 * Represents one titled coordinate value with a notation Type, deserialized by Jackson through the
 * nested Builder. The value is kept as an unparsed string, and Type only tags which notation it
 * uses. The private constructor replaces a missing type with OTHER, so getType on a built item is
 * non-null. That is why isValid needs to check only title and value.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

@SuppressWarnings("unused")
@JsonDeserialize(builder = CoordinatesItem.Builder.class)
public class CoordinatesItem implements Validatable {
    private final String mTitle;
    private final Type mType;
    private final String mValue;

    /** The title of the coordinate. */
    public String getTitle() {
        return mTitle;
    }

    public Type getType() {
        return mType;
    }

    /** The value to the title. */
    public String getValue() {
        return mValue;
    }

    public enum Type {

        @JsonProperty("utm")
        UTM("utm"),

        @JsonProperty("dd")
        DD("dd"),

        @JsonProperty("dms")
        DMS("dms"),

        @JsonProperty("w3w")
        W3W("w3w"),

        @JsonProperty("other")
        OTHER("other");

        /**
         * Holds the same string as the constant's JSON name, and from searches on it.
         */
        public final String mRawValue;

        Type(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * Matches by exact, case-sensitive comparison of the raw strings in declaration order. For
         * example, "dd" yields DD, while "DD" or null yields null because no constant's raw value
         * equals it.
         */
        public static Type from(String rawValue) {
            for (Type type : Type.values()) {
                if (type.mRawValue.equals(rawValue)) {
                    return type;
                }
            }

            return null;
        }

    }

    @Override
    public boolean isValid() {
        return mTitle != null && mValue != null;
    }

    private CoordinatesItem(Builder builder) {
        mTitle = builder.mTitle;
        // A missing type falls back to OTHER
        mType = builder.mType != null ? builder.mType : Type.OTHER;
        mValue = builder.mValue;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {
        private String mTitle;
        private Type mType;
        private String mValue;

        public Builder() {
        }

        /**
         * Copies the type after the constructor's defaulting, so a rebuilt item keeps OTHER rather
         * than a null type.
         */
        public Builder(CoordinatesItem item) {
            mTitle = item.mTitle;
            mType = item.mType;
            mValue = item.mValue;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        @JsonProperty("type")
        public Builder type(Type type) {
            // Null is accepted here, and build then turns it into OTHER.
            mType = type;
            return this;
        }

        @JsonProperty("value")
        public Builder value(String value) {
            mValue = value;
            return this;
        }

        public CoordinatesItem build() {
            return new CoordinatesItem(this);
        }
    }

}
