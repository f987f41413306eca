package com.zendelix.sdk.objects.community.share;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Validatable;

/**
 * An object for sharing content.
 *
 * <div class="panel panel-warning">
 * <div class="panel-heading"><h3 class="panel-title">Note:</h3></div>
 * <div class="panel-body">
 * This class is immutable, use {@link #newBuilder()} to create a new, modified instance.
 * </div>
 * </div>
 */
@JsonDeserialize(builder = ShareableObject.Builder.class)
public class ShareableObject extends IdObject implements Validatable {

    private final String mUrl;

    /**
     * The url for this share object eg. for putting directly into a message.
     */
    public String getUrl() {
        return mUrl;
    }

    @Override
    public boolean isValid() {
        // Valid only if the IdObject checks in the superclass pass and a URL is present.
        return super.isValid()
            && (mUrl != null);
    }

    // region BUILDER

    /**
     * Creates an instance from the builder.
     */
    private ShareableObject(Builder builder) {
        // The superclass reads its own fields from the same builder, so BaseBuilder state must be
        // set before build.
        super(builder);
        mUrl = builder.mUrl;
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Creates a new builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("WeakerAccess")
    public static final class Builder extends BaseBuilder<Builder, ShareableObject> {

        private String mUrl;

        public Builder() {}

        /**
         * The superclass constructor copies the IdObject fields, and only the URL is copied here.
         */
        public Builder(ShareableObject object) {
            super(object);
            mUrl = object.mUrl;
        }

        /**
         * Jackson fills "url" through this setter when it deserializes via the builder.
         */
        @JsonProperty("url")
        public Builder url(String url) {
            mUrl = url;
            return this;
        }

        @Override
        public ShareableObject build() {
            return new ShareableObject(this);
        }

        /**
         * Returns the concrete builder type so that the inherited fluent setters chain into url().
         */
        @Override
        protected Builder self() {
            return this;
        }
    }
    // endregion
}
