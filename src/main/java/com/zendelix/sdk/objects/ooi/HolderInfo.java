package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * The holder of data: alpine club and section.
 */
@JsonDeserialize(builder = HolderInfo.Builder.class)
@SuppressWarnings({"unused"})
public class HolderInfo {

  // Either source may be null when the JSON omits it. Nothing here checks for that.
  private Source mAlpineClub;

  private Source mSection;

  /**
   * The alpine club.
   *
   * @return The alpine club.
   */
  public Source getAlpineClub() {
    return mAlpineClub;
  }

  /**
   * The section.
   *
   * @return The section.
   */
  public Source getSection() {
    return mSection;
  }

  // Only the builder creates instances. Both references are shared with the builder, not copied.
  private HolderInfo(Builder builder) {
    mAlpineClub = builder.mAlpineClub;
    mSection = builder.mSection;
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
    // The returned builder shares the same Source objects as this instance.
    return new Builder(this);
  }

  /**
   * A builder to create new {@link HolderInfo} objects.
   */
  @SuppressWarnings({"WeakerAccess", "unused"})
  public static class Builder {

    private Source mAlpineClub;

    private Source mSection;

    public Builder() {}

    // Takes over both references, so build() without changes yields an equivalent HolderInfo.
    public Builder(HolderInfo holderInfo) {
      this.mAlpineClub = holderInfo.mAlpineClub;
      this.mSection = holderInfo.mSection;
    }

    @JsonProperty("alpineClub")
    public Builder alpineClub(Source alpineClub) {
      this.mAlpineClub = alpineClub;
      return this;
    }

    @JsonProperty("section")
    public Builder section(Source section) {
      this.mSection = section;
      return this;
    }

    // Each call makes a new HolderInfo from the builder's current values.
    public HolderInfo build() {
      return new HolderInfo(this);
    }
  }
}
