package com.zendelix.sdk.api.socialshareimage;

import com.zendelix.sdk.api.image.BaseImageOptions;
import com.zendelix.sdk.modules.SocialShareImageModule;

import java.util.Objects;

/**
 * Image options for a share image of an ooi. The ooi id is required for a url; the image id is
 * optional and only selects between the map and the image variant.
 */
public class SocialShareImage
    extends BaseImageOptions
{
    private final String mOoiId;

    private final String mImageId;

    /**
     * @return the id of the ooi to create the share image for
     */
    public String getOoiId()
    {
        return mOoiId;
    }

    /**
     * @return the id of the image to create the share image for
     */
    public String getImageId()
    {
        return mImageId;
    }

    /**
     * Create the image url based on the given {@code SocialShareImageModule} and {@code ImageOptions}.
     *
     * @param socialShareImageModule a {@code SocialShareImageModule} instance
     * @return the url string for the given image options
     */
    public String createUrl(SocialShareImageModule socialShareImageModule)
    {
        // Without an ooi id no share url can be built, so null is returned instead of a url.
        if (mOoiId == null) { return null; }

        // No image id means the share image shows the ooi on a map; with an image id it shows that
        // image. The size is left null, so the module falls back to its default size and the size
        // in the base options is not used here.
        if (mImageId == null) {
            return socialShareImageModule.getSocialMapUrl(mOoiId, null);
        }
        else {
            return socialShareImageModule.getSocialImageUrl(mOoiId, mImageId, null);
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }
        // Equality includes the base image options, so two objects with the same ids but different
        // sizes are not equal.
        if (!super.equals(o)) { return false; }
        SocialShareImage that = (SocialShareImage) o;
        return Objects.equals(mOoiId, that.mOoiId) && Objects.equals(mImageId, that.mImageId);
    }

    @Override
    public int hashCode()
    {
        // Kept consistent with equals: the base hash plus both ids.
        return Objects.hash(super.hashCode(), mOoiId, mImageId);
    }

    private SocialShareImage(Builder builder)
    {
        super(builder);
        mOoiId = builder.mOoiId;
        mImageId = builder.mImageId;
    }

    /**
     * {@link SocialShareImage} builder static inner class.
     */
    public static final class Builder
        extends ImageOptionsBuilder<Builder, SocialShareImage>
    {
        private String mOoiId = null;

        private String mImageId = null;

        /**
         * Both ids stay null here, so a built object returns null from createUrl until ooiId is
         * set.
         */
        public Builder() { }

        /**
         * Creates a builder with required parameters set.
         *
         * @param mOoiId id of the ooi to create a share image for
         */
        public Builder(String mOoiId)
        {
            this.mOoiId = mOoiId;
        }

        /**
         * Creates a builder with required parameters set.
         *
         * @param mOoiId id of the ooi to create a share image for
         * @param mImageId id of the image to create a share image for
         */
        public Builder(String mOoiId, String mImageId)
        {
            this.mOoiId = mOoiId;
            this.mImageId = mImageId;
        }

        /**
         * Creates a builder with the parameters from the given {@link SocialShareImage}.
         *
         * @param socialShareImage the SocialShareImage to copy the parameters from
         */
        public Builder(SocialShareImage socialShareImage)
        {
            // The base builder copies the shared image options; only the two ids are copied here.
            super(socialShareImage);
            this.mOoiId = socialShareImage.mOoiId;
            this.mImageId = socialShareImage.mImageId;
        }

        /**
         * @param ooiId the id of the ooi to add to the image options
         * @return a {@code Builder} with the ooiId set
         * @see SocialShareImage#getOoiId()
         */
        public Builder ooiId(String ooiId)
        {
            this.mOoiId = ooiId;
            return this;
        }

        /**
         * @param imageId the id of the image to add to the image options
         * @return a {@code Builder} with the imageId set
         * @see SocialShareImage#getImageId()
         */
        public Builder imageId(String imageId)
        {
            this.mImageId = imageId;
            return this;
        }

        @Override
        public SocialShareImage build()
        {
            return new SocialShareImage(this);
        }

        @Override
        protected Builder self()
        {
            return this;
        }
    }

    /**
     * @param ooiId the id of the ooi to create a share image for
     * @return a new {@code Builder} with ooiId set
     */
    public static Builder builder(String ooiId)
    {
        return new Builder(ooiId);
    }

    /**
     * @return a {@code Builder} with the values from the current {@link SocialShareImage}
     */
    public Builder newBuilder()
    {
        return new Builder(this);
    }
}
