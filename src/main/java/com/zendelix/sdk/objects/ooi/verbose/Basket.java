package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A detailed basket, with support for texts and images.
 */
@JsonDeserialize(builder = Basket.Builder.class)
public class Basket
    extends BasketSnippet
    implements OoiDetailed
{
    /**
     * The {@link Builder} for a {@link Basket}.
     *
     * @see #builder()
     * @see #newBuilder()
     */
    public static final class Builder
        extends BasketBaseBuilder<Builder, Basket>
        implements OoiDetailedBuilder<Builder, Basket>
    {
        private List<Image> mImages;
        private Texts mTexts;

        /**
         * The type is preset to BASKET, and images start as an empty list so addImage works right
         * away.
         */
        public Builder()
        {
            type(OoiType.BASKET);

            mImages = new ArrayList<>();
        }

        /**
         * Texts are carried over by reference; the images list goes through
         * CollectionUtils.safeCopy.
         */
        public Builder(Basket ooi)
        {
            super(ooi);
            mImages = CollectionUtils.safeCopy(ooi.mImages);
            mTexts = ooi.mTexts;
        }

        /**
         * A list of images.
         */
        @Override
        @JsonProperty("images")
        public Builder images(List<Image> images)
        {
            this.mImages = images;
            return this;
        }

        /**
         * The {@link Texts} of this basket.
         */
        @Override
        @JsonProperty("texts")
        public Builder texts(Texts texts)
        {
            this.mTexts = texts;
            return this;
        }

        /**
         * Coordinates is not supported for this object.
         */
        @Override
        @JsonProperty("coordinates")
        public Builder coordinates(List<CoordinatesItem> coordinates)
        {
            System.err.println("This type does not support the coordinates property");
            return this;
        }

        /**
         * IsWinter is not supported for this object.
         */
        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(boolean isWinter)
        {
            System.err.println("This type does not support the isWinter property");
            return this;
        }

        /**
         * Forwards to the two-argument form with ignoreEquals set to true.
         */
        @Override
        public Builder addImage(Image image)
        {
            return addImage(image, true);
        }

        @Override
        public Builder addImage(Image image, boolean ignoreEquals)
        {
            OoiUtils.addImage(mImages, image, ignoreEquals);
            return this;
        }

        @Override
        public Builder removeImage(Image image)
        {
            OoiUtils.removeImage(mImages, image);
            return this;
        }

        /**
         * Build the {@link Basket} with the current configuration of this builder.
         */
        @Override
        @SuppressWarnings("ConstantConditions")
        public Basket build()
        {
            return new Basket(this);
        }

        @Override
        protected Builder self()
        {
            return this;
        }
    }

    private final List<Image> mImages;
    private final Texts mTexts;

    /**
     * A list of images.
     */
    @Override
    public List<Image> getImages()
    {
        return mImages;
    }

    /**
     * The {@link Texts} of this basket.
     */
    @Override
    public Texts getTexts()
    {
        return mTexts;
    }

    @Override
    public void apply(OoiDetailedAction ooiDetailedAction)
    {
        ooiDetailedAction.handle(this);
    }

    /**
     * Narrows the return type to BasketSnippet so callers need no cast.
     */
    @Override
    public BasketSnippet asSnippet()
    {
        return new BasketSnippet.Builder(this).build();
    }

    private Basket(Basket.Builder builder)
    {
        super(builder);

        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
    }

    /**
     * Create a {@link Builder} to build a {@link Basket}.
     */
    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Create a {@link Builder} with the values from this object.
     */
    @Override
    public Builder newBuilder()
    {
        return new Builder(this);
    }

    /**
     * Coordinates is not supported for this object.
     */
    @Override
    public List<CoordinatesItem> getCoordinates()
    {
        return null;
    }

    /**
     * IsWinter is not supported for this object, always returns false.
     */
    @Override
    @JsonProperty("isWinter")
    public boolean isWinter()
    {
        return false;
    }
}
