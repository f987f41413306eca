package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.geojson.edit.WayType;

/**
 * An entry of a legend: way type, title, length and color.
 */
@JsonDeserialize(builder = LegendEntry.Builder.class)
@SuppressWarnings({"unused"})
public class LegendEntry implements Validatable {

  private final WayType mType;

  private final String mTitle;

  // Boxed so that a missing length stays null and isValid() can detect it.
  private final Double mLength;

  private final String mColor;

  /**
   * The type.
   *
   * @return The type.
   */
  public WayType getType() {
    return mType;
  }

  /**
   * The title.
   *
   * @return The title.
   */
  public String getTitle() {
    return mTitle;
  }

  /**
   * The length.
   *
   * @return The length.
   */
  public double getLength() {
    // Unboxes mLength, which throws NullPointerException when the length is null. Call this only
    // when isValid() is true.
    return mLength;
  }

  /**
   * The color.
   *
   * @return The color.
   */
  public String getColor() {
    return mColor;
  }

  @Override
  public boolean isValid() {
    // All four fields must be present. An empty title or color still passes.
    return mType != null &&
        mTitle != null &&
        mColor != null &&
        mLength != null;
  }

  // Only the builder creates instances, and values are taken without checks.
  private LegendEntry(Builder builder) {
    mType = builder.mType;
    mTitle = builder.mTitle;
    mLength = builder.mLength;
    mColor = builder.mColor;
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
    return new Builder(this);
  }

  /**
   * A builder to create new {@link LegendEntry} objects.
   */
  @SuppressWarnings({"WeakerAccess", "unused"})
  public static final class Builder {

    private WayType mType;

    private String mTitle;

    private Double mLength;

    private String mColor;

    public Builder() {}

    public Builder(LegendEntry legendEntry) {
      mType = legendEntry.mType;
      mTitle = legendEntry.mTitle;
      mLength = legendEntry.mLength;
      mColor = legendEntry.mColor;
    }

    @JsonProperty("type")
    public Builder type(WayType type) {
      mType = type;
      return this;
    }

    @JsonProperty("title")
    public Builder title(String title) {
      mTitle = title;
      return this;
    }

    // Accepts null, which leaves the entry invalid rather than defaulting to 0.
    @JsonProperty("length")
    public Builder length(Double length) {
      mLength = length;
      return this;
    }

    @JsonProperty("color")
    public Builder color(String color) {
      mColor = color;
      return this;
    }

    // Builds even when fields are missing. isValid() reports that case.
    public LegendEntry build() {
      return new LegendEntry(this);
    }
  }
}
