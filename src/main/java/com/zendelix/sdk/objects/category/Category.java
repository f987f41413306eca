/*
 * Holds one category, with final fields, created through a fluent builder that Jackson also uses
 * to deserialize it, matching JSON keys to the builder's annotated setters. CategoryBaseBuilder
 * carries the shared fields and is generic over its own type, so subclass builders such as the one
 * for CategoryTree keep their own type through chained calls. Builder is the concrete form that
 * produces plain Category instances. newBuilder copies an instance back into a builder so a
 * changed copy can be built.
 */
package com.zendelix.sdk.objects.category;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.ooi.MapOverlayType;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Object for categories.
 */
@SuppressWarnings("unchecked")
@JsonDeserialize(builder = Category.Builder.class)
public class Category extends IdObject implements Validatable {

    private final String mTitle;
    private final OoiType mOoiType;
    private final Icon mIcon;
    private final String mStrokeColor;
    private final List<MapOverlayType> mMapOverlays;
    private final boolean mIsWinter;

    public String getTitle() { return mTitle; }

    public OoiType getOoiType() { return mOoiType; }

    public Icon getIcon() { return mIcon; }

    public String getStrokeColor() { return mStrokeColor; }

    public List<MapOverlayType> getMapOverlays() { return mMapOverlays; }

    /**
     * Without this annotation Jackson would name a boolean getter called isWinter as winter; it
     * keeps the output key equal to the key the builder reads.
     */
    @JsonProperty("isWinter")
    public boolean isWinter() { return mIsWinter; }

    /**
     * Only title and ooiType are checked here beyond the parent's check, so a category with no
     * icon, color or overlays still counts as valid.
     */
    @Override
    public boolean isValid() {
        // [*] required
        // [ ] optional
        //
        // [*] id : String
        // [*] title : String
        // [*] ooiType : OoiType
        // [ ] icon : Icon
        // [ ] strokeColor : String
        // [ ] mapOverlays : List<MapOverlayType>
        // [ ] isWinter: boolean

        return super.isValid()
               && (mTitle != null)
               && (mOoiType != null);
    }

    /**
     * Protected so that subclasses such as CategoryTree can pass their own builder; each field is
     * taken from the builder as it stands when build is called.
     */
    protected Category(final CategoryBaseBuilder<?, ? extends Category> builder) {
        super(builder);

        mTitle = builder.mTitle;
        mOoiType = builder.mOoiType;
        mIcon = builder.mIcon;
        mStrokeColor = builder.mStrokeColor;
        // The overlay list goes through CollectionUtils.safeCopy rather than being stored as
        // passed to the builder setter.
        mMapOverlays = CollectionUtils.safeCopy(builder.mMapOverlays);
        mIsWinter = builder.mIsWinter;
    }

    /**
     * Returns the concrete Builder, typed through the base builder so callers chain the shared
     * setters.
     */
    public static CategoryBaseBuilder<?, ? extends Category> builder() {
        return new Category.Builder();
    }

    @Override
    public CategoryBaseBuilder<?, ? extends Category> newBuilder() {
        return new Category.Builder(this);
    }

    /**
     * T is the builder's own type and V the type it builds, so the setters below can return T
     * instead of the base type.
     */
    public abstract static class CategoryBaseBuilder<T extends CategoryBaseBuilder<T, V>, V extends Category> extends IdObject.BaseBuilder<T, V> {
        private String mTitle;
        private OoiType mOoiType;
        private Icon mIcon;
        private String mStrokeColor;
        private List<MapOverlayType> mMapOverlays;
        private boolean mIsWinter;

        protected CategoryBaseBuilder() {}

        /**
         * Fills a builder from an existing category, again passing the overlay list through
         * safeCopy, so newBuilder starts from the current values.
         */
        protected CategoryBaseBuilder(final Category category) {
            super(category);

            mTitle = category.mTitle;
            mOoiType = category.mOoiType;
            mIcon = category.mIcon;
            mStrokeColor = category.mStrokeColor;
            mMapOverlays = CollectionUtils.safeCopy(category.mMapOverlays);
            mIsWinter = category.mIsWinter;
        }

        @JsonProperty("title")
        public T title(final String title) {
            mTitle = title;
            // The unchecked cast, covered by the class-level suppression, keeps the subclass type:
            // on a CategoryTree.Builder, title(...) returns CategoryTree.Builder, so routing(...)
            // can follow in the same chain.
            return (T) self();
        }

        @JsonProperty("ooiType")
        public T ooiType(final OoiType ooiType) {
            mOoiType = ooiType;
            return (T) self();
        }

        @JsonProperty("icon")
        public T icon(final Icon icon) {
            mIcon = icon;
            return (T) self();
        }

        @JsonProperty("strokeColor")
        public T strokeColor(final String strokeColor) {
            mStrokeColor = strokeColor;
            return (T) self();
        }

        @JsonProperty("mapOverlays")
        public T mapOverlays(final List<MapOverlayType> mapOverlays) {
            mMapOverlays = mapOverlays;
            return (T) self();
        }

        @JsonProperty("isWinter")
        public T isWinter(final boolean isWinter) {
            mIsWinter = isWinter;
            return (T) self();
        }
    }

    /**
     * Binds T to itself and V to Category; self returning this is what makes the cast in the base
     * setters hold.
     */
    public static final class Builder extends CategoryBaseBuilder<Builder, Category> {
        public Builder() { super(); }

        public Builder(final Category category) { super(category); }

        @Override
        public Category build() {
            return new Category(this);
        }

        @Override
        protected Builder self() { return this; }
    }
}
