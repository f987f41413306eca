package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * An object that describes the elevation (heights) of an OOI.
 */
@JsonDeserialize(builder = Elevation.Builder.class)
@SuppressWarnings({"unused"})
public class Elevation {

  // Primitive int, so an ascent missing from the JSON leaves the builder default of 0, which
  // cannot be told apart from a real ascent of 0.
  private final int mAscent;

  private final int mDescent;

  private final int mMinAltitude;

  private final int mMaxAltitude;

  private final String mImageId;

  /**
   * The ascent (elevation difference between the end point
   * and the starting point when going uphill).
   *
   * @return The ascent.
   */
  public int getAscent() {
    return mAscent;
  }

  /**
   * The descent (elevation difference between the end point
   * and the starting point when going downhill).
   *
   * @return The descent.
   */
  public int getDescent() {
    return mDescent;
  }

  /**
   * The lowest point (as altitude).
   *
   * @return The minimal altitude.
   */
  public int getMinAltitude() {
    return mMinAltitude;
  }

  /**
   * The highest point (as altitude).
   *
   * @return The maximum altitude.
   */
  public int getMaxAltitude() {
    return mMaxAltitude;
  }

  /**
   * The image ID to the elevation chart.
   *
   * @return Image ID.
   */
  public String getImageId() {
    return mImageId;
  }

  // Only the builder creates instances. Every value is taken as it stands, with no range check.
  // For example, minAltitude may exceed maxAltitude if the source says so.
  private Elevation(Builder builder) {
    mAscent = builder.mAscent;
    mDescent = builder.mDescent;
    mMinAltitude = builder.mMinAltitude;
    mMaxAltitude = builder.mMaxAltitude;
    mImageId = builder.mImageId;
  }

  /**
   * @return A new {@link Builder}.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * @return A new {@link Builder} based on the current object's data.
   */
  public Builder newBuilder() {
    // The builder starts with this object's values. Changing the builder never alters this
    // instance, because all fields here are final.
    return new Builder(this);
  }

  /**
   * A builder for {@link Elevation} objects.
   */
  @SuppressWarnings("unused")
  public static final class Builder {

    private int mAscent;

    private int mDescent;

    private int mMinAltitude;

    private int mMaxAltitude;

    private String mImageId;

    public Builder() {}

    /**
     * Copies every field, so build() on an untouched builder gives an equal Elevation.
     */
    public Builder(Elevation elevation) {
      this.mAscent = elevation.mAscent;
      this.mDescent = elevation.mDescent;
      this.mMinAltitude = elevation.mMinAltitude;
      this.mMaxAltitude = elevation.mMaxAltitude;
      this.mImageId = elevation.mImageId;
    }

    @JsonProperty("ascent")
    public Builder ascent(int ascent) {
      this.mAscent = ascent;
      return this;
    }

    @JsonProperty("descent")
    public Builder descent(int descent) {
      this.mDescent = descent;
      return this;
    }

    @JsonProperty("minAltitude")
    public Builder minAltitude(int minAltitude) {
      this.mMinAltitude = minAltitude;
      return this;
    }

    @JsonProperty("maxAltitude")
    public Builder maxAltitude(int maxAltitude) {
      this.mMaxAltitude = maxAltitude;
      return this;
    }

    /**
     * The JSON key is "image", not "imageId". Renaming this annotation would stop the chart ID
     * from being read.
     */
    @JsonProperty("image")
    public Builder imageId(String imageId) {
      this.mImageId = imageId;
      return this;
    }

    /**
     * Each call returns a new instance, so one builder can produce several objects.
     */
    public Elevation build() {
      return new Elevation(this);
    }
  }
}
