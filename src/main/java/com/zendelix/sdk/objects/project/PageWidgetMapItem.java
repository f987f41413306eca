package com.zendelix.sdk.objects.project;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * A map widget to display content as a map.
 */
@JsonDeserialize(builder = PageWidgetMapItem.Builder.class)
public class PageWidgetMapItem extends PageWidgetItem implements Validatable {

    // ----- attributes -----

    /**
     * Describes how the map was represented in the web app.
     */
    public enum Appearance {

        /**
         * Static map.
         */
        @JsonProperty("static") STATIC,

        /**
         * A dynamic map.
         */
        @JsonProperty("dynamic") DYNAMIC;

    }

    private final String mId;
    private final List<IdObject> mDataIds;
    private final Appearance mAppearance;

    // ----- accessors -----

    /**
     * The id of the map
     */
    @Nullable
    public String getId() {
        return mId;
    }

    /**
     * In map widgets, this list refers to a list of {@link IdObject}s that are or were
     * visible on the map page itself.
     */
    @NonNull
    public List<IdObject> getDataIds() {
        return mDataIds;
    }

    /**
     * Describes how the map was represented in the web app. See {@link Appearance}.
     * Defaults to {@link Appearance#STATIC}.
     */
    @NonNull
    public Appearance getAppearance() {
        return mAppearance;
    }

    /**
     * Checks that {@code id} is non-{@code null} and {@code dataIds} contains at least
     * one item.
     *
     * @return True if this object is conforming to a set of specifications, false if
     * not.
     */
    @Override
    public boolean isValid() {
        // A missing id, a null list or an empty list all make the item invalid, even though it can
        // still be built.
        return mId != null && mDataIds != null && mDataIds.size() > 0;
    }

    // ----- action handler -----

    @Override
    public void apply(PageWidgetItemAction action) {
        action.handle(this);
    }

    // ----- builder, copy constructor and builder method -----

    private PageWidgetMapItem(Builder builder) {
        super(builder);

        mId = builder.mId;
        // The list is copied so that later changes to the builder's list do not reach the built
        // item.
        mDataIds = CollectionUtils.safeCopy(builder.mDataIds);
        // A null appearance from the builder or from JSON becomes STATIC, so getAppearance() never
        // returns null.
        mAppearance = builder.mAppearance != null ? builder.mAppearance : Appearance.STATIC;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }


    public static class Builder extends PageWidgetItemBaseBuilder<Builder, PageWidgetMapItem> {

        private String mId;
        private List<IdObject> mDataIds;
        private Appearance mAppearance;

        public Builder() {
            // The builder presets the widget type to MAP, so JSON or callers do not have to supply
            // it for this subclass.
            type(Type.MAP);
        }

        public Builder(@NonNull PageWidgetMapItem mapItem) {
            super(mapItem);

            this.mId = mapItem.mId;
            // The copy gives the new builder its own list, so edits made through it leave the
            // source item unchanged.
            this.mDataIds = CollectionUtils.safeCopy(mapItem.mDataIds);
            // The source item's appearance is never null, so a rebuilt item keeps its appearance
            // instead of falling back to the default.
            this.mAppearance = mapItem.mAppearance;
        }

        /**
         * @see #id
         */
        @JsonProperty("id")
        public Builder id(@Nullable String id) {
            mId = id;
            return this;
        }

        /**
         * @see #dataIds
         */
        @JsonProperty("dataIds")
        public Builder dataIds(@NonNull List<IdObject> dataIds) {
            // The list is stored as given, and the copy happens only in build().
            mDataIds = dataIds;
            return this;
        }

        /**
         * @see #appearance
         */
        @JsonProperty("appearance")
        public Builder appearance(@Nullable Appearance appearance) {
            mAppearance = appearance;
            return this;
        }

        @Override
        public PageWidgetMapItem build() {
            return new PageWidgetMapItem(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
