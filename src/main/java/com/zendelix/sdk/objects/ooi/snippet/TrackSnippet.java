/*
 * Holds the track fields of an OOI snippet (bounding box, metrics and open state) on top of the
 * fields kept by Ooi. Instances are made only through a builder: Jackson fills a Builder from JSON
 * properties, and build() hands that builder to the protected constructor, which copies each value
 * into a final field. newBuilder() goes the other way, loading a builder from an existing snippet
 * so a changed copy can be built. apply() passes the snippet to an OoiSnippetAction.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.ooi.Metrics;
import com.zendelix.sdk.objects.ooi.OpenState;

/**
 * The full details of a track OOI.
 */
@JsonDeserialize(builder = TrackSnippet.Builder.class)
public class TrackSnippet extends Ooi {

  private final BoundingBox mBbox;

  private final Metrics mMetrics;

  private final OpenState mOpenState;

  /**
   * The bounding box of this track.
   */
  public BoundingBox getBbox() {
    return mBbox;
  }

  /**
   * Metrics describe aggregated values calculated from the underlying track
   * geometry.
   */
  public Metrics getMetrics() {
    return mMetrics;
  }

  /**
   * Current open state of this track.
   */
  public OpenState getOpenState() {
    return mOpenState;
  }

  // OoiSnippetAction

  @Override
  public void apply(OoiSnippetAction ooiSnippetAction) {
    // Passing this, typed as TrackSnippet, lets the action choose its handle overload by the
    // concrete snippet type.
    ooiSnippetAction.handle(this);
  }

  // BaseBuilder

  protected TrackSnippet(TrackSnippet.TrackBaseBuilder<?, ? extends TrackSnippet> builder) {
    super(builder);

    mBbox = builder.mBbox;
    mMetrics = builder.mMetrics;
    // A missing open state becomes UNKNOWN, so getOpenState never returns null.
    mOpenState = builder.mOpenState != null ? builder.mOpenState : OpenState.UNKNOWN;
  }

  public static TrackSnippet.TrackBaseBuilder<?, ? extends TrackSnippet> builder() {
    return new TrackSnippet.Builder();
  }

  @Override
  public TrackSnippet.TrackBaseBuilder<?, ? extends TrackSnippet> newBuilder() {
    // The new builder gets the same bbox and metrics references, not copies of those objects.
    return new TrackSnippet.Builder(this);
  }

  // Builder

  public static final class Builder extends TrackSnippet.TrackBaseBuilder<TrackSnippet.Builder, TrackSnippet> {

    public Builder() {
    }

    @SuppressWarnings("CopyConstructorMissesField")
    public Builder(TrackSnippet trackSnippet) {
      super(trackSnippet);
    }

    @Override
    public TrackSnippet build() {
      // The constructor copies the builder's values, so later setter calls on this builder do not
      // change a snippet it already built.
      return new TrackSnippet(this);
    }

    @Override
    protected TrackSnippet.Builder self() {
      return this;
    }
  }

  public abstract static class TrackBaseBuilder<T extends TrackSnippet.TrackBaseBuilder<T, V>, V extends TrackSnippet>
    extends Ooi.OoiBaseBuilder<T, V> {

    private BoundingBox mBbox;

    private Metrics mMetrics;

    private OpenState mOpenState;

    protected TrackBaseBuilder() {
      super();
      // Presetting TRACK here gives builders made through this constructor, including the one
      // Jackson uses, the track type without an explicit type() call.
      type(OoiType.TRACK);
    }

    @SuppressWarnings("CopyConstructorMissesField")
    protected TrackBaseBuilder(TrackSnippet trackSnippet) {
      super(trackSnippet);

      mBbox = trackSnippet.mBbox;
      mMetrics = trackSnippet.mMetrics;
      // This value is never null, because the snippet constructor replaced null with UNKNOWN, so a
      // copy-and-build round trip keeps UNKNOWN.
      mOpenState = trackSnippet.mOpenState;
    }

    /**
     * Sets the bounding box for this track.
     */
    @JsonProperty("bbox")
    public T bbox(BoundingBox bbox) {
      this.mBbox = bbox;
      // self() returns the concrete builder type, so chained calls keep access to subclass
      // setters.
      return self();
    }

    /**
     * Sets the metrics for this track.
     */
    @JsonProperty("metrics")
    public T metrics(Metrics metrics) {
      this.mMetrics = metrics;
      return self();
    }

    /**
     * Sets the current open state of this track.
     */
    @JsonProperty("openState")
    public T openState(OpenState openState) {
      this.mOpenState = openState;
      return self();
    }
  }
}
