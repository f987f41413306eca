/*
 * Immutable organization ooi with images, texts, coordinates, contact, web profile and client edit
 * data, built only through its nested Builder. Jackson reads it by creating a Builder, calling the
 * setters whose @JsonProperty names match the JSON keys, and then calling build(). newBuilder
 * seeds a Builder from an existing instance so that a changed copy can be made. asSnippet reduces
 * the object to an OrganizationSnippet. Organizations have no winter state: isWinter always
 * reports false, and the builder discards any value it is given.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.UserClientEdit;
import com.zendelix.sdk.objects.ooi.WebProfile;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Representation of an organization.
 */
@JsonDeserialize(builder = Organization.Builder.class)
public class Organization extends OrganizationSnippet implements OoiDetailed {

    private final List<Image> mImages;

    private final Texts mTexts;

    private final List<CoordinatesItem> mCoordinates;

    private final Contact mContact;

    private final WebProfile mWebProfile;

    private final UserClientEdit mClientEdit;

    @Override
    public List<Image> getImages() {
        return mImages;
    }

    @Override
    public Texts getTexts() {
        return mTexts;
    }

    @Override
    public List<CoordinatesItem> getCoordinates() {
        return mCoordinates;
    }

    public Contact getContact() {
        return mContact;
    }

    public WebProfile getWebProfile() {
        return mWebProfile;
    }

    /**
     * With NON_NULL, the clientEdit key is left out of the JSON when no client edit is set.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public UserClientEdit getClientEdit() {
        return mClientEdit;
    }

    /**
     * Applies the given OoiDetailedAction
     *
     * @param action OoiDetailedAction to call with this object
     */
    @Override
    public void apply(OoiDetailedAction action) {
        // The static type of this is Organization, so handle(Organization) is the overload called.
        action.handle(this);
    }

    @Override
    public OrganizationSnippet asSnippet() {
        // Built through the snippet's copy builder, so the result is a new OrganizationSnippet
        // object, not an Organization.
        return new OrganizationSnippet.Builder(this).build();
    }

    private Organization(Builder builder) {
        // The super constructor fills the snippet fields. Below, the list fields go through
        // CollectionUtils.safeCopy, while Texts, Contact, WebProfile and UserClientEdit keep the
        // same instances the builder holds.
        super(builder);

        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mContact = builder.mContact;
        mWebProfile = builder.mWebProfile;
        mClientEdit = builder.mClientEdit;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    @JsonProperty("isWinter")
    public boolean isWinter() {
        // Fixed value, so JSON written from an Organization always contains "isWinter": false.
        return false;
    }

    /**
     * The base builder handles the snippet-level fields and this class adds the detailed ones.
     * Jackson instantiates this class for Organization JSON.
     */
    public static final class Builder extends OrganizationBaseBuilder<Builder, Organization> implements OoiDetailedBuilder<Builder, Organization> {
        private List<Image> mImages;

        private Texts mTexts;

        private List<CoordinatesItem> mCoordinates;

        private Contact mContact;

        private WebProfile mWebProfile;

        private UserClientEdit mClientEdit;

        public Builder() {
            // The type is set before any setter runs, so a builder made in code yields
            // ORGANIZATION. Images starts as an empty list so that addImage has a list to work on,
            // while the other fields stay null until they are set.
            type(OoiType.ORGANIZATION);

            mImages = new ArrayList<>();
        }

        public Builder(Organization object) {
            // Copy constructor used by newBuilder. The list fields go through safeCopy, and the
            // remaining fields reference the source object's instances.
            super(object);

            mImages = CollectionUtils.safeCopy(object.mImages);
            mTexts = object.mTexts;
            mCoordinates = CollectionUtils.safeCopy(object.mCoordinates);
            mContact = object.mContact;
            mWebProfile = object.mWebProfile;
            mClientEdit = object.mClientEdit;
        }

        @JsonProperty("contact")
        public Builder contact(final Contact contact) {
            this.mContact = contact;

            return this;
        }

        @JsonProperty("webProfile")
        public Builder webProfile(final WebProfile webProfile) {
            this.mWebProfile = webProfile;

            return this;
        }

        @JsonProperty("clientEdit")
        public Builder clientEdit(final UserClientEdit clientEdit) {
            this.mClientEdit = clientEdit;

            return this;
        }

        @JsonProperty("images")
        @Override
        public Builder images(List<Image> images) {
            // Stores the given list itself; safeCopy is applied only in build(). Later addImage
            // and removeImage calls work on this same list.
            mImages = images;

            return this;
        }

        @JsonProperty("texts")
        @Override
        public Builder texts(Texts texts) {
            mTexts = texts;

            return this;
        }

        @JsonProperty("coordinates")
        @Override
        public Builder coordinates(List<CoordinatesItem> coordinates) {
            mCoordinates = coordinates;

            return this;
        }

        @JsonProperty("isWinter")
        @Override
        public Builder isWinter(boolean isWinter) {
            // The value is discarded and a warning goes to standard error. For example, JSON with
            // "isWinter": true still deserializes, but the built Organization reports false.
            System.err.println("This type does not support the isWinter property");

            return this;
        }

        @Override
        public Builder addImage(Image image) {
            // Appends by default, passing true for append.
            return addImage(image, true);
        }

        @Override
        public Builder addImage(Image image, boolean append) {
            OoiUtils.addImage(mImages, image, append);
            return this;
        }

        @Override
        public Builder removeImage(Image image) {
            OoiUtils.removeImage(mImages, image);
            return this;
        }

        @Override
        public Organization build() {
            // Each call creates a new Organization from the builder's current state, so one
            // builder can produce several instances.
            return new Organization(this);
        }

        @Override
        protected Builder self() {
            // Returns this builder as the concrete Builder type used for chaining.
            return this;
        }
    }
}
