/*
 * Immutable detailed gastronomy record. It adds images, texts, coordinates, regions, winter and
 * destination flags, contact, media, a country code, map options and three lists of IdObject
 * references to the fields of GastronomySnippet. It is built only through the nested Builder, by
 * hand or by Jackson, which maps JSON keys to the builder's @JsonProperty setters and then calls
 * build(). The private constructor passes every list through CollectionUtils.safeCopy and stores
 * the other values as the builder holds them. newBuilder() seeds a builder from an existing object
 * for edits, and asSnippet() reduces it to a GastronomySnippet.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.MapContentOption;
import com.zendelix.sdk.objects.ooi.Media;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"})
@JsonDeserialize(builder = Gastronomy.Builder.class)
public class Gastronomy
    extends com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet
    implements OoiDetailed {

    private final List<Image> mImages;

    private final Texts mTexts;

    private final List<CoordinatesItem> mCoordinates;

    private final List<RelatedRegion> mRegions;

    // Unlike Facility and Guide, this type keeps a real winter flag; it is false unless the
    // builder's isWinter setter was called with true.
    private final boolean mIsWinter;

    private final Contact mContact;

    private final List<IdObject> mTourRecommendations;

    private final List<IdObject> mAccessibilityReports;

    // Primitive, so it reads false whenever the builder never received an isDestination value,
    // including JSON that lacks the key.
    private final boolean mIsDestination;

    // Stored as given; neither the builder nor the constructor checks its format or emptiness.
    private final String mCountryCode;

    private final Media mMedia;

    private final List<MapContentOption> mMapContentOptions;

    private final List<IdObject> mRecommendations;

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

    // The explicit name keeps the JSON key as isWinter. Without it, Jackson would derive winter
    // from the is-prefixed getter, and serialized output would no longer match the builder's
    // isWinter setter when read back.
    @Override
    @JsonProperty("isWinter")
    public boolean isWinter()
    {
        return mIsWinter;
    }

    public List<RelatedRegion> getRegions()
    {
        return mRegions;
    }

    public List<MapContentOption> getMapContentOptions()
    {
        return mMapContentOptions;
    }

    public Media getMedia()
    {
        return mMedia;
    }

    public Contact getContact()
    {
        return mContact;
    }

    public List<IdObject> getAccessibilityReports()
    {
        return mAccessibilityReports;
    }

    public List<IdObject> getTourRecommendations()
    {
        return mTourRecommendations;
    }

    public List<IdObject> getRecommendations()
    {
        return mRecommendations;
    }

    // Same naming rule as isWinter: the key stays isDestination, so serialized output feeds
    // straight back into the builder's isDestination setter.
    @JsonProperty("isDestination")
    public boolean isDestination()
    {
        return mIsDestination;
    }

    public String getCountryCode()
    {
        return mCountryCode;
    }

    // Visitor hook: handle is called with this typed as Gastronomy, so the action's matching
    // overload is picked at compile time.
    @Override
    public void apply(final OoiDetailedAction ooiDetailedAction)
    {
        ooiDetailedAction.handle(this);
    }

    // Creates a separate GastronomySnippet through the snippet's copy builder; the result is a
    // plain snippet, not a Gastronomy.
    @Override
    public GastronomySnippet asSnippet()
    {
        return new GastronomySnippet.Builder(this).build();
    }

    // Reached only from Builder.build(); super(builder) fills the snippet fields first, then lists
    // go through CollectionUtils.safeCopy while texts, flags, contact, country code and media are
    // taken as they are.
    private Gastronomy(Builder builder)
    {
        super(builder);

        this.mImages = CollectionUtils.safeCopy(builder.mImages);
        this.mTexts = builder.mTexts;
        this.mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        this.mRegions = CollectionUtils.safeCopy(builder.mRegions);
        this.mIsWinter = builder.mIsWinter;
        this.mContact = builder.mContact;
        this.mTourRecommendations = CollectionUtils.safeCopy(builder.mTourRecommendations);
        this.mAccessibilityReports = CollectionUtils.safeCopy(builder.mAccessibilityReports);
        this.mIsDestination = builder.mIsDestination;
        this.mCountryCode = builder.mCountryCode;
        this.mMedia = builder.mMedia;
        this.mMapContentOptions = CollectionUtils.safeCopy(builder.mMapContentOptions);
        this.mRecommendations = CollectionUtils.safeCopy(builder.mRecommendations);
    }

    public static Builder builder()
    {
        return new Builder();
    }

    // Returns a builder seeded from this object's values; building from it yields a new Gastronomy
    // and leaves this final-field object unchanged.
    @SuppressWarnings("unchecked")
    @Override
    public Builder newBuilder()
    {
        return new Builder(this);
    }

    public static final class Builder extends
        com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet.GastroBaseBuilder<Builder, Gastronomy>
        implements OoiDetailedBuilder<Builder, Gastronomy> {

        private List<Image> mImages;

        private Texts mTexts;

        private List<CoordinatesItem> mCoordinates;

        private List<RelatedRegion> mRegions;

        private boolean mIsWinter;

        private Contact mContact;

        private List<IdObject> mTourRecommendations;

        private List<IdObject> mAccessibilityReports;

        private boolean mIsDestination;

        private String mCountryCode;

        private Media mMedia;

        private List<MapContentOption> mMapContentOptions;

        private List<IdObject> mRecommendations;

        /**
         * Sets the type to GASTRONOMY and starts only the images list empty, so addImage works at
         * once; every other list stays null and both flags stay false until set.
         */
        public Builder()
        {
            type(OoiType.GASTRONOMY);

            mImages = new ArrayList<>();
        }

        /**
         * Copy constructor behind newBuilder(); super(source) takes the inherited fields, then
         * each field declared here is carried over, lists through CollectionUtils.safeCopy.
         */
        public Builder(Gastronomy source)
        {
            super(source);

            mImages = CollectionUtils.safeCopy(source.mImages);
            mTexts = source.mTexts;
            mCoordinates = CollectionUtils.safeCopy(source.mCoordinates);
            mRegions = CollectionUtils.safeCopy(source.mRegions);
            mIsWinter = source.mIsWinter;
            mContact = source.mContact;
            mTourRecommendations = CollectionUtils.safeCopy(source.mTourRecommendations);
            mAccessibilityReports = CollectionUtils.safeCopy(source.mAccessibilityReports);
            mIsDestination = source.mIsDestination;
            mCountryCode = source.mCountryCode;
            mMedia = source.mMedia;
            mMapContentOptions = CollectionUtils.safeCopy(source.mMapContentOptions);
            mRecommendations = CollectionUtils.safeCopy(source.mRecommendations);
        }

        @JsonProperty("mapContentOptions")
        public Builder mapContentOptions(List<MapContentOption> mapContentOptions)
        {
            this.mMapContentOptions = mapContentOptions;
            return this;
        }

        @JsonProperty("regions")
        public Builder regions(List<RelatedRegion> regions)
        {
            this.mRegions = regions;
            return this;
        }

        @JsonProperty("contact")
        public Builder contact(Contact contact)
        {
            this.mContact = contact;
            return this;
        }

        @JsonProperty("tourRecommendations")
        public Builder tourRecommendations(List<IdObject> tourRecommendations)
        {
            this.mTourRecommendations = tourRecommendations;
            return this;
        }

        @JsonProperty("accessibilityReports")
        public Builder accessibilityReports(List<IdObject> accessibilityReports)
        {
            this.mAccessibilityReports = accessibilityReports;
            return this;
        }

        @JsonProperty("isDestination")
        public Builder isDestination(boolean isDestination)
        {
            this.mIsDestination = isDestination;
            return this;
        }

        @JsonProperty("countryCode")
        public Builder countryCode(String countryCode)
        {
            this.mCountryCode = countryCode;
            return this;
        }

        @JsonProperty("media")
        public Builder media(Media media)
        {
            this.mMedia = media;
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
         * Unlike the Facility and Guide builders, this setter stores the flag, so it reaches the
         * built object.
         */
        @JsonProperty("isWinter")
        @Override
        public Builder isWinter(boolean isWinter)
        {
            this.mIsWinter = isWinter;
            return this;
        }

        @JsonProperty("recommendations")
        public Builder recommendations(List<IdObject> recommendations)
        {
            this.mRecommendations = recommendations;
            return this;
        }

        /**
         * Shorthand with overwrite set to true; replacement and append rules live in
         * OoiUtils.addImage.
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

        /**
         * Delegates to OoiUtils.removeImage on the builder's images list; the built object sees
         * the result only after build().
         */
        @Override
        public Builder removeImage(Image image)
        {
            OoiUtils.removeImage(mImages, image);
            return this;
        }

        @Override
        public Gastronomy build()
        {
            return new Gastronomy(this);
        }

        /**
         * Gives GastroBaseBuilder the concrete builder type, so inherited setters chain with
         * these.
         */
        @Override
        protected Builder self()
        {
            return this;
        }
    }
}
