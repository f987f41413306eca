/*
 * An immutable banner read from JSON through its nested Builder. Jackson calls the builder setter
 * named by each JSON key, then build() passes the builder to the private constructor, which copies
 * every field once. isValid() asks only for a title and an icon, so the text, the button fields
 * and the background colour may all be absent in a valid banner. Getters return the stored values
 * unchanged.
 */
package com.zendelix.sdk.objects.community.incentives;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.platformdata.IconFontIcon;

/**
 * The incentive banner of the user profile: an icon, a title, a text and an optional button that
 * opens a URL.
 */
@JsonDeserialize(builder = ViewRangerBanner.Builder.class)
public class ViewRangerBanner implements Validatable {

    /**
     * Set only by the private constructor, so a banner never changes after build(); any of these
     * references can be null, and isValid() checks only the title and the icon.
     */
    private final String mTitle;
    private final String mText;
    private final IconFontIcon mIcon;
    private final String mButtonText;
    private final String mButtonUrl;
    private final String mBgColor;
    /**
     * A primitive, so JSON without an "isTextColorLight" key leaves the builder's default of
     * false.
     */
    private final boolean mTextColorLight;

    @Nullable
    public String getTitle() {
        return mTitle;
    }

    @Nullable
    public String getText() {
        return mText;
    }

    /**
     * Not marked nullable, but it is null when the JSON has no icon; in that case isValid()
     * returns false.
     */
    public IconFontIcon getIcon() {
        return mIcon;
    }

    @Nullable
    public String getButtonText() {
        return mButtonText;
    }

    @Nullable
    public String getButtonUrl() {
        return mButtonUrl;
    }

    /**
     * The background colour as an HTML hex value.
     */
    @Nullable
    public String getBgColor() {
        return mBgColor;
    }

    /**
     * Whether the text is drawn light (on a dark background).
     */
    @JsonProperty("isTextColorLight")
    public boolean getTextColorLight() {
        // The annotation above gives this getter the same JSON name the builder reads, so writing
        // a banner out and reading it back keeps the flag.
        return mTextColorLight;
    }

    @Override
    public boolean isValid() {
        // The view shows the title and the icon, so both are required.
        return mTitle != null && mIcon != null;
    }

    /**
     * Copies each builder field, so calling setters on the same builder afterwards doesn't change
     * a banner already built, and one builder can build several banners.
     */
    private ViewRangerBanner(@NonNull Builder builder) {
        mTitle = builder.mTitle;
        mText = builder.mText;
        mIcon = builder.mIcon;
        mButtonText = builder.mButtonText;
        mButtonUrl = builder.mButtonUrl;
        mBgColor = builder.mBgColor;
        mTextColorLight = builder.mTextColorLight;
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private String mTitle;
        private String mText;
        private IconFontIcon mIcon;
        private String mButtonText;
        private String mButtonUrl;
        private String mBgColor;
        private boolean mTextColorLight;

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        @JsonProperty("text")
        public Builder text(String text) {
            mText = text;
            return this;
        }

        @JsonProperty("icon")
        public Builder icon(IconFontIcon icon) {
            mIcon = icon;
            return this;
        }

        @JsonProperty("buttonText")
        public Builder buttonText(String buttonText) {
            mButtonText = buttonText;
            return this;
        }

        @JsonProperty("buttonUrl")
        public Builder buttonUrl(String buttonUrl) {
            mButtonUrl = buttonUrl;
            return this;
        }

        @JsonProperty("bgColor")
        public Builder bgColor(String bgColor) {
            mBgColor = bgColor;
            return this;
        }

        /**
         * Jackson calls this only when the key is present; otherwise mTextColorLight stays false.
         */
        @JsonProperty("isTextColorLight")
        public Builder textColorLight(boolean textColorLight) {
            mTextColorLight = textColorLight;
            return this;
        }

        /**
         * Checks nothing, so a banner missing its title or icon is still built; callers use
         * isValid() on the result.
         */
        @NonNull
        public ViewRangerBanner build() {
            return new ViewRangerBanner(this);
        }
    }
}
