/*
 * Describes a region by IdObject identity, a Type and a title. Unlike the neighbouring classes,
 * the type and title setters live on the abstract, generic RelatedRegionBaseBuilder, so a subclass
 * of RelatedRegion can reuse them with its own builder. The protected constructor accepts any such
 * builder. builder() and newBuilder() return the base-builder type, while the final Builder
 * supplies only build() and self().
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * The region an Ooi is related to.
 */
@SuppressWarnings("WeakerAccess")
@JsonDeserialize(builder = RelatedRegion.Builder.class)
public class RelatedRegion
        extends IdObject {

    private final Type mType;
    private final String mTitle;

    /**
     * The type of the region.
     */
    public Type getType() { return mType; }

    public String getTitle() { return mTitle; }

    @Override
    public boolean isValid() {
        // Adds no rule beyond IdObject's, so type and title may both be null on a valid region.
        return super.isValid();
    }

    /**
     * Protected and typed on the base builder so that subclasses can chain to it; super(builder)
     * fills the inherited id fields before type and title are read.
     */
    protected RelatedRegion(final RelatedRegionBaseBuilder<?, ? extends RelatedRegion> builder) {
        super(builder);
        mType = builder.mType;
        mTitle = builder.mTitle;
    }

    public static RelatedRegionBaseBuilder<?, ? extends RelatedRegion> builder() {
        return new Builder();
    }

    @Override
    public RelatedRegionBaseBuilder<?, ? extends RelatedRegion> newBuilder() {
        return new Builder(this);
    }

    /**
     * Enables the creation of instances with a fluent interface.
     */
    public static final class Builder extends RelatedRegionBaseBuilder<Builder, RelatedRegion> {

        public Builder() {}

        public Builder(final RelatedRegion original) {
            super(original);
        }

        @Override
        public RelatedRegion build() {
            return new RelatedRegion(this);
        }

        @Override
        protected Builder self() {
            return this;
        }

    }

    /**
     * T is the concrete builder that every setter returns through self(), and V is the region type
     * that build() produces; the self-referential bound lets a subclass builder keep its own type
     * across chained calls.
     */
    public static abstract class RelatedRegionBaseBuilder<T extends RelatedRegionBaseBuilder<T, V>, V extends RelatedRegion>
            extends IdObject.BaseBuilder<T, V> {

        private Type mType;
        private String mTitle;

        protected RelatedRegionBaseBuilder() {}

        protected RelatedRegionBaseBuilder(final RelatedRegion original) {
            super(original);
            mType = original.mType;
            mTitle = original.mTitle;
        }

        @JsonProperty("type")
        public T type(Type type) {
            mType = type;
            return self();
        }

        @JsonProperty("title")
        public T title(String title) {
            mTitle = title;
            return self();
        }

    }

    /**
     * Deserialized from the lowercase names in the annotations, for example "mountainarea" maps to
     * MOUNTAINAREA; unlike Relation, these constants carry no raw-value field.
     */
    public enum Type {
        @JsonProperty("commune")
        COMMUNE,
        @JsonProperty("continent")
        CONTINENT,
        @JsonProperty("country")
        COUNTRY,
        @JsonProperty("district")
        DISTRICT,
        @JsonProperty("province")
        PROVINCE,
        @JsonProperty("mountainarea")
        MOUNTAINAREA,
        @JsonProperty("protectedarea")
        PROTECTEDAREA,
        @JsonProperty("tourismarea")
        TOURISMAREA,
        @JsonProperty("customarea")
        CUSTOMAREA
    }

}
