/*
 * Describes one image to request by its id, together with the image options inherited from
 * BaseImageOptions, and turns them into a URL through an ImageModule. Instances are immutable and
 * are built through the nested Builder. A builder can start from an id, from an IdObject, or from
 * an existing image via newBuilder, so a modified copy keeps every other option. Equality and
 * hashing cover both the inherited options and the id.
 */
package com.zendelix.sdk;

import com.zendelix.sdk.api.image.BaseImageOptions;
import com.zendelix.sdk.modules.ImageModule;
import com.zendelix.sdk.objects.IdObject;

import java.util.Objects;

public class OAImage
        extends BaseImageOptions {

    public final String mId;

    private OAImage(Builder builder) {
        super(builder);
        mId = builder.mId;
    }

    /**
     * Returns null when no id is set; otherwise the module builds the URL, with this object passed
     * as the options.
     */
    public String createUrl(ImageModule oax) {
        return (mId == null) ? null : oax.getImageUrl(mId, this);
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        OAImage image = (OAImage) o;
        return Objects.equals(mId, image.mId);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (mId != null ? mId.hashCode() : 0);
        return result;
    }

    public static class Builder
            extends ImageOptionsBuilder<Builder, OAImage> {

        private String mId;

        public Builder(OAImage options) {
            super(options);
            mId = options.mId;
        }

        public Builder id(String id) {
            this.mId = id;
            return self();
        }

        public Builder(String id) {
            this.mId = id;
        }

        /**
         * A null object gives a null id, so createUrl later returns null.
         */
        public Builder(IdObject object) {
            this.mId = (object != null) ? object.getId() : null;
        }

        @Override
        public OAImage build() {
            return new OAImage(this);
        }

        @Override
        protected Builder self() {
            return this;
        }

    }

    public static Builder builder(String id) {
        return new Builder(id);
    }

    public static Builder builder(IdObject object) {
        return new Builder(object);
    }

}
