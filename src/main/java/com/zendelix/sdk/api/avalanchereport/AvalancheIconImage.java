package com.zendelix.sdk.api.avalanchereport;

import com.zendelix.sdk.api.image.BaseImageOptions;

import java.util.Objects;

/**
 * Image options for avalanche icons
 */
public class AvalancheIconImage extends BaseImageOptions {

  private final int mBottom;

  private final int mTop;

  private final String mAltitudeString;

  private AvalancheIconImage(Builder builder) {
    super(builder);
    mBottom = builder.mBottom;
    mTop = builder.mTop;
    mAltitudeString = builder.mAltitudeString;
  }

  /**
   * The danger level number for the bottom half of the icon, or -1 if not set
   */
  public int getBottom() {
    return mBottom;
  }

  /**
   * The danger level number for the top half of the icon, or -1 if not set
   */
  public int getTop() {
    return mTop;
  }

  /**
   * An additional altitude text, or null if not set
   */
  public String getAltitudeString() {
    return mAltitudeString;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Exact class match, so a subclass instance never equals this one even with the same fields.
    if (o == null || getClass() != o.getClass()) return false;
    // Base options take part in equality, so two icons differ when only their inherited image
    // options differ.
    if (!super.equals(o)) return false;
    AvalancheIconImage that = (AvalancheIconImage) o;
    return mBottom == that.mBottom
      && mTop == that.mTop
      && Objects.equals(mAltitudeString, that.mAltitudeString);
  }

  @Override
  public int hashCode() {
    // Folds in the base hash to stay consistent with equals, which also compares the base options.
    return Objects.hash(super.hashCode(), mBottom, mTop, mAltitudeString);
  }

  public static final class Builder extends BaseImageOptions.ImageOptionsBuilder<Builder, AvalancheIconImage> {

    /**
     * -1 marks an unset danger level, matching the getter docs; null leaves the altitude text
     * unset.
     */
    public Builder() {
      mBottom = -1;
      mTop = -1;
      mAltitudeString = null;
    }

    /**
     * Copies every field from an existing instance so a modified copy can be built without
     * touching the original.
     */
    public Builder(AvalancheIconImage avalancheIconImage) {
      super(avalancheIconImage);

      mBottom = avalancheIconImage.getBottom();
      mTop = avalancheIconImage.getTop();
      mAltitudeString = avalancheIconImage.getAltitudeString();
    }

    private int mBottom;

    private int mTop;

    private String mAltitudeString;

    public Builder bottom(int bottom) {
      this.mBottom = bottom;
      return this;
    }

    public Builder top(int top) {
      this.mTop = top;
      return this;
    }

    public Builder altitudeString(String altitudeString) {
      this.mAltitudeString = altitudeString;
      return this;
    }

    @Override
    protected Builder self() {
      return this;
    }

    @Override
    public AvalancheIconImage build() {
      return new AvalancheIconImage(this);
    }
  }

  /**
   * Entry point for building a new avalanche icon image option instance.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Returns a builder preloaded with this instance's values, including the base options.
   */
  public Builder newBuilder() {
    return new Builder(this);
  }
}
