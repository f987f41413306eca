/*
 * Pairs an id string with a data string for an offline map's image, created through its Builder by
 * code or by Jackson, with no validation of either value.
 */
package com.zendelix.sdk.objects.offlinemap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * An image for an offline map.
 */
@SuppressWarnings({"unused"})
@JsonDeserialize(builder = OfflineMapImage.Builder.class)
public class OfflineMapImage {

  private final String mId;
  private final String mData;

  public String getData() {
    return mData;
  }

  public String getId() {
    return mId;
  }

  // Both values may be null; nothing here checks them.
  private OfflineMapImage(Builder builder) {
    mId = builder.mId;
    mData = builder.mData;
  }

  public static Builder builder() {
    return new Builder();
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  public static final class Builder {

    private String mId;
    private String mData;

    public Builder() {}

    /**
     * Copies both strings from the given image, which must not be null.
     */
    public Builder(OfflineMapImage mapImage) {
      mId = mapImage.mId;
      mData = mapImage.mData;
    }

    @JsonProperty("id")
    public Builder id(String id) {
      mId = id;
      return this;
    }

    @JsonProperty("data")
    public Builder data(String data) {
      mData = data;
      return this;
    }

    public OfflineMapImage build() {
      return new OfflineMapImage(this);
    }
  }
}
