/*
 * Describes an icon by name, with an optional color and color name. It is built immutably through
 * the nested Builder, which Jackson fills from the name, color and colorName keys. Only the name
 * decides validity, so color and colorName may stay null.
 */
package com.zendelix.sdk.objects.platformdata;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Icon to display a marker or other iconic element
 */
@JsonDeserialize(builder = IconFontIcon.Builder.class)
public class IconFontIcon implements Validatable {

    @Nullable
    private final String mName;
    @Nullable
    private final String mColor;
    @Nullable
    private final String mColorName;

    @Nullable
    public String getName() {
        return mName;
    }

    @Nullable
    public String getColor() {
        return mColor;
    }

    @Nullable
    public String getColorName() {
        return mColorName;
    }

    // Methods from Validatable

    @Override
    public boolean isValid() {
        // Only a null name fails, so an icon with a name but no color is valid, and so is one
        // whose name is an empty string.
        return mName != null;
    }

    /**
     * Copies all three values into a new Builder. Setting one of them there leaves the other two
     * as they are here.
     */
    @NonNull
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Takes each value the builder holds when build() runs. Changing and rebuilding the builder
     * afterwards does not affect this object.
     */
    private IconFontIcon(@NonNull final Builder builder) {
        mName = builder.mName;
        mColor = builder.mColor;
        mColorName = builder.mColorName;
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    /**
     * All fields start null, so a build() with no setter calls gives an icon that isValid()
     * rejects.
     */
    public static final class Builder {

        private String mName;
        private String mColor;
        private String mColorName;

        private Builder() {
            // Nothing to do here
        }

        private Builder(@NonNull final IconFontIcon other) {
            mName = other.mName;
            mColor = other.mColor;
            mColorName = other.mColorName;
        }

        @NonNull
        @JsonProperty("name")
        public Builder name(String name) {
            mName = name;
            return this;
        }

        @NonNull
        @JsonProperty("color")
        public Builder color(String color) {
            mColor = color;
            return this;
        }

        @NonNull
        @JsonProperty("colorName")
        public Builder colorName(String colorName) {
            mColorName = colorName;
            return this;
        }

        @NonNull
        public IconFontIcon build() {
            return new IconFontIcon(this);
        }

    }

}
