/*
 * Holds an immutable ski-resort snippet with open state, open percentage, base and top altitude,
 * snow, lift and slope info, and a transmission time. SkiResortBaseBuilder collects the values
 * from code or from JSON through its JsonProperty setters. The concrete Builder closes the
 * self-type generic and calls the protected constructor in build(). The constructor replaces a
 * missing open state with OpenState.UNKNOWN; every other field is taken as set, with no checks
 * between them. newBuilder() seeds a builder with all fields of an existing snippet.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.LiftsInfo;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.SlopesInfo;
import com.zendelix.sdk.objects.ooi.SnowInfo;

/**
 * Default object for a SKIRESORT, it holds basic info about the requested SKIRESORT.
 */
@JsonDeserialize(builder = SkiResortSnippet.Builder.class)
public class SkiResortSnippet extends Ooi {

  private final OpenState mOpenState;
  /**
   * Stored as given, with no check that keeps it within 0 to 100; it stays 0 when never set.
   */
  private final int mOpenPercent;
  private final int mAltitudeBase;
  /**
   * Not compared with mAltitudeBase, so a top below the base is kept as is.
   */
  private final int mAltitudeTop;
  private final SnowInfo mSnowInfo;
  private final LiftsInfo mLiftsInfo;
  private final SlopesInfo mSlopesInfo;
  /**
   * Kept as the raw string from the source; it is not parsed into a time value here.
   */
  private final String mTransmissionTime;

  public OpenState getOpenState() {
    return mOpenState;
  }

  public int getOpenPercent() {
    return mOpenPercent;
  }

  public int getAltitudeBase() {
    return mAltitudeBase;
  }

  public int getAltitudeTop() {
    return mAltitudeTop;
  }

  public SnowInfo getSnowInfo() {
    return mSnowInfo;
  }

  public LiftsInfo getLiftsInfo() {
    return mLiftsInfo;
  }

  public SlopesInfo getSlopesInfo() {
    return mSlopesInfo;
  }

  public String getTransmissionTime() {
    return mTransmissionTime;
  }

  /**
   * The static type of this selects the handle overload for SkiResortSnippet, so an action can
   * react to ski resorts specifically.
   */
  @Override
  public void apply(OoiSnippetAction action) {
    action.handle(this);
  }

  protected SkiResortSnippet(SkiResortBaseBuilder<?, ? extends SkiResortSnippet> builder) {
    super(builder);

    // Example: a builder whose openState was never set, or was set to null, gives
    // OpenState.UNKNOWN, so getOpenState() never returns null.
    mOpenState = builder.mOpenState != null ? builder.mOpenState : OpenState.UNKNOWN;
    mOpenPercent = builder.mOpenPercent;
    mAltitudeBase = builder.mAltitudeBase;
    mAltitudeTop = builder.mAltitudeTop;
    mSnowInfo = builder.mSnowInfo;
    mLiftsInfo = builder.mLiftsInfo;
    mSlopesInfo = builder.mSlopesInfo;
    mTransmissionTime = builder.mTransmissionTime;
  }

  public static SkiResortBaseBuilder<?, ? extends SkiResortSnippet> builder() {
    return new Builder();
  }

  @Override
  public SkiResortBaseBuilder<?, ? extends SkiResortSnippet> newBuilder() {
    return new Builder(this);
  }

  /**
   * Builder for {@link SkiResortSnippet}.
   */
  public static abstract class SkiResortBaseBuilder<T extends SkiResortBaseBuilder<T, V>, V extends SkiResortSnippet> extends OoiBaseBuilder<T, V> {

    // SkiResortSnippet
    private OpenState mOpenState;
    private int mOpenPercent;
    private int mAltitudeBase;
    private int mAltitudeTop;
    private SnowInfo mSnowInfo;
    private LiftsInfo mLiftsInfo;
    private SlopesInfo mSlopesInfo;
    private String mTransmissionTime;

    protected SkiResortBaseBuilder() {
      // Presets SKIRESORT as the type for builders from builder() and from Jackson.
      type(OoiType.SKIRESORT);
    }

    protected SkiResortBaseBuilder(SkiResortSnippet source) {
      super(source);

      // Copies the already defaulted open state, so a builder seeded from a snippet carries
      // UNKNOWN rather than null.
      mOpenState = source.mOpenState;
      mOpenPercent = source.mOpenPercent;
      mAltitudeBase = source.mAltitudeBase;
      mAltitudeTop = source.mAltitudeTop;
      mSnowInfo = source.mSnowInfo;
      mLiftsInfo = source.mLiftsInfo;
      mSlopesInfo = source.mSlopesInfo;
      mTransmissionTime = source.mTransmissionTime;
    }

    @JsonProperty("openState")
    public T openState(OpenState value) {
      this.mOpenState = value;
      return self();
    }

    @JsonProperty("openPercent")
    public T openPercent(int value) {
      this.mOpenPercent = value;
      return self();
    }

    @JsonProperty("altitudeBase")
    public T altitudeBase(int value) {
      this.mAltitudeBase = value;
      return self();
    }

    @JsonProperty("altitudeTop")
    public T altitudeTop(int value) {
      this.mAltitudeTop = value;
      return self();
    }

    @JsonProperty("snowInfo")
    public T snowInfo(SnowInfo value) {
      this.mSnowInfo = value;
      return self();
    }

    @JsonProperty("liftsInfo")
    public T liftsInfo(LiftsInfo value) {
      this.mLiftsInfo = value;
      return self();
    }

    @JsonProperty("slopesInfo")
    public T slopesInfo(SlopesInfo value) {
      this.mSlopesInfo = value;
      return self();
    }

    @JsonProperty("transmissionTime")
    public T transmissionTime(String value) {
      this.mTransmissionTime = value;
      return self();
    }

  }

  public static final class Builder extends SkiResortBaseBuilder<Builder, SkiResortSnippet> {

    public Builder() {
      // nothing here
    }

    public Builder(SkiResortSnippet source) {
      super(source);
    }

    @Override
    public SkiResortSnippet build() {
      return new SkiResortSnippet(this);
    }

    @Override
    protected Builder self() {
      return this;
    }

  }

}
