/*
 * Organization snippet that adds teaser text, stats and a label set to the shared snippet fields.
 * Its builder presets the type to ORGANIZATION, and build() passes the builder to the constructor,
 * which copies the extra fields after the shared ones. Labels pass through
 * CollectionUtils.safeCopy both when building and when a builder is created from an existing
 * snippet.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Stats;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

/**
 * Represents an organization OOI.
 *
 * @see Organization
 */
@JsonDeserialize(builder = OrganizationSnippet.Builder.class)
public class OrganizationSnippet extends Ooi {

    private final String mTeaserText;

    private final Stats mStats;

    private final Set<Label> mLabels;

    /**
     * A teaser text.
     *
     * @see Organization#getTeaserText()
     */
    public String getTeaserText() {
        return mTeaserText;
    }

    /**
     * Stats object.
     *
     * @see Organization#getStats()
     */
    public Stats getStats() {
        return mStats;
    }

    /**
     * Labels assigned to this organization.
     *
     * @see Organization#getLabels()
     */
    public Set<Label> getLabels() {
        return mLabels;
    }

    /**
     * Returns true if the given label is contained in this
     * organization's labels list or false otherwise.
     */
    public boolean hasLabel(Label label) {
        // Null-safe: a snippet built without labels answers false for any label rather than
        // throwing.
        return ((mLabels != null) && mLabels.contains(label));
    }

    @Override
    public boolean isValid() {
        // Overrides the base check without calling it and leaves out the point, so an organization
        // with no location is still valid as long as id, category, title and type are set.
        return (getId() != null) && (getCategory() != null) && (getTitle() != null) && (getType() != null);
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // Inside this class this has the static type OrganizationSnippet, so the call resolves to
        // handle(OrganizationSnippet).
        action.handle(this);
    }

    protected OrganizationSnippet(OrganizationBaseBuilder<?, ? extends OrganizationSnippet> builder) {
        super(builder);

        mTeaserText = builder.mTeaserText;
        mStats = builder.mStats;
        // The labels() setter stores the caller's set as given; only here and in the copy-builder
        // does the set go through safeCopy.
        mLabels = CollectionUtils.safeCopy(builder.mLabels);
    }

    /**
     * Creates a new empty builder.
     */
    public static OrganizationBaseBuilder<?, ? extends OrganizationSnippet> builder() {
        // The returned builder already has type ORGANIZATION, set by its superclass constructor.
        return new Builder();
    }

    @Override
    public OrganizationBaseBuilder<?, ? extends OrganizationSnippet> newBuilder() {
        return new Builder(this);
    }

    // Builder

    public abstract static class OrganizationBaseBuilder<T extends OrganizationBaseBuilder<T, V>, V extends OrganizationSnippet> extends Ooi.OoiBaseBuilder<T, V> {

        private String mTeaserText;
        private Stats mStats;
        private Set<Label> mLabels;

        protected OrganizationBaseBuilder() {
            // Presetting the type means a caller never has to set it, and built objects pass the
            // type check in isValid.
            type(OoiType.ORGANIZATION);
        }

        protected OrganizationBaseBuilder(OrganizationSnippet organizationSnippet) {
            // The super call copies the shared fields, type included, so the ORGANIZATION preset
            // in the empty constructor is not needed on this path.
            super(organizationSnippet);

            mTeaserText = organizationSnippet.mTeaserText;
            mStats = organizationSnippet.mStats;
            mLabels = CollectionUtils.safeCopy(organizationSnippet.mLabels);
        }

        @JsonProperty("stats")
        public T stats(Stats stats) {
            this.mStats = stats;
            return self();
        }

        @JsonProperty("teaserText")
        public T teaserText(String teaserText) {
            this.mTeaserText = teaserText;
            return self();
        }

        @JsonProperty("labels")
        public T labels(Set<Label> labels) {
            this.mLabels = labels;
            return self();
        }
    }

    /**
     * Builder for this class.
     */
    public static final class Builder extends OrganizationBaseBuilder<Builder, OrganizationSnippet> {

        public Builder() {
        }

        public Builder(OrganizationSnippet organizationSnippet) {
            super(organizationSnippet);
        }

        @Override
        public OrganizationSnippet build() {
            // Passes the builder itself; the constructor reads its private fields directly.
            return new OrganizationSnippet(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
