package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.AccessibilityReportSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A report regarding the accessibility of a route or a trail.
 */
@JsonDeserialize(builder = AccessibilityReport.Builder.class)
public class AccessibilityReport
    extends AccessibilityReportSnippet
    implements OoiDetailed
{
    /**
     * The {@link Builder} for a {@link AccessibilityReport}.
     *
     * @see #builder()
     * @see #newBuilder()
     */
    public static final class Builder
        extends AccessibilityReportBaseBuilder<Builder, AccessibilityReport>
        implements OoiDetailedBuilder<Builder, AccessibilityReport>
    {
        private List<Image> mImages;
        private List<CoordinatesItem> mCoordinates;

        /**
         * Starts with an empty mutable list so addImage and removeImage have a list to work on
         * before images(...) is ever called.
         */
        public Builder()
        {
            type(OoiType.ACCESSIBILITY_REPORT);
            mImages = new ArrayList<>();
        }

        /**
         * Carries over the images and coordinates from an existing report, on top of the fields
         * copied by the base builder.
         */
        public Builder(AccessibilityReport ooi)
        {
            super(ooi);
            mImages = CollectionUtils.safeCopy(ooi.mImages);
            mCoordinates = CollectionUtils.safeCopy(ooi.mCoordinates);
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
         * One or more coordinate objects with a single pair of lat/lon coordinates each.
         */
        @Override
        @JsonProperty("coordinates")
        public Builder coordinates(List<CoordinatesItem> coordinates)
        {
            this.mCoordinates = coordinates;
            return this;
        }

        /**
         * Texts is not supported for this object.
         */
        @JsonProperty("texts")
        @Override
        public Builder texts(final Texts texts)
        {
            System.err.println("This type does not support the texts property");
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
         * The single-argument form always passes ignoreEquals = true.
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
         * Build the {@link AccessibilityReport} with the current configuration of this builder.
         */
        @Override
        @SuppressWarnings("ConstantConditions")
        public AccessibilityReport build()
        {
            return new AccessibilityReport(this);
        }

        @Override
        protected Builder self()
        {
            return this;
        }
    }

    private final List<Image> mImages;
    private final List<CoordinatesItem> mCoordinates;

    /**
     * A list of images.
     */
    @Override
    public List<Image> getImages()
    {
        return mImages;
    }

    /**
     * Texts is not supported for accessibility reports.
     */
    @Override
    @JsonIgnore
    public Texts getTexts()
    {
        return null;
    }

    /**
     * IsWinter is not supported for accessibility reports.
     */
    @Override
    @JsonProperty("isWinter")
    public boolean isWinter()
    {
        return false;
    }

    /**
     * One or more coordinate objects with a single pair of lat/lon coordinates each.
     */
    @Override
    public List<CoordinatesItem> getCoordinates()
    {
        return mCoordinates;
    }

    /**
     * Builds a snippet from this detailed object, so only snippet-level fields survive the
     * conversion.
     */
    @Override
    public OoiSnippet asSnippet()
    {
        return new AccessibilityReportSnippet.Builder(this).build();
    }

    @Override
    public void apply(OoiDetailedAction ooiDetailedAction)
    {
        ooiDetailedAction.handle(this);
    }

    /**
     * Private so that instances come only from Builder.build().
     */
    private AccessibilityReport(AccessibilityReport.Builder builder)
    {
        super(builder);

        mImages = CollectionUtils.safeCopy(builder.mImages);
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
    }

    /**
     * Create a {@link Builder} to build a {@link AccessibilityReport}.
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
