/*
 * Immutable detailed guide record that adds images, texts, coordinates, a GeoJSON geometry,
 * highlight references and page contents to the fields of GuideSnippet. It is built only through
 * the nested Builder, which Jackson also drives through its @JsonProperty setters before calling
 * build(). The private constructor passes each list through CollectionUtils.safeCopy and stores
 * texts and geometry as given. newBuilder() seeds a builder from an existing guide, and
 * asSnippet() reduces it to a GuideSnippet.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.geojson.GeoJsonGeometry;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.PageContent;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.GuideSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"})
@JsonDeserialize(builder = Guide.Builder.class)
public class Guide
    extends com.zendelix.sdk.objects.ooi.snippet.GuideSnippet
    implements OoiDetailed {

    private final List<Image> mImages;

    private final Texts mTexts;

    private final List<CoordinatesItem> mCoordinates;

    // The wildcard lets any GeoJsonGeometry subtype be stored, so a reader gets no compile-time
    // knowledge of the concrete geometry.
    private final GeoJsonGeometry<?> mGeoJson;

    private final List<IdObject> mHighlights;

    private final List<PageContent> mPageContents;

    public List<Image> getImages()
    {
        return mImages;
    }

    public Texts getTexts()
    {
        return mTexts;
    }

    public List<CoordinatesItem> getCoordinates()
    {
        return mCoordinates;
    }

    public GeoJsonGeometry<?> getGeoJson()
    {
        return mGeoJson;
    }

    public List<IdObject> getHighlights()
    {
        return mHighlights;
    }

    public List<PageContent> getPageContents()
    {
        return mPageContents;
    }

    // Visitor hook: handle is called with this typed as Guide, so the action's matching overload
    // is chosen at compile time.
    @Override
    public void apply(final OoiDetailedAction ooiDetailedAction)
    {
        ooiDetailedAction.handle(this);
    }

    // Builds a separate GuideSnippet through the snippet's copy builder; the result is not a Guide
    // and lacks the fields declared here.
    @Override
    public GuideSnippet asSnippet()
    {
        return new GuideSnippet.Builder(this).build();
    }

    // Reached only from Builder.build(); super(builder) fills the snippet fields first, then lists
    // go through CollectionUtils.safeCopy while texts and geometry are stored as held.
    private Guide(Builder builder)
    {
        super(builder);

        this.mImages = CollectionUtils.safeCopy(builder.mImages);
        this.mTexts = builder.mTexts;
        this.mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        this.mGeoJson = builder.mGeoJson;
        this.mHighlights = CollectionUtils.safeCopy(builder.mHighlights);
        this.mPageContents = CollectionUtils.safeCopy(builder.mPageContents);
    }

    public static Builder builder()
    {
        return new Builder();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Builder newBuilder()
    {
        return new Builder(this);
    }

    // Guides have no winter flag, so this is fixed at false. The explicit name keeps the JSON key
    // as isWinter rather than the winter that Jackson would derive from the getter.
    @Override
    @JsonProperty("isWinter")
    public boolean isWinter()
    {
        return false;
    }

    public static final class Builder extends
        com.zendelix.sdk.objects.ooi.snippet.GuideSnippet.GuidePageBaseBuilder<Builder, Guide>
        implements OoiDetailedBuilder<Builder, Guide> {

        private List<Image> mImages;

        private Texts mTexts;

        private List<CoordinatesItem> mCoordinates;

        private GeoJsonGeometry<?> mGeoJson;

        private List<IdObject> mHighlights;

        private List<PageContent> mPageContents;

        /**
         * Sets the type to GUIDE and starts only the images list empty, so addImage works at once;
         * the other lists and the geometry stay null until set.
         */
        public Builder()
        {
            type(OoiType.GUIDE);

            mImages = new ArrayList<>();
        }

        /**
         * Copy constructor behind newBuilder(); super(source) takes the inherited fields, then
         * this class's fields are carried over.
         */
        public Builder(Guide source)
        {
            super(source);

            mImages = CollectionUtils.safeCopy(source.mImages);
            mTexts = source.mTexts;
            mCoordinates = CollectionUtils.safeCopy(source.mCoordinates);
            mGeoJson = source.mGeoJson;
            mHighlights = CollectionUtils.safeCopy(source.mHighlights);
            mPageContents = CollectionUtils.safeCopy(source.mPageContents);
        }

        @JsonProperty("geoJson")
        public Builder geoJson(GeoJsonGeometry<?> geoJson)
        {
            this.mGeoJson = geoJson;
            return this;
        }

        @JsonProperty("highlights")
        public Builder highlights(List<IdObject> highlights)
        {
            this.mHighlights = highlights;
            return this;
        }

        @JsonProperty("pageContents")
        public Builder pageContents(List<PageContent> pageContents)
        {
            this.mPageContents = pageContents;
            return this;
        }

        @JsonProperty("images")
        public Builder images(List<Image> images)
        {
            this.mImages = images;
            return this;
        }

        @JsonProperty("texts")
        public Builder texts(Texts texts)
        {
            this.mTexts = texts;
            return this;
        }

        @JsonProperty("coordinates")
        public Builder coordinates(List<CoordinatesItem> coordinates)
        {
            this.mCoordinates = coordinates;
            return this;
        }

        /**
         * Maps the isWinter JSON key but discards the value: only a message goes to standard
         * error, and the built Guide still reports false.
         */
        @JsonProperty("isWinter")
        @Override
        public Builder isWinter(boolean isWinter)
        {
            System.err.println("This type does not support the isWinter property");
            return this;
        }

        /**
         * Shorthand with overwrite set to true; list handling lives in OoiUtils.addImage.
         */
        @Override
        public Builder addImage(Image newImage)
        {
            return addImage(newImage, true);
        }

        @Override
        public Builder addImage(Image newImage, boolean overwrite)
        {
            OoiUtils.addImage(mImages, newImage, overwrite);
            return this;
        }

        @Override
        public Builder removeImage(Image image)
        {
            OoiUtils.removeImage(mImages, image);
            return this;
        }

        @Override
        public Guide build()
        {
            return new Guide(this);
        }

        @Override
        protected Builder self()
        {
            return this;
        }
    }
}
