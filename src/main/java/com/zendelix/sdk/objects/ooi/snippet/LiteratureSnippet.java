/*
 * Holds a literature snippet: bounding box, ISBN, price info, publisher and a label set, added to
 * the fields kept by Ooi. Objects are built only via LiteratureBaseBuilder, whose no-argument
 * constructor presets the type to LITERATURE, and Jackson fills the builder from the JSON keys
 * named on its setters. The label set is passed through CollectionUtils.safeCopy both when a
 * snippet is built and when newBuilder seeds a builder from one. The other fields are carried over
 * as the same references.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Offerer;
import com.zendelix.sdk.objects.ooi.PriceInfo;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * An OOI snippet object of the type LITERATURE.
 *
 */
@JsonDeserialize(builder = LiteratureSnippet.Builder.class)
public class LiteratureSnippet extends Ooi {

    private final BoundingBox mBbox;

    private final String mIsbn;

    private final PriceInfo mPriceInfo;

    private final Offerer mPublisher;

    private final Set<Label> mLabels;

    /**
     * A {@link BoundingBox} with all coordinates of the literature.
     *
     * @return a bounding box
     */
    public BoundingBox getBbox() {
        return mBbox;
    }

    /**
     * The literature's ISBN code, if available.
     *
     * @return an isbn code
     */
    public String getIsbn() {
        return mIsbn;
    }

    /**
     * A price information object.
     *
     * @return price information
     */
    public PriceInfo getPriceInfo() {
        return mPriceInfo;
    }

    /**
     * Publisher of the literature.
     *
     * @return the publisher offerer
     */
    public Offerer getPublisher() {
        return mPublisher;
    }

    /**
     * Set of {@link Label labels} containing special meta information about the literature.
     *
     * @return the label set
     */
    public Set<Label> getLabels() {
        return mLabels;
    }

    /**
     * Checks if the literature contains the given label.
     *
     * @param label the label
     * @return true if the given label is part of the literature
     */
    public boolean hasLabel(Label label) {
        // A snippet built without labels answers false here instead of throwing, so callers need
        // no null check.
        return mLabels != null && mLabels.contains(label);
    }

    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }

    // ----------------------------------------------------------------------

    protected LiteratureSnippet(LiteratureBaseBuilder<?, ? extends LiteratureSnippet> builder) {
        super(builder);

        mBbox = builder.mBbox;
        mIsbn = builder.mIsbn;
        mPriceInfo = builder.mPriceInfo;
        mPublisher = builder.mPublisher;
        // Labels are the only field run through safeCopy; bbox, price info and publisher are the
        // same objects the builder held.
        mLabels = CollectionUtils.safeCopy(builder.mLabels);
    }

    public static LiteratureBaseBuilder<?, ? extends LiteratureSnippet> builder() {
        return new Builder();
    }

    @Override
    public LiteratureBaseBuilder<?, ? extends LiteratureSnippet> newBuilder() {
        return new Builder(this);
    }

    // Nested builder base class

    public static abstract class LiteratureBaseBuilder<T extends LiteratureBaseBuilder<T, V>, V extends LiteratureSnippet>
            extends Ooi.OoiBaseBuilder<T, V> {

        private BoundingBox mBbox;
        private String mIsbn;
        private PriceInfo mPriceInfo;
        private Offerer mPublisher;
        private Set<Label> mLabels;

        protected LiteratureBaseBuilder() {
            // Presetting the type here means every builder of this family produces a LITERATURE
            // snippet unless type is called again afterwards.
            type(OoiType.LITERATURE);
        }

        protected LiteratureBaseBuilder(LiteratureSnippet source) {
            super(source);

            // super(source) runs first and fills the Ooi fields; only the literature fields are
            // taken over here.
            this.mBbox = source.mBbox;
            this.mIsbn = source.mIsbn;
            this.mPriceInfo = source.mPriceInfo;
            this.mPublisher = source.mPublisher;
            this.mLabels = CollectionUtils.safeCopy(source.mLabels);
        }

        @JsonProperty("bbox")
        public T bbox(BoundingBox bbox) {
            this.mBbox = bbox;
            return self();
        }

        @JsonProperty("isbn")
        public T isbn(String isbn) {
            this.mIsbn = isbn;
            return self();
        }

        @JsonProperty("priceInfo")
        public T priceInfo(PriceInfo priceInfo) {
            this.mPriceInfo = priceInfo;
            return self();
        }

        @JsonProperty("publisher")
        public T publisher(Offerer publisher) {
            this.mPublisher = publisher;
            return self();
        }

        @JsonProperty("labels")
        public T labels(Set<Label> labels) {
            // The given set is stored as is, so a later addLabel or removeLabel on this builder
            // changes that same set object. A later labels call replaces whatever addLabel built
            // up.
            this.mLabels = labels;
            return self();
        }

        public T addLabel(Label label) {
            // The set is created lazily: on a builder that never received labels, the first
            // addLabel makes a HashSet, so addLabel(a).addLabel(b) yields two labels and adding
            // the same label twice leaves one entry.
            if (mLabels == null) {
                mLabels = new HashSet<>();
            }

            mLabels.add(label);
            return self();
        }

        public T removeLabel(Label label) {
            // Removing from a builder that has no label set does nothing rather than failing.
            if (mLabels != null) {
                mLabels.remove(label);
            }
            return self();
        }
    }

    // Nested builder class

    public static final class Builder extends LiteratureBaseBuilder<Builder, LiteratureSnippet> {
        public Builder() {}

        public Builder(LiteratureSnippet source) {
            super(source);
        }

        @Override
        public LiteratureSnippet build() {
            return new LiteratureSnippet(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

}
