package com.zendelix.sdk.api.staticmap;

import com.zendelix.sdk.api.image.BaseImageOptions;
import com.zendelix.sdk.modules.StaticMapModule;

import java.util.Objects;

/**
 * Image options for a static map of an ooi. The requested pixel size is mapped to the nearest size
 * the static map module offers.
 */
public class StaticMapImage
    extends BaseImageOptions
{
    private final String mOoiId;

    /**
     * @return the id of the ooi to create the static map image for
     */
    public String getOoiId()
    {
        return mOoiId;
    }

    /**
     * Create the image url based on the given {@code StaticMapModule} and {@code ImageOptions}.
     *
     * @param staticMapModule a {@code StaticMapModule} instance
     * @return the url string for the given image options
     */
    public String createUrl(StaticMapModule staticMapModule)
    {
        // Without an ooi id no url can be built.
        if (mOoiId == null) { return null; }

        StaticMapModule.Size imageSize = null;
        // A missing size counts as 0x0, and then no size is passed, so the module uses its default
        // size.
        int width = (mSize != null) ? mSize.getWidth() : 0;
        int height = (mSize != null) ? mSize.getHeight() : 0;
        // One non-zero side is enough to pick a size; findBestMatching receives the other side as
        // 0.
        if ((width != 0) || (height != 0)) {
            imageSize = StaticMapModule.Size.findBestMatching(width, height);
        }

        return staticMapModule.getStaticMapUrl(mOoiId, imageSize);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }
        // The base options are part of equality, so objects with the same ooi id but different
        // sizes differ.
        if (!super.equals(o)) { return false; }
        StaticMapImage that = (StaticMapImage) o;
        return Objects.equals(mOoiId, that.mOoiId);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(super.hashCode(), mOoiId);
    }

    private StaticMapImage(Builder builder)
    {
        super(builder);
        mOoiId = builder.mOoiId;
    }

    /**
     * {@link StaticMapImage} builder static inner class.
     */
    public static final class Builder
        extends ImageOptionsBuilder<Builder, StaticMapImage>
    {
        private String mOoiId;

        /**
         * Creates a builder with required parameters set.
         *
         * @param mOoiId id of the ooi to create a map image for
         */
        public Builder(String mOoiId)
        {
            this.mOoiId = mOoiId;
        }

        /**
         * Creates a builder with the parameters from the given {@link StaticMapImage}.
         *
         * @param staticMapImage the StaticMapImage to copy the parameters from
         */
        public Builder(StaticMapImage staticMapImage)
        {
            // The base builder copies the shared image options; only the ooi id is copied here.
            super(staticMapImage);
            this.mOoiId = staticMapImage.mOoiId;
        }

        /**
         * @param ooiId the id of the ooi to add to the image options
         * @return a {@code Builder} with the ooiId set
         * @see StaticMapImage#getOoiId()
         */
        public Builder ooiId(String ooiId)
        {
            this.mOoiId = ooiId;
            return this;
        }

        @Override
        public StaticMapImage build()
        {
            return new StaticMapImage(this);
        }

        @Override
        protected Builder self()
        {
            return this;
        }
    }

    /**
     * @param ooiId the id of the ooi to create a static map image for
     * @return a new {@code Builder} with ooiId set
     */
    public static Builder builder(String ooiId)
    {
        return new Builder(ooiId);
    }

    /**
     * @return a {@code Builder} with the values from the current {@link StaticMapImage}
     */
    public Builder newBuilder()
    {
        return new Builder(this);
    }
}
