/*
 * Holds immutable metadata about a point on a segment: the segment id, its input type, a tolerance
 * and an exists flag. Instances are created only through the nested Builder, since the constructor
 * is private. Jackson fills the Builder via its JsonProperty setters and calls build().
 * newBuilder() copies every field back into a Builder for modified copies.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.geojson.edit.InputType;

/**
 * Provide metadata for segment point objects
 */
@JsonDeserialize(builder = SegmentPointSnippetData.Builder.class)
public class SegmentPointSnippetData implements OtherSnippetData {

  private final String mSegmentId;
  private final InputType mSegmentInputType;
  private final double mTolerance;

  private final boolean mExists;

  /**
   * Fixed to SEGMENT_POINT; no builder field influences it.
   */
  @Override
  public Type getType() {
    return Type.SEGMENT_POINT;
  }

  public String getSegmentId() {
    return mSegmentId;
  }

  public InputType getSegmentInputType() {
    return mSegmentInputType;
  }

  public double getTolerance() {
    return mTolerance;
  }

  /**
   * Annotated because exists() has no get or is prefix, so Jackson would otherwise not detect it
   * as a property when serializing.
   */
  @JsonProperty("exists")
  public boolean exists() {
    return mExists;
  }

  private SegmentPointSnippetData(Builder builder) {
    mSegmentId = builder.mSegmentId;
    mSegmentInputType = builder.mSegmentInputType;
    mTolerance = builder.mTolerance;

    mExists = builder.mExists;
  }

  public static Builder builder() {
    return new Builder();
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  public static final class Builder {

    private String mSegmentId;
    private InputType mSegmentInputType;
    /**
     * Primitive fields default to 0.0 and false, so a JSON object without tolerance or exists
     * yields those values.
     */
    private double mTolerance;

    private boolean mExists;

    public Builder() {}

    public Builder(SegmentPointSnippetData data) {
      mSegmentId = data.mSegmentId;
      mSegmentInputType = data.mSegmentInputType;
      mTolerance = data.mTolerance;

      mExists = data.mExists;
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

    @JsonProperty("tolerance")
    public Builder tolerance(double value) {
      mTolerance = value;
      return this;
    }

    @JsonProperty("exists")
    public Builder exists(boolean value) {
      mExists = value;
      return this;
    }

    public SegmentPointSnippetData build() {
      return new SegmentPointSnippetData(this);
    }

  }

}
