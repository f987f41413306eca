/*
 * Holds an immutable region snippet with a bounding box, teaser text and protected-area info,
 * built through RegionBaseBuilder and its concrete Builder. Jackson deserializes JSON by filling
 * the builder through its JsonProperty setters and then calling build(), which passes the builder
 * to the protected constructor. None of the three fields gets a default, so any absent property
 * stays null. newBuilder() seeds a builder from an existing region for modified copies.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.ooi.ProtectedAreaInfo;

@JsonDeserialize(builder = RegionSnippet.Builder.class)
public class RegionSnippet extends Ooi {

  private final BoundingBox mBbox;

  private final String mTeaserText;
  private final ProtectedAreaInfo mProtectedAreaInfo;

  public BoundingBox getBbox() {
    return mBbox;
  }

  public String getTeaserText() {
    return mTeaserText;
  }

  public ProtectedAreaInfo getProtectedAreaInfo() {
    return mProtectedAreaInfo;
  }

  @Override
  public void apply(OoiSnippetAction action) {
    action.handle(this);
  }

  /**
   * Copies the three references as they are, so the bounding box and protected-area objects are
   * shared with the builder rather than duplicated here.
   */
  protected RegionSnippet(RegionBaseBuilder<?, ? extends RegionSnippet> builder) {
    super(builder);

    mBbox = builder.mBbox;
    mTeaserText = builder.mTeaserText;
    mProtectedAreaInfo = builder.mProtectedAreaInfo;
  }

  public static RegionBaseBuilder<?, ? extends RegionSnippet> builder() {
    return new Builder();
  }

  @Override
  public RegionBaseBuilder<?, ? extends RegionSnippet> newBuilder() {
    return new Builder(this);
  }

  /**
   * Builder for {@link RegionSnippet}.
   */
  public static abstract class RegionBaseBuilder<T extends RegionBaseBuilder<T, V>, V extends RegionSnippet> extends OoiBaseBuilder<T, V> {

    // RegionSnippet
    private BoundingBox mBbox;
    private String mTeaserText;
    private ProtectedAreaInfo mProtectedAreaInfo;

    protected RegionBaseBuilder() {
      // Presets the type to REGION for builders made by builder() or by Jackson.
      type(OoiType.REGION);
    }

    protected RegionBaseBuilder(RegionSnippet source) {
      super(source);

      mBbox = source.mBbox;
      mTeaserText = source.mTeaserText;
      mProtectedAreaInfo = source.mProtectedAreaInfo;
    }

    @JsonProperty("teaserText")
    public T teaserText(String value) {
      this.mTeaserText = value;
      return self();
    }

    @JsonProperty("bbox")
    public T bbox(BoundingBox value) {
      this.mBbox = value;
      return self();
    }

    @JsonProperty("protectedAreaInfo")
    public T protectedAreaInfo(ProtectedAreaInfo value) {
      this.mProtectedAreaInfo = value;
      return self();
    }

  }

  /**
   * Closes the self-type generic with Builder so chained setters return Builder, and supplies the
   * build() that Jackson calls at the end of deserialization.
   */
  public static final class Builder extends RegionBaseBuilder<Builder, RegionSnippet> {

    public Builder() {
      // nothing here
    }

    public Builder(RegionSnippet source) {
      super(source);
    }

    @Override
    public RegionSnippet build() {
      return new RegionSnippet(this);
    }

    @Override
    protected Builder self() {
      return this;
    }

  }

}
