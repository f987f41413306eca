package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The additional data of an {@link OtherSnippet}. Its "type" tells which kind of data it is; data
 * without a known type is read as {@link LocationSnippetData}, the default of
 * {@link OtherSnippet#builder()}.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.EXISTING_PROPERTY,
    property = "type",
    defaultImpl = LocationSnippetData.class)
@JsonSubTypes({
    // The names must match the raw values in Type below.
    @JsonSubTypes.Type(value = LocationSnippetData.class, name = "location"),
    @JsonSubTypes.Type(value = SegmentSnippetData.class, name = "segment"),
    @JsonSubTypes.Type(value = SegmentPointSnippetData.class, name = "segmentPoint"),
    @JsonSubTypes.Type(value = WaypointSnippetData.class, name = "waypoint"),
    @JsonSubTypes.Type(value = CrossingSnippetData.class, name = "crossing"),
    @JsonSubTypes.Type(value = OfflineMapSnippetData.class, name = "offlineMap"),
    @JsonSubTypes.Type(value = BuddyBeaconSnippetData.class, name = "buddyBeacon"),
})
public interface OtherSnippetData {

    /**
     * The kind of the additional data.
     */
    enum Type {
        @JsonProperty("location") LOCATION("location"),
        @JsonProperty("segment") SEGMENT("segment"),
        @JsonProperty("segmentPoint") SEGMENT_POINT("segmentPoint"),
        @JsonProperty("waypoint") WAYPOINT("waypoint"),
        @JsonProperty("crossing") CROSSING("crossing"),
        @JsonProperty("offlineMap") OFFLINE_MAP("offlineMap"),
        @JsonProperty("buddyBeacon") BUDDY_BEACON("buddyBeacon");

        public final String mRawValue;

        Type(String rawValue) {
            mRawValue = rawValue;
        }
    }

    /**
     * The kind of this data; written to JSON as "type".
     */
    @JsonProperty("type")
    Type getType();
}
