/*
 * Holds a way attribute as three free-form strings, title, type and subtype, each set through the
 * nested Builder, which Jackson uses to read JSON into the class. Nothing is validated, so any of
 * the three may be null.
 */
package com.zendelix.sdk.objects.navigation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Way attribute.
 */
@JsonDeserialize(builder = Wayattribute.Builder.class)
public class Wayattribute {

    public String getTitle() {
        return mTitle;
    }

    public String getType() {
        return mType;
    }

    public String getSubtype() {
        return mSubtype;
    }

    /**
     * The getters above read these final fields, which the private constructor sets once from the
     * builder.
     */
    private final String mTitle;

    private final String mType;

    private final String mSubtype;

    private Wayattribute(Builder builder) {
        this.mTitle = builder.mTitle;
        this.mType = builder.mType;
        this.mSubtype = builder.mSubtype;
    }

    /**
     * Create a new builder
     *
     * @see #newBuilder()
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Get a new builder initialized with this instance's properties
     *
     * @see #builder()
     * @see Builder
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * A builder for {@link Wayattribute} instances
     */
    @SuppressWarnings("unused")
    public static final class Builder {

        private String mTitle;

        private String mType;

        private String mSubtype;

        public Builder() {
        }

        public Builder(Wayattribute instance) {
            this.mTitle = instance.mTitle;
            this.mType = instance.mType;
            this.mSubtype = instance.mSubtype;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            this.mTitle = title;
            return this;
        }

        @JsonProperty("type")
        public Builder type(String type) {
            this.mType = type;
            return this;
        }

        /**
         * The JSON key is subType with a capital T even though the field and getter spell it
         * subtype; the annotation value, not the method name, decides which key is read.
         */
        @JsonProperty("subType")
        public Builder subType(String subtype) {
            this.mSubtype = subtype;
            return this;
        }

        /**
         * Each call returns a new instance taken from the builder's current values.
         */
        public Wayattribute build() {
            return new Wayattribute(this);
        }

    }

}
