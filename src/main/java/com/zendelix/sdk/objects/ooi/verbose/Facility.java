/*
 * Immutable detailed facility record. It adds images, documents, texts, coordinates, activities,
 * ways, signpost data, responsible persons, map options and recommendations to the fields held by
 * FacilitySnippet. Objects come only from the nested Builder, filled either by hand or by Jackson,
 * which feeds JSON keys into the builder's @JsonProperty setters and then calls build(). The
 * private constructor passes every list through CollectionUtils.safeCopy and keeps texts and
 * signpost info as given. To change a Facility, call newBuilder() to seed a builder from the
 * current values, edit it and build a new object; asSnippet() instead reduces it to a
 * FacilitySnippet.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.MapContentOption;
import com.zendelix.sdk.objects.ooi.SignpostInfo;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet;
import com.zendelix.sdk.objects.platformdata.PlatformDataObject;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Jackson is pointed at Builder because the fields declared here are final and the constructor is
 * private, so the builder is the only way in.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
@JsonDeserialize(builder = Facility.Builder.class)
public class Facility
    extends com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet
    implements OoiDetailed {

    private final List<Image> mImages;

    private final List<Document> mDocuments;

    private final Texts mTexts;

    private final List<CoordinatesItem> mCoordinates;

    private final List<Category> mActivities;

    private final List<PlatformDataObject> mTouristicWays;

    private final SignpostInfo mSignpostInfo;

    private final List<UserSnippet> mResponsiblePersons;

    private final List<MapContentOption> mMapContentOptions;

    private final List<IdObject> mRecommendations;

    public List<Image> getImages()
    {
        return mImages;
    }

    public List<MapContentOption> getMapContentOptions()
    {
        return mMapContentOptions;
    }

    public List<Document> getDocuments()
    {
        return mDocuments;
    }

    @Override
    public Texts getTexts()
    {
        return mTexts;
    }

    public List<CoordinatesItem> getCoordinates()
    {
        return mCoordinates;
    }

    public List<PlatformDataObject> getTouristicWays()
    {
        return mTouristicWays;
    }

    public List<Category> getActivities()
    {
        return mActivities;
    }

    public SignpostInfo getSignpostInfo()
    {
        return mSignpostInfo;
    }

    public List<UserSnippet> getResponsiblePersons()
    {
        return mResponsiblePersons;
    }

    public List<IdObject> getRecommendations()
    {
        return mRecommendations;
    }

    // Visitor hook: handle receives this with the static type Facility, so the action's matching
    // overload is chosen at compile time and callers need no instanceof checks.
    @Override
    public void apply(final OoiDetailedAction ooiDetailedAction)
    {
        ooiDetailedAction.handle(this);
    }

    // Builds a separate FacilitySnippet through the snippet's copy builder; the result is a plain
    // FacilitySnippet, not a Facility, so the fields declared only here cannot be reached from it.
    @Override
    public FacilitySnippet asSnippet()
    {
        return new FacilitySnippet.Builder(this).build();
    }

    // Reached only from Builder.build(); super(builder) fills the snippet-level fields first, then
    // each list goes through CollectionUtils.safeCopy while mTexts and mSignpostInfo are stored as
    // the builder holds them.
    private Facility(Builder builder)
    {
        super(builder);

        this.mImages = CollectionUtils.safeCopy(builder.mImages);
        this.mDocuments = CollectionUtils.safeCopy(builder.mDocuments);
        this.mTexts = builder.mTexts;
        this.mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        this.mActivities = CollectionUtils.safeCopy(builder.mActivities);
        this.mTouristicWays = CollectionUtils.safeCopy(builder.mTouristicWays);
        this.mSignpostInfo = builder.mSignpostInfo;
        this.mResponsiblePersons = CollectionUtils.safeCopy(builder.mResponsiblePersons);
        this.mMapContentOptions = CollectionUtils.safeCopy(builder.mMapContentOptions);
        this.mRecommendations = CollectionUtils.safeCopy(builder.mRecommendations);
    }

    public static Builder builder()
    {
        return new Builder();
    }

    // Returns a builder seeded from this object's current values; calling build() on it produces a
    // new Facility rather than changing this one, whose fields are final.
    @SuppressWarnings("unchecked")
    @Override
    public Builder newBuilder()
    {
        return new Builder(this);
    }

    // Facilities carry no winter flag: the value is fixed at false, and the builder's isWinter
    // setter cannot change it.
    @Override
    public boolean isWinter()
    {
        return false;
    }

    public static final class Builder extends
        com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet.FacilityBaseBuilder<Builder, Facility>
        implements
        OoiDetailedBuilder<Builder, Facility> {

        private List<Image> mImages;

        private List<Document> mDocuments;

        private Texts mTexts;

        private List<CoordinatesItem> mCoordinates;

        private List<Category> mActivities;

        private List<PlatformDataObject> mTouristicWays;

        private SignpostInfo mSignpostInfo;

        private List<UserSnippet> mResponsiblePersons;

        private List<MapContentOption> mMapContentOptions;

        private List<IdObject> mRecommendations;

        /**
         * Sets the type to FACILITY and starts with empty images and documents lists so addImage
         * and addDocument work at once; every other list stays null until its setter is called.
         */
        public Builder()
        {
            type(OoiType.FACILITY);

            mImages = new ArrayList<>();
            mDocuments = new ArrayList<>();
        }

        /**
         * Copy constructor behind newBuilder(); super(source) takes the inherited fields, and the
         * lines below carry over this class's own fields.
         */
        public Builder(Facility source)
        {
            super(source);

            mImages = CollectionUtils.safeCopy(source.mImages);
            mDocuments = CollectionUtils.safeCopy(source.mDocuments);
            mTexts = source.mTexts;
            mCoordinates = CollectionUtils.safeCopy(source.mCoordinates);
            mActivities = CollectionUtils.safeCopy(source.mActivities);
            mTouristicWays = CollectionUtils.safeCopy(source.mTouristicWays);
            mSignpostInfo = source.mSignpostInfo;
            mResponsiblePersons = source.mResponsiblePersons;
            mMapContentOptions = CollectionUtils.safeCopy(source.mMapContentOptions);
            mRecommendations = CollectionUtils.safeCopy(source.mRecommendations);
        }

        @JsonProperty("mapContentOptions")
        public Builder mapContentOptions(List<MapContentOption> mapContentOptions)
        {
            this.mMapContentOptions = mapContentOptions;
            return this;
        }

        @JsonProperty("documents")
        public Builder documents(List<Document> documents)
        {
            this.mDocuments = documents;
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

        @JsonProperty("touristicWays")
        public Builder touristicWays(List<PlatformDataObject> touristicWays)
        {
            this.mTouristicWays = touristicWays;
            return this;
        }

        @JsonProperty("activities")
        public Builder activities(List<Category> activities)
        {
            this.mActivities = activities;
            return this;
        }

        @JsonProperty("signpostInfo")
        public Builder signpostInfo(SignpostInfo signpostInfo)
        {
            this.mSignpostInfo = signpostInfo;
            return this;
        }

        @JsonProperty("responsiblePersons")
        public Builder responsiblePersons(List<UserSnippet> responsiblePersons)
        {
            this.mResponsiblePersons = responsiblePersons;
            return this;
        }

        /**
         * Maps the isWinter JSON key, but the value is discarded: only a message goes to standard
         * error, and the built Facility still reports false.
         */
        @JsonProperty("isWinter")
        @Override
        public Builder isWinter(boolean isWinter)
        {
            System.err.println("This type does not support the isWinter property");
            return this;
        }

        @JsonProperty("recommendations")
        public Builder recommendations(List<IdObject> recommendations)
        {
            this.mRecommendations = recommendations;
            return this;
        }

        /**
         * Shorthand with overwrite set to true; the list handling itself lives in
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

        @Override
        public Builder removeImage(Image image)
        {
            OoiUtils.removeImage(mImages, image);
            return this;
        }

        public Builder addDocument(Document newDocument)
        {
            return addDocument(newDocument, true);
        }

        /**
         * Matches documents by equals(). If an equal document is present, it is replaced in place
         * when overwrite is true and left alone when false; otherwise the new one is appended.
         * Example: with [A, B] and a new B2 equal to B, overwrite true gives [A, B2], overwrite
         * false keeps [A, B], and a new C gives [A, B, C].
         */
        public Builder addDocument(Document newDocument, boolean overwrite)
        {
            // documents(null) can leave the list null; the add is then skipped silently rather
            // than creating a list.
            if (mDocuments == null) {
                return this;
            }

            int index = mDocuments.indexOf(newDocument);
            if (index != -1) {
                if (overwrite) {
                    // Removing and reinserting at the same index keeps the document's position
                    // instead of moving it to the end.
                    mDocuments.remove(index);
                    mDocuments.add(index, newDocument);
                }
            } else {
                mDocuments.add(newDocument);
            }

            return this;
        }

        /**
         * Removes the first document equal to the given one; nothing happens if none matches or
         * the list is null.
         */
        public Builder removeDocument(Document document)
        {
            if (mDocuments != null) {
                mDocuments.remove(document);
            }

            return this;
        }

        @Override
        public Facility build()
        {
            return new Facility(this);
        }

        /**
         * Gives FacilityBaseBuilder the concrete builder type, so inherited setters return Builder
         * and chain with the ones declared here.
         */
        @Override
        protected Builder self()
        {
            return this;
        }
    }
}
