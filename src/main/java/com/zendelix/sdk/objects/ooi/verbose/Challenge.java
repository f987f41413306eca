package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A detailed Challenge, with additional fields such as rules, texts, regions and a prize
 * button.
 */
@JsonDeserialize(builder = Challenge.Builder.class)
public class Challenge
    extends ChallengeSnippet
    implements OoiDetailed
{
    /**
     * The {@link Builder} for a {@link Challenge}.
     *
     * @see #builder()
     * @see #newBuilder()
     */
    public static final class Builder
        extends ChallengeBaseBuilder<Builder, Challenge>
        implements OoiDetailedBuilder<Builder, Challenge>
    {
        private List<Image> mImages;
        private String mAdditionalRulesUrl;
        private Texts mTexts;
        private List<RelatedRegion> mRegions;
        private String mPrizeButtonText;
        private String mPrizeButtonUrl;

        /**
         * The type is preset to CHALLENGE, and images start as an empty list so addImage and
         * removeImage have a list to modify.
         */
        public Builder()
        {
            type(OoiType.CHALLENGE);

            mImages = new ArrayList<>();
        }

        /**
         * The regions use CollectionUtils.safe here, while images use CollectionUtils.safeCopy;
         * the constructor later passes regions through safeCopy as well.
         */
        public Builder(Challenge ooi)
        {
            super(ooi);

            mAdditionalRulesUrl = ooi.mAdditionalRulesUrl;
            mImages = CollectionUtils.safeCopy(ooi.mImages);
            mTexts = ooi.mTexts;
            mRegions = CollectionUtils.safe(ooi.mRegions);
            mPrizeButtonText = ooi.mPrizeButtonText;
            mPrizeButtonUrl = ooi.mPrizeButtonUrl;
        }

        /**
         * A URL with additional rules text for the current {@link Challenge}.
         */
        @JsonProperty("additionalRulesUrl")
        public Builder additionalRulesUrl(String additionalRulesUrl)
        {
            this.mAdditionalRulesUrl = additionalRulesUrl;
            return this;
        }

        /**
         * A list of images.
         */
        @JsonProperty("images")
        @Override
        public Builder images(List<Image> images)
        {
            this.mImages = images;
            return this;
        }

        /**
         * The {@link Texts} of the current {@link Challenge}.
         */
        @JsonProperty("texts")
        @Override
        public Builder texts(Texts texts)
        {
            this.mTexts = texts;
            return this;
        }

        /**
         * A list of {@link RelatedRegion regions} that are related with the current
         * {@link Challenge}.
         */
        @JsonProperty("regions")
        public Builder regions(List<RelatedRegion> regions)
        {
            this.mRegions = regions;
            return this;
        }

        /**
         * The text for the prize button.
         */
        @JsonProperty("prizeButtonText")
        public Builder prizeButtonText(String prize)
        {
            this.mPrizeButtonText = prize;
            return this;
        }

        /**
         * The URL for the prize button.
         */
        @JsonProperty("prizeButtonUrl")
        public Builder prizeButtonUrl(String prizeButtonUrl)
        {
            this.mPrizeButtonUrl = prizeButtonUrl;
            return this;
        }

        /**
         * Coordinates is not supported for this object.
         */
        @JsonProperty("coordinates")
        @Override
        public Builder coordinates(List<CoordinatesItem> coordinates)
        {
            System.err.println("This type does not support the coordinates property");
            return this;
        }

        /**
         * IsWinter is not supported for this object.
         */
        @JsonProperty("isWinter")
        @Override
        public Builder isWinter(boolean isWinter)
        {
            System.err.println("This type does not support the isWinter property");
            return this;
        }

        /**
         * Forwards with ignoreEquals set to true.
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
         * Build the {@link Challenge} with the current configuration of this builder.
         */
        @Override
        @SuppressWarnings("ConstantConditions")
        public Challenge build()
        {
            return new Challenge(this);
        }

        @Override
        protected Builder self()
        {
            return this;
        }

    }

    private final String mAdditionalRulesUrl;
    private final List<Image> mImages;
    private final Texts mTexts;
    private final List<RelatedRegion> mRegions;
    private final String mPrizeButtonText;
    private final String mPrizeButtonUrl;

    /**
     * A URL with additional rules text for the current {@link Challenge}.
     */
    public String getAdditionalRulesUrl()
    {
        return mAdditionalRulesUrl;
    }

    /**
     * The text for the button that leads to the
     * {@link #getPrizeButtonUrl() prize URL}.
     */
    public String getPrizeButtonText()
    {
        return mPrizeButtonText;
    }

    /**
     * The URL for the prize button.
     */
    public String getPrizeButtonUrl()
    {
        return mPrizeButtonUrl;
    }

    /**
     * A list of {@link RelatedRegion regions} that are related with the current
     * {@link Challenge}.
     */
    public List<RelatedRegion> getRegions()
    {
        return mRegions;
    }

    /**
     * Returns a list of images for the challenge.
     */
    @Override
    public List<Image> getImages()
    {
        return mImages;
    }

    /**
     * Returns the texts for the challenge.
     */
    @Override
    public Texts getTexts()
    {
        return mTexts;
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
     * IsWinter is not supported for this object.
     */
    @Override
    @JsonProperty("isWinter")
    public boolean isWinter()
    {
        return false;
    }

    @Override
    public void apply(OoiDetailedAction ooiDetailedAction)
    {
        ooiDetailedAction.handle(this);
    }

    /**
     * Narrows the return type to ChallengeSnippet; fields that exist only on the detailed object,
     * such as rules, prize and regions, are not passed on by this call.
     */
    @Override
    public ChallengeSnippet asSnippet()
    {
        return new ChallengeSnippet.Builder(this).build();
    }

    /**
     * Strings and texts are taken by reference; the images and regions lists go through
     * CollectionUtils.safeCopy.
     */
    private Challenge(Challenge.Builder builder)
    {
        super(builder);

        mAdditionalRulesUrl = builder.mAdditionalRulesUrl;
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mRegions = CollectionUtils.safeCopy(builder.mRegions);
        mPrizeButtonText = builder.mPrizeButtonText;
        mPrizeButtonUrl = builder.mPrizeButtonUrl;
    }

    /**
     * Create a {@link Builder} to build a {@link Challenge}.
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
}
