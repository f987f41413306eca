/*
 * Holds a detailed knowledge page, adding images, texts and page contents to the fields of
 * KnowledgePageSnippet, and is built only through its nested Builder, which Jackson also uses via
 * the class annotation. The Builder accepts the coordinates and isWinter properties that the
 * shared builder interface requires but only logs a message to System.err for them. Accordingly,
 * getCoordinates returns null and isWinter returns false for every page, and newBuilder and
 * asSnippet work as they do for the other detailed types.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.PageContent;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A verbose knowledge page OOI
 */
@JsonDeserialize(builder = KnowledgePage.Builder.class)
public class KnowledgePage extends KnowledgePageSnippet implements OoiDetailed {
    // Knowledge pages have no coordinates; the builder ignores them.

    private final List<Image> mImages;

    private final Texts mTexts;

    /**
     * Stays null unless pageContents(...) was called on the builder.
     */
    private final List<PageContent> mPageContents;

    @Override
    public List<Image> getImages() {
        return mImages;
    }

    @Override
    public Texts getTexts() {
        return mTexts;
    }

    @Override
    public void apply(final OoiDetailedAction action) {
        // Passes the page to the action typed as a KnowledgePage, so the handle overload for that
        // type is chosen.
        action.handle(this);
    }

    @Override
    public KnowledgePageSnippet asSnippet() {
        // Builds a plain KnowledgePageSnippet from this page's values.
        return new KnowledgePageSnippet.Builder(this).build();
    }

    public List<PageContent> getPageContents() {
        return mPageContents;
    }

    private KnowledgePage(final Builder builder) {
        // The snippet fields are set by the superclass constructor before the page's own fields.
        super(builder);

        // Images and page contents go through CollectionUtils.safeCopy; texts keeps the builder's
        // reference.
        this.mImages = CollectionUtils.safeCopy(builder.mImages);
        this.mTexts = builder.mTexts;
        this.mPageContents = CollectionUtils.safeCopy(builder.mPageContents);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Is not supposed to return a value! Will therefore always return <code>null</code>.
     *
     * @return Will always be <code>null</code>
     */
    @Override
    public List<CoordinatesItem> getCoordinates() {
        return null;
    }

    @Override
    @JsonProperty("isWinter")
    public boolean isWinter() {
        // Always false whatever the input held, because the Builder's isWinter setter does not
        // store its argument.
        return false;
    }

    /**
     * Convenience builder for this type
     */
    public static final class Builder extends KnowledgePageSnippet.KnowledgePageBaseBuilder<KnowledgePage.Builder, KnowledgePage> implements OoiDetailedBuilder<KnowledgePage.Builder, KnowledgePage> {
        private List<Image> mImages;

        private Texts mTexts;

        private List<PageContent> mPageContents;

        public Builder() {
            // Fixes the inherited type to KNOWLEDGE_PAGE for pages built from scratch.
            type(OoiType.KNOWLEDGE_PAGE);

            // Starts the image list empty so addImage and removeImage have a list to pass to
            // OoiUtils; page contents and texts start null.
            mImages = new ArrayList<>();
        }

        public Builder(final KnowledgePage page) {
            // Copies the same three fields the private constructor reads, so a newBuilder round
            // trip keeps them.
            super(page);

            this.mImages = CollectionUtils.safeCopy(page.mImages);
            this.mTexts = page.mTexts;
            this.mPageContents = CollectionUtils.safeCopy(page.mPageContents);
        }

        @Override
        @JsonProperty("images")
        public Builder images(final List<Image> images) {
            this.mImages = images;
            return this;
        }

        @Override
        @JsonProperty("texts")
        public Builder texts(final Texts texts) {
            this.mTexts = texts;
            return this;
        }

        @Override
        @JsonProperty("coordinates")
        public Builder coordinates(final List<CoordinatesItem> coordinates) {
            // Input with a coordinates key still deserializes: the value is discarded and only a
            // message goes to System.err.
            System.err.println("This type does not support the coordinates property");
            return this;
        }

        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(boolean isWinter) {
            // Discards the value the same way, which is why isWinter() on a built page is always
            // false.
            System.err.println("This type does not support the isWinter property");
            return this;
        }


        @JsonProperty("pageContents")
        public Builder pageContents(final List<PageContent> pageContents) {
            this.mPageContents = pageContents;
            return this;
        }

        @Override
        public Builder addImage(final Image image) {
            // Like the hut builder, the one-argument form always passes prepended as true.
            return addImage(image, true);
        }

        @Override
        public Builder addImage(final Image image, boolean prepended) {
            OoiUtils.addImage(mImages, image, prepended);
            return this;
        }

        @Override
        public Builder removeImage(final Image image) {
            OoiUtils.removeImage(mImages, image);
            return this;
        }

        @Override
        public KnowledgePage build() {
            // Each call creates a new page from the builder's current state.
            return new KnowledgePage(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

}
