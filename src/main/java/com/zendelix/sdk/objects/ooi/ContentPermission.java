/*
 * Pairs one OoiType with the set of Permission values granted for it, deserialized by Jackson
 * through the nested Builder from the keys type and permissions. The set passed to the builder is
 * stored as given. It is only run through CollectionUtils.safeCopy when build calls the private
 * constructor. The copy-builder also uses safeCopy when it takes the set from an existing
 * instance.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

/**
 * The permissions granted for one content type. See
 * {@link OoiType} and {@link Permission} for possible values.
 */
@JsonDeserialize(builder = ContentPermission.Builder.class)
public class ContentPermission implements Validatable {
    private final OoiType mType;
    private final Set<Permission> mPermissions;

    /** The {@link OoiType}. */
    public OoiType getType() {
        return mType;
    }

    /** See {@link Permission} for possible values. */
    public Set<Permission> getPermissions() {
        return mPermissions;
    }

    /**
     * Only the type is required, so a missing or null permissions set does not make the object
     * invalid.
     */
    @Override
    public boolean isValid() {
        return mType != null;
    }

    private ContentPermission(Builder builder) {
        mType = builder.mType;
        mPermissions = CollectionUtils.safeCopy(builder.mPermissions);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {
        private OoiType mType;
        private Set<Permission> mPermissions;

        public Builder() {
        }

        public Builder(ContentPermission permission) {
            mType = permission.mType;
            mPermissions = CollectionUtils.safeCopy(permission.mPermissions);
        }

        @JsonProperty("type")
        public Builder type(OoiType type) {
            mType = type;
            return this;
        }

        @JsonProperty("permissions")
        public Builder permissions(Set<Permission> permissions) {
            // Stored without a copy, so changing the caller's set before build still affects what
            // build sees.
            mPermissions = permissions;
            return this;
        }

        public ContentPermission build() {
            return new ContentPermission(this);
        }
    }

}
