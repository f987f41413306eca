/*
 * Holds immutable metadata for one segment: its address, index, id and input type, plus the title,
 * description and icon name of the waypoint tied to it. Instances come only from the nested
 * Builder, since the constructor is private. Jackson uses the same Builder, calling its
 * JsonProperty setters for each property present and then build(). newBuilder() copies all seven
 * fields into a fresh Builder, so callers can change one value and build a new object while the
 * original stays as it was.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.geojson.edit.InputType;
import com.zendelix.sdk.objects.ooi.Address;
import com.zendelix.sdk.objects.ooi.WaypointIcon;

/**
 * Provide metadata for segments
 */
@JsonDeserialize(builder = SegmentSnippetData.Builder.class)
public class SegmentSnippetData implements OtherSnippetData {

  private final Address mAddress;
  private final int mIndex;
  private final String mSegmentId;
  private final InputType mSegmentInputType;

  private final String mWaypointTitle;
  private final String mWaypointDescription;
  private final WaypointIcon.Name mWaypointIconName;

  /**
   * Always SEGMENT, independent of the stored data, so code handling OtherSnippetData can tell
   * this kind apart from SEGMENT_POINT.
   */
  @Override
  public Type getType() {
    return Type.SEGMENT;
  }

  public Address getAddress() {
    return mAddress;
  }

  public int getIndex() {
    return mIndex;
  }

  public String getSegmentId() {
    return mSegmentId;
  }

  public InputType getSegmentInputType() {
    return mSegmentInputType;
  }

  public String getWaypointTitle() {
    return mWaypointTitle;
  }

  public String getWaypointDescription() {
    return mWaypointDescription;
  }

  public WaypointIcon.Name getWaypointIconName() {
    return mWaypointIconName;
  }

  /**
   * Assigns each reference directly from the builder. Later setter calls on the same builder
   * replace only the builder's fields and leave an already built object unchanged.
   */
  private SegmentSnippetData(Builder builder) {
    mAddress = builder.mAddress;
    mIndex = builder.mIndex;
    mSegmentId = builder.mSegmentId;
    mSegmentInputType = builder.mSegmentInputType;

    mWaypointTitle = builder.mWaypointTitle;
    mWaypointDescription = builder.mWaypointDescription;
    mWaypointIconName = builder.mWaypointIconName;
  }

  public static Builder builder() {
    return new Builder();
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  public static final class Builder {

    private Address mAddress;
    /**
     * An int, so an absent index property leaves it at 0, which cannot be told apart from an
     * explicit index of 0.
     */
    private int mIndex;
    private String mSegmentId;
    private InputType mSegmentInputType;

    private String mWaypointTitle;
    private String mWaypointDescription;
    private WaypointIcon.Name mWaypointIconName;

    public Builder() {}

    /**
     * Field-for-field copy used by newBuilder(); a field added to the class must be added here
     * too, or copies will lose it.
     */
    public Builder(SegmentSnippetData data) {
      mAddress = data.mAddress;
      mIndex = data.mIndex;
      mSegmentId = data.mSegmentId;
      mSegmentInputType = data.mSegmentInputType;

      mWaypointTitle = data.mWaypointTitle;
      mWaypointDescription = data.mWaypointDescription;
      mWaypointIconName = data.mWaypointIconName;
    }

    @JsonProperty("address")
    public Builder address(Address value) {
      mAddress = value;
      return this;
    }

    @JsonProperty("index")
    public Builder index(int value) {
      mIndex = value;
      return this;
    }

    @JsonProperty("segmentId")
    public Builder segmentId(String value) {
      mSegmentId = value;
      return this;
    }

    @JsonProperty("segmentInputType")
    public Builder segmentInputType(InputType value) {
      mSegmentInputType = value;
      return this;
    }

    @JsonProperty("waypointTitle")
    public Builder waypointTitle(String value) {
      mWaypointTitle = value;
      return this;
    }

    @JsonProperty("waypointDescription")
    public Builder waypointDescription(String value) {
      mWaypointDescription = value;
      return this;
    }

    @JsonProperty("waypointIconName")
    public Builder waypointIconName(WaypointIcon.Name value) {
      mWaypointIconName = value;
      return this;
    }

    public SegmentSnippetData build() {
      return new SegmentSnippetData(this);
    }

  }

}
