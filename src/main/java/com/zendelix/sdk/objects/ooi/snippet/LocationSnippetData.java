package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Address;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * The additional snippet data for the type {@link Type#LOCATION}.
 */
@JsonDeserialize(builder = LocationSnippetData.Builder.class)
public class LocationSnippetData implements OtherSnippetData {

    private final Address mAddress;

    /**
     * A primitive, so an absent JSON "isOwnPosition" leaves it false instead of null.
     */
    private final boolean mIsOwnPosition;

    private final List<CoordinatesItem> mCoordinatesItems;

    private LocationSnippetData(Builder builder) {
        this.mAddress = builder.mAddress;
        this.mIsOwnPosition = builder.mIsOwnPosition;
        // Copied so the list built into the snippet is separate from the list held by the builder.
        this.mCoordinatesItems = CollectionUtils.safeCopy(builder.mCoordinatesItems);
    }

    /**
     * Returns {@link Type#LOCATION}.
     *
     * @see #getType()
     */
    @Override
    public Type getType() {
        return Type.LOCATION;
    }

    /**
     * A location with address information. For instance for POIs or events.
     *
     * @return An address information.
     */
    public Address getAddress() {
        return mAddress;
    }

    /**
     * Indicates whether the position is taken from the user's "own" position.
     *
     * @return <code>true</code> if the user's own position has been used, <code>false</code> otherwise.
     */
    @JsonProperty("isOwnPosition")
    public boolean isOwnPosition() {
        return mIsOwnPosition;
    }

    /**
     * Locations to specify exact points inside an area (e.g. information location, parking
     * or similar).
     *
     * @return A list of location items.
     */
    public List<CoordinatesItem> getCoordinateItems() {
        return mCoordinatesItems;
    }

    // ----------------------------------------------------------------------

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private Address mAddress;

        /**
         * Defaults to false, which is also what a fresh builder produces when the setter is never
         * called.
         */
        private boolean mIsOwnPosition = false;

        private List<CoordinatesItem> mCoordinatesItems;

        public Builder() {}

        public Builder(LocationSnippetData source) {
            this.mAddress = source.mAddress;
            this.mIsOwnPosition = source.mIsOwnPosition;
            // Copied so editing the new builder's list cannot change the source snippet.
            this.mCoordinatesItems = CollectionUtils.safeCopy(source.mCoordinatesItems);
        }

        @JsonProperty("address")
        public Builder address(Address address) {
            this.mAddress = address;
            return this;
        }

        @JsonProperty("isOwnPosition")
        public Builder isOwnPosition(boolean isOwnPosition) {
            this.mIsOwnPosition = isOwnPosition;
            return this;
        }

        /**
         * The JSON key is "coordinateItems" while the field is mCoordinatesItems; renaming either
         * side breaks deserialization.
         */
        @JsonProperty("coordinateItems")
        public Builder coordinateItems(List<CoordinatesItem> coordinateItems) {
            this.mCoordinatesItems = coordinateItems;
            return this;
        }

        public LocationSnippetData build() {
            return new LocationSnippetData(this);
        }

    }
}
