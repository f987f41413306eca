package com.zendelix.sdk.objects.project;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.ooi.verbose.Image;

/**
 * A teaser widget to present platform-wide or ooi-type-specific content in a grid.
 */
@JsonDeserialize(builder = PageWidgetTeaserItem.Builder.class)
public class PageWidgetTeaserItem extends PageWidgetItem implements Validatable {

    // ----- attributes -----

    /**
     * Describes how the teaser was represented in the web app.
     */
    public enum Appearance {

        /**
         * Indicates that the text block on the teaser was placed on the left.
         */
        @JsonProperty("left") LEFT,

        /**
         * Indicates that the text block on the teaser was placed on the right.
         */
        @JsonProperty("right") RIGHT;

    }

    private final Image mImage;
    private final String mButtonUrl;
    private final String mButtonText;
    private final String mBackgroundColor;
    private final boolean mIsTextColorLight;
    private final Appearance mAppearance;

    // ----- accessors -----

    /**
     * A URL to the action target.
     */
    @Nullable
    public String getButtonUrl() {
        return mButtonUrl;
    }

    /**
     * The text of the button in the widget.
     */
    @Nullable
    public String getButtonText() {
        return mButtonText;
    }

    /**
     * In teaser widgets, this is the HTML color in hex value describing the background
     * color.
     */
    @Nullable
    public String getBackgroundColor() {
        return mBackgroundColor;
    }

    /**
     * Find out if the text on this teaser is considered light or not. The web app will
     * create the rendering using dark text if isTextColorLight is not set or false.
     */
    public boolean isTextColorLight() {
        return mIsTextColorLight;
    }

    /**
     * Describes how the teaser was represented in the web app. See {@link Appearance}.
     * Defaults to {@link Appearance#LEFT}.
     */
    @NonNull
    public Appearance getAppearance() {
        return mAppearance;
    }

    /**
     * Usually a representative image for the entire widget.
     */
    @Nullable
    public Image getImage() {
        return mImage;
    }

    /**
     * Checks that {@code image}, {@code buttonUrl} and {@code buttonText} are
     * non-{@code null}.
     *
     * @return True if this object is conforming to a set of specifications, false if
     * not.
     */
    @Override
    public boolean isValid() {
        // The background color, appearance and text-color flag are not checked, and an item
        // without them is still valid.
        return mImage != null && mButtonUrl != null && mButtonText != null;
    }

    // ----- action handler -----

    @Override
    public void apply(PageWidgetItemAction action) {
        action.handle(this);
    }

    // ----- builder, copy constructor and builder method -----

    private PageWidgetTeaserItem(Builder builder) {
        super(builder);

        mImage = builder.mImage;
        mButtonUrl = builder.mButtonUrl;
        mButtonText = builder.mButtonText;
        mBackgroundColor = builder.mBackgroundColor;
        mIsTextColorLight = builder.mIsTextColorLight;
        // A null appearance from the builder or from JSON becomes LEFT, so getAppearance() never
        // returns null.
        mAppearance = builder.mAppearance != null ? builder.mAppearance : Appearance.LEFT;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }


    public static class Builder extends PageWidgetItemBaseBuilder<Builder, PageWidgetTeaserItem> {

        private Image mImage;
        private String mButtonUrl;
        private String mButtonText;
        private String mBackgroundColor;
        /**
         * A primitive boolean is used here, so when JSON leaves the flag out it stays false and
         * the text is treated as dark.
         */
        private boolean mIsTextColorLight;
        private Appearance mAppearance;

        public Builder() {
            // The builder presets the widget type to TEASER, so JSON or callers do not have to
            // supply it for this subclass.
            type(Type.TEASER);
        }

        public Builder(@NonNull PageWidgetTeaserItem teaserItem) {
            super(teaserItem);

            this.mImage = teaserItem.mImage;
            this.mButtonUrl = teaserItem.mButtonUrl;
            this.mButtonText = teaserItem.mButtonText;
            this.mBackgroundColor = teaserItem.mBackgroundColor;
            this.mIsTextColorLight = teaserItem.mIsTextColorLight;
            // The source item's appearance is never null, so rebuilding keeps it rather than
            // falling back to LEFT.
            this.mAppearance = teaserItem.mAppearance;
        }

        /**
         * @see #image
         */
        @JsonProperty("image")
        public Builder image(@Nullable Image image) {
            mImage = image;
            return this;
        }

        /**
         * @see #buttonUrl
         */
        @JsonProperty("buttonUrl")
        public Builder buttonUrl(@NonNull String buttonUrl) {
            // The parameter is marked non-null, but nothing here enforces that, and isValid()
            // reports a missing value.
            mButtonUrl = buttonUrl;
            return this;
        }

        /**
         * @see #buttonText
         */
        @JsonProperty("buttonText")
        public Builder buttonText(@NonNull String buttonText) {
            // The parameter is marked non-null, but nothing here enforces that, and isValid()
            // reports a missing value.
            mButtonText = buttonText;
            return this;
        }

        /**
         * @see #backgroundColor
         */
        @JsonProperty("bgColor")
        public Builder backgroundColor(@Nullable String backgroundColor) {
            mBackgroundColor = backgroundColor;
            return this;
        }

        /**
         * @see #isTextColorLight
         */
        @JsonProperty("isTextColorLight")
        public Builder isTextColorLight(boolean isTextColorLight) {
            mIsTextColorLight = isTextColorLight;
            return this;
        }

        /**
         * @see #appearance
         */
        @JsonProperty("appearance")
        public Builder appearance(@Nullable Appearance appearance) {
            mAppearance = appearance;
            return this;
        }

        @Override
        public PageWidgetTeaserItem build() {
            return new PageWidgetTeaserItem(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
