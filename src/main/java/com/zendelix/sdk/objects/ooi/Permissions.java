/*
 * Holds a list of content permissions in a final field, and Jackson builds it through the nested
 * Builder, whose content setter receives the "content" key. build hands the builder to the private
 * constructor, which stores the list via CollectionUtils.safeCopy. newBuilder runs the same path
 * in reverse so that a changed copy can be made.
 */
package com.zendelix.sdk.objects.ooi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Wrapper for access to internal API endpoints and some other meta information
 */
@JsonDeserialize(builder = Permissions.Builder.class)
public class Permissions {

    @Nullable
    private final List<ContentPermission> mContent;

    /**
     * Access to internal domain object management API endpoints + flags from content controller
     *
     * @return the content
     */
    @Nullable
    public List<ContentPermission> getContent() {
        return mContent;
    }

    private Permissions(@NonNull Builder builder) {
        // Goes through CollectionUtils.safeCopy rather than keeping the builder's list reference
        // directly; the copy constructor of Builder does the same on the way back.
        mContent = CollectionUtils.safeCopy(builder.mContent);
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    @NonNull
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        @Nullable
        private List<ContentPermission> mContent;

        public Builder() {
        }

        public Builder(@NonNull Permissions instance) {
            this.mContent = CollectionUtils.safeCopy(instance.mContent);
        }

        @JsonProperty("content")
        @NonNull
        public Builder content(List<ContentPermission> value) {
            // Stores the caller's list as given; it reaches the built object only through safeCopy
            // in the constructor.
            mContent = value;
            return this;
        }

        @NonNull
        public Permissions build() {
            return new Permissions(this);
        }
    }
}
