package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.geojson.GeoJsonGeometry;
import com.zendelix.sdk.objects.geojson.Polygon;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Report;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A report about an avalanche region.
 */
@JsonDeserialize(builder = AvalancheReport.Builder.class)
public class AvalancheReport
    extends AvalancheReportSnippet
    implements OoiDetailed
{
    /**
     * The {@link Builder} for a {@link AvalancheReport}.
     *
     * @see #builder()
     * @see #newBuilder()
     */
    public static final class Builder
        extends AvalancheRegionBaseBuilder<Builder, AvalancheReport>
        implements OoiDetailedBuilder<Builder, AvalancheReport>
    {

        private List<Image> mImages;
        private List<CoordinatesItem> mCoordinates;

        private GeoJsonGeometry<?> mGeoJson;
        private List<Report> mHistory;

        /**
         * The type is preset to AVALANCHE_REPORT, and images start as an empty list so addImage
         * works on a fresh builder.
         */
        public Builder()
        {
            type(OoiType.AVALANCHE_REPORT);
            mImages = new ArrayList<>();
        }

        /**
         * Besides the images and coordinates, this carries the geometry reference as is and passes
         * the history list through CollectionUtils.safeCopy.
         */
        public Builder(AvalancheReport ooi)
        {
            super(ooi);
            mImages = CollectionUtils.safeCopy(ooi.mImages);
            mCoordinates = CollectionUtils.safeCopy(ooi.mCoordinates);

            mGeoJson = ooi.mGeoJson;
            mHistory = CollectionUtils.safeCopy(ooi.mHistory);
        }

        /**
         * The {@link GeoJsonGeometry} with information about the area that is covered with this
         * report.
         */
        @JsonProperty("geoJson")
        public Builder geoJson(GeoJsonGeometry<?> geoJson)
        {
            this.mGeoJson = geoJson;
            return this;
        }

        /**
         * A list of old {@link Report reports} as part of the history of this report.
         */
        @JsonProperty("history")
        public Builder history(List<Report> history)
        {
            this.mHistory = history;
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
         * A set {@link Texts} as part of the current {@link Report}.
         */
        @Override
        public Builder texts(final Texts texts)
        {
            return report((mReport != null ? mReport.newBuilder() : Report.builder()).texts(texts).build());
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
         * IsWinter is not supported for this object.
         */
        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(boolean isWinter)
        {
            System.err.println("This type does not support the isWinter property");
            return this;
        }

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
         * Build the {@link AvalancheReport} with the current configuration of this builder.
         */
        @Override
        @SuppressWarnings("ConstantConditions")
        public AvalancheReport build()
        {
            return new AvalancheReport(this);
        }

        @Override
        protected Builder self()
        {
            return this;
        }
    }

    private final List<Image> mImages;
    private final List<CoordinatesItem> mCoordinates;

    private final GeoJsonGeometry<?> mGeoJson;
    private final List<Report> mHistory;

    /**
     * The {@link GeoJsonGeometry} with information about the area that is covered with this
     * report, or an empty {@link Polygon} if none is set.
     */
    public GeoJsonGeometry<?> getGeoJson()
    {
        if (mGeoJson != null) {
            return mGeoJson;
        } else {
            return Polygon.builder()
                .build();
        }
    }

    /**
     * The {@link GeoJsonGeometry} with information about the area that is covered with this
     * report, in string/JSON format.
     */
    @JsonIgnore
    public String getGeoJsonString()
    {
        return mGeoJson != null ? mGeoJson.asJson() : null;
    }

    /**
     * Get the list of old {@link Report reports} as part of the history of this report.
     */
    public List<Report> getHistory()
    {
        return mHistory;
    }

    /**
     * A list of images.
     */
    @Override
    public List<Image> getImages()
    {
        return mImages;
    }

    /**
     * Get the texts of the current {@link Report}.
     */
    @Override
    @JsonIgnore
    public Texts getTexts()
    {
        return getReport().getTexts();
    }

    /**
     * IsWinter is not supported for avalanche reports.
     */
    @JsonProperty("isWinter")
    @Override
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

    @Override
    public void apply(OoiDetailedAction ooiDetailedAction)
    {
        ooiDetailedAction.handle(this);
    }

    /**
     * Builds a snippet from this detailed report; history, geometry, images and coordinates are
     * not passed on through this call.
     */
    @Override
    public OoiSnippet asSnippet()
    {
        return new AvalancheReportSnippet.Builder(this).build();
    }

    /**
     * The geometry reference is kept as is, while the list fields go through
     * CollectionUtils.safeCopy.
     */
    private AvalancheReport(AvalancheReport.Builder builder)
    {
        super(builder);
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);

        mGeoJson = builder.mGeoJson;
        mHistory = CollectionUtils.safeCopy(builder.mHistory);
    }

    /**
     * Create a {@link Builder} to build a {@link AvalancheReport}.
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
