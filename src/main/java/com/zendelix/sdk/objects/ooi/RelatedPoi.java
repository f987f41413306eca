/*
 * Links to a POI by its IdObject identity plus the set of Relation roles it holds. It is built
 * through a Builder that extends IdObject.BaseBuilder, and Jackson fills that Builder through the
 * "relations" property. The relation set passes through CollectionUtils.safeCopy both at build()
 * and when a builder is seeded from an existing instance.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

/**
 * A related poi, including the roles it has in the relation.
 */
@SuppressWarnings("WeakerAccess")
@JsonDeserialize(builder = RelatedPoi.Builder.class)
public class RelatedPoi
        extends IdObject {

    private final Set<Relation> mRelations;

    /**
     * The relations of this poi.
     */
    public Set<Relation> getRelations() { return mRelations; }

    public boolean hasRelation(Relation relation) {
        // A null relation set, for example when "relations" was absent from the JSON, makes every
        // lookup return false.
        return mRelations != null && mRelations.contains(relation);
    }

    private RelatedPoi(final Builder builder) {
        super(builder);
        mRelations = CollectionUtils.safeCopy(builder.mRelations);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Enables the creation of instances with a fluent interface.
     */
    public static final class Builder extends BaseBuilder<Builder, RelatedPoi> {

        private Set<Relation> mRelations;

        public Builder() {}

        public Builder(final RelatedPoi original) {
            super(original);
            mRelations = CollectionUtils.safeCopy(original.mRelations);
        }

        @JsonProperty("relations")
        public Builder relations(final Set<Relation> relations) {
            mRelations = relations;
            // Returns through self(), like setters on BaseBuilder-derived builders; for this final
            // class that is the same builder instance.
            return self();
        }

        @Override
        public RelatedPoi build() {
            return new RelatedPoi(this);
        }

        @Override
        protected Builder self() {
            return this;
        }

    }

    public enum Relation {
        @JsonProperty("isRecommendation")
        IS_RECOMMENDATION("isRecommendation"),
        @JsonProperty("isElevationProfile")
        IS_ELEVATION_PROFILE("isElevationProfile"),
        @JsonProperty("isRestStop")
        IS_REST_STOP("isRestStop");

        public final String mRawValue;

        Relation(String rawValue) {
            mRawValue = rawValue;
        }
    }

}
