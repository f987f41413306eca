/*
 * Holds an immutable point-of-interest snippet built through a two-level builder. PoiBaseBuilder
 * collects the fields, either from code or, via the JsonDeserialize annotation, from JSON property
 * setters. The nested Builder supplies self() and build(), which hands the builder to the
 * protected constructor. The constructor fills in OpenState.UNKNOWN when no open state was set, so
 * getOpenState() does not return null. newBuilder() seeds a builder from an existing snippet so a
 * changed copy can be built without touching the original.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.OpenTimes;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;
import java.util.Set;

/**
 * Default object for POIs, it holds the basic info about a POI.
 */
@JsonDeserialize(builder = PoiSnippet.Builder.class)
public class PoiSnippet extends Ooi {

  private final List<Tag> mProperties;

  private final String mTeaserText;
  private final OpenState mOpenState;
  private final OpenTimes mOpenTimes;
  private final Set<Label> mLabels;
  /**
   * Stays 0.0 when the JSON or the caller never sets it, since the builder field is a primitive
   * double.
   */
  private final double mNotificationDistance;

  public List<Tag> getProperties() {
    return mProperties;
  }

  public String getTeaserText() {
    return mTeaserText;
  }

  public OpenState getOpenState() {
    return mOpenState;
  }

  public OpenTimes getOpenTimes() {
    return mOpenTimes;
  }

  public Set<Label> getLabels() {
    return mLabels;
  }

  /**
   * Returns false rather than throwing when no label set was given, for example on a snippet
   * deserialized without a labels property.
   */
  public boolean hasLabel(Label label) {
    return (mLabels != null && mLabels.contains(label));
  }

  public double getNotificationDistance() {
    return mNotificationDistance;
  }

  /**
   * Passes this with static type PoiSnippet, so the compiler picks the handle overload that
   * accepts PoiSnippet and an action can treat each snippet kind separately.
   */
  @Override
  public void apply(OoiSnippetAction action) {
    action.handle(this);
  }

  protected PoiSnippet(PoiBaseBuilder<?, ? extends PoiSnippet> builder) {
    super(builder);

    mTeaserText = builder.mTeaserText;
    mProperties = CollectionUtils.safeCopy(builder.mProperties);
    // Example: JSON with no openState leaves the builder field null, so the snippet gets
    // OpenState.UNKNOWN.
    mOpenState = (builder.mOpenState != null) ? builder.mOpenState : OpenState.UNKNOWN;
    mOpenTimes = builder.mOpenTimes;
    // Unlike properties, labels are assigned directly, so the snippet keeps the very set given to
    // labels(); safeCopy is applied to labels only when a builder is seeded from a snippet.
    mLabels = builder.mLabels;
    mNotificationDistance = builder.mNotificationDistance;
  }

  public static PoiBaseBuilder<?, ? extends PoiSnippet> builder() {
    return new Builder();
  }

  @Override
  public PoiBaseBuilder<?, ? extends PoiSnippet> newBuilder() {
    return new Builder(this);
  }

  /**
   * Builder for {@link PoiSnippet}.
   */
  public static abstract class PoiBaseBuilder<T extends PoiBaseBuilder<T, V>, V extends PoiSnippet>
      extends OoiBaseBuilder<T, V> {

    // PoiSnippet
    private String mTeaserText;
    private List<Tag> mProperties;
    private OpenState mOpenState;
    private OpenTimes mOpenTimes;
    private Set<Label> mLabels;
    private double mNotificationDistance;

    /**
     * Presets the type to POI so a Builder created by Jackson or by builder() needs no explicit
     * type call.
     */
    protected PoiBaseBuilder() {
      type(OoiType.POI);
    }

    protected PoiBaseBuilder(PoiSnippet source) {
      super(source);

      mProperties = CollectionUtils.safeCopy(source.mProperties);
      mTeaserText = source.mTeaserText;
      mOpenState = source.mOpenState;
      mOpenTimes = source.mOpenTimes;
      mNotificationDistance = source.mNotificationDistance;

      mLabels = CollectionUtils.safeCopy(source.mLabels);
    }

    @JsonProperty("teaserText")
    public T teaserText(String value) {
      this.mTeaserText = value;
      return self();
    }

    @JsonProperty("properties")
    public T properties(List<Tag> value) {
      this.mProperties = value;
      return self();
    }

    @JsonProperty("openState")
    public T openState(OpenState value) {
      this.mOpenState = value;
      return self();
    }

    @JsonProperty("openTimes")
    public T openTimes(OpenTimes value) {
      this.mOpenTimes = value;
      return self();
    }

    @JsonProperty("labels")
    public T labels(Set<Label> value) {
      this.mLabels = value;
      return self();
    }

    @JsonProperty("notificationDistance")
    public T notificationDistance(double value) {
      this.mNotificationDistance = value;
      return self();
    }

  }

  public static final class Builder extends PoiBaseBuilder<Builder, PoiSnippet> {

    public Builder() {
      // nothing here
    }

    public Builder(PoiSnippet source) {
      super(source);
    }

    @Override
    public PoiSnippet build() {
      return new PoiSnippet(this);
    }

    @Override
    protected Builder self() {
      return this;
    }

  }

}
