package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A verbose image OOI
 */
@JsonDeserialize(builder = Image.Builder.class)
public class Image extends ImageSnippet implements OoiDetailed {
    private final Texts mTexts;

    private final List<CoordinatesItem> mCoordinates;

    /**
     * Image have no nested images, will always return an empty array
     *
     * @return always an empty array
     */
    @Override
    @JsonIgnore
    public List<Image> getImages() {
        return new ArrayList<>();
    }

    /**
     * @return the image metadata
     * @see Texts
     */
    @Override
    public Texts getTexts() {
        return mTexts;
    }

    /**
     * @see CoordinatesItem
     */
    @Override
    public List<CoordinatesItem> getCoordinates() {
        return mCoordinates;
    }

    /**
     * Will always return <code>false</code>.
     *
     * @return always <code>false</code>
     */
    @Override
    @JsonIgnore
    public boolean isWinter() {
        return false;
    }

    @Override
    public void apply(final OoiDetailedAction action) {
        action.handle(this);
    }

    @Override
    public ImageSnippet asSnippet() {
        return new ImageSnippet.Builder(this).build();
    }

    private Image(final Image.Builder builder) {
        super(builder);

        this.mTexts = builder.mTexts;
        this.mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
    }

    public static Image.Builder builder() {
        return new Image.Builder();
    }

    @Override
    public Image.Builder newBuilder() {
        return new Image.Builder(this);
    }

    /**
     * Convenience builder for this type
     */
    public static final class Builder extends ImageSnippet.ImageBaseBuilder<Image.Builder, Image> implements OoiDetailedBuilder<Image.Builder, Image> {
        private Texts mTexts;

        private List<CoordinatesItem> mCoordinates;

        public Builder() {
            type(OoiType.IMAGE);
        }

        public Builder(final Image image) {
            super(image);

            this.mTexts = image.mTexts;
            this.mCoordinates = CollectionUtils.safeCopy(image.mCoordinates);
        }

        /**
         * Builds from a snippet only; texts and coordinates stay null until set.
         */
        public Builder(final ImageSnippet imageSnippet) {
            super(imageSnippet);
        }

        /**
         * Not available on this builder!
         *
         * @param images Will be ignored
         * @return the builder object for chaining
         */
        @Override
        @JsonProperty("images")
        public Image.Builder images(final List<Image> images) {
            System.err.println("This type does not support the images property");
            return this;
        }

        @Override
        @JsonProperty("texts")
        public Image.Builder texts(final Texts texts) {
            this.mTexts = texts;
            return this;
        }

        @Override
        @JsonProperty("coordinates")
        public Image.Builder coordinates(final List<CoordinatesItem> coordinates) {
            this.mCoordinates = coordinates;
            return this;
        }

        /**
         * Not available on this builder!
         *
         * @param isWinter Will be ignored
         * @return the builder object for chaining
         */
        @Override
        @JsonProperty("isWinter")
        public Image.Builder isWinter(boolean isWinter) {
            System.err.println("This type does not support the isWinter property");
            return this;
        }

        @Override
        public Image.Builder addImage(final Image image) {
            return addImage(image, true);
        }

        /**
         * Not available on this builder!
         *
         * @param image    Will be ignored
         * @param prepended Will be ignored
         * @return the builder object for chaining
         */
        @Override
        public Image.Builder addImage(final Image image, boolean prepended) {
            System.err.println("This type does not support the images property");
            return this;
        }

        /**
         * Not available on this builder!
         *
         * @param image Will be ignored
         * @return the builder object for chaining
         */
        @Override
        public Image.Builder removeImage(final Image image) {
            System.err.println("This type does not support the images property");
            return this;
        }

        @Override
        public Image build() {
            return new Image(this);
        }

        @Override
        protected Image.Builder self() {
            return this;
        }
    }

}
