/*
 * Groups duration, elevation, distance, speed and an integer length into an immutable value.
 * Jackson builds it through the nested Builder by calling its @JsonProperty setters and then
 * build(). newBuilder() loads an instance back into a Builder so edited copies can be made.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Metrics.Builder.class)
public class Metrics {

  private final Duration mDuration;
  private final Elevation mElevation;
  private final Distance mDistance;
  private final Speed mSpeed;
  /**
   * Primitive int: when the JSON has no "length" key, the builder's default of 0 is kept, so a
   * missing length and a length of 0 look the same.
   */
  private final int mLength;

  public Duration getDuration() {
    return mDuration;
  }

  public Elevation getElevation() {
    return mElevation;
  }

  public Distance getDistance() {
    return mDistance;
  }

  public Speed getSpeed() {
    return mSpeed;
  }

  public int getLength() {
    return mLength;
  }

  private Metrics(Builder builder) {
    mDuration = builder.mDuration;
    mElevation = builder.mElevation;
    mDistance = builder.mDistance;
    mSpeed = builder.mSpeed;
    mLength = builder.mLength;
  }

  public static Builder builder() {
    return new Builder();
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  public static final class Builder {
    private Duration mDuration;
    private Elevation mElevation;
    private Distance mDistance;
    private Speed mSpeed;
    private int mLength;

    public Builder() {
    }

    /**
     * Copies all five fields by assignment, so the nested Duration, Elevation, Distance and Speed
     * objects are shared with the source instance.
     */
    public Builder(Metrics metrics) {
      mDuration = metrics.mDuration;
      mElevation = metrics.mElevation;
      mDistance = metrics.mDistance;
      mSpeed = metrics.mSpeed;
      mLength = metrics.mLength;
    }

    @JsonProperty("duration")
    public Builder duration(Duration val) {
      this.mDuration = val;
      return this;
    }

    @JsonProperty("elevation")
    public Builder elevation(Elevation val) {
      this.mElevation = val;
      return this;
    }

    @JsonProperty("distance")
    public Builder distance(Distance val) {
      this.mDistance = val;
      return this;
    }

    @JsonProperty("speed")
    public Builder speed(Speed val) {
      this.mSpeed = val;
      return this;
    }

    @JsonProperty("length")
    public Builder length(int val) {
      this.mLength = val;
      return this;
    }

    public Metrics build() {
      return new Metrics(this);
    }
  }
}
