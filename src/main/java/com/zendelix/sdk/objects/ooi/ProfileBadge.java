/*
 * Badge model that adds a list of images to what IdObject holds. Jackson builds it through
 * ProfileBadge.Builder, which extends BaseBuilder. Inherited builder state goes to IdObject via
 * super(builder), and the image list goes through CollectionUtils.safeCopy in both the constructor
 * and the copy constructor.
 */
package com.zendelix.sdk.objects.ooi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Model for a ProfileBadge
 */
@JsonDeserialize(builder = ProfileBadge.Builder.class)
public class ProfileBadge extends IdObject {

    @Nullable
    private final List<Image> mImages;

    /**
     * List of the images
     *
     * @return the images
     */
    @Nullable
    public List<Image> getImages() {
        return mImages;
    }

    private ProfileBadge(@NonNull Builder builder) {

        // Must stay the first statement, as Java requires; it lets IdObject take its own fields
        // from the same builder before the images are set.
        super(builder);
        mImages = CollectionUtils.safeCopy(builder.mImages);
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    @Override
    @NonNull
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends BaseBuilder<Builder, ProfileBadge> {

        private List<Image> mImages;

        public Builder() {
        }

        public Builder(@NonNull ProfileBadge original) {

            super(original);
            mImages = CollectionUtils.safeCopy(original.mImages);
        }

        /**
         * Returns this, typed as the concrete Builder given as BaseBuilder's first type argument.
         */
        @Override
        @NonNull
        protected Builder self() {
            return this;
        }

        @JsonProperty("images")
        @NonNull
        public Builder images(List<Image> value) {
            this.mImages = value;
            return this;
        }

        @Override
        @NonNull
        public ProfileBadge build() {
            return new ProfileBadge(this);
        }

    }
}
