/*
 * Holds one offline map record on top of the IdObject base: its title, map config, list of
 * bounding boxes, related object, zoom range, download counters, metadata, preview image and set
 * of device strings. Instances come only from the nested Builder. Code can fill it by hand, or
 * Jackson calls the @JsonProperty setter for each JSON key and then build(). Every field here is
 * final, so newBuilder() seeds a Builder from an existing map; callers change a few fields there
 * and build a new instance.
 */
package com.zendelix.sdk.objects.offlinemap;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;
import java.util.Set;

/**
 * A map that can be used offline.
 */
@JsonDeserialize(builder = OfflineMap.Builder.class)
public class OfflineMap extends IdObject {

  private final String mTitle;

  private final OfflineMapConfig mMapConfig;

  private final List<BoundingBox> mBoundingBoxes;

  private final RelatedOoi mRelatedObject;

  /**
   * Zoom values and download counters are primitives, so a builder that never sets them yields 0
   * rather than null.
   */
  private final int mMinZoom;

  private final int mMaxZoom;

  private final long mDownloadedTiles;

  private final long mDownloadedBytes;

  private final Meta mMeta;

  private final OfflineMapImage mImage;

  private final Set<String> mDevices;

  public String getTitle() {
    return mTitle;
  }

  public OfflineMapConfig getMapConfig() {
    return mMapConfig;
  }

  public List<BoundingBox> getBoundingBoxes() {
    return mBoundingBoxes;
  }

  public RelatedOoi getRelatedObject() {
    return mRelatedObject;
  }

  /**
   * NON_DEFAULT makes Jackson omit this property when it is 0. A map built without minZoom
   * serializes with no minZoom key, and reading that JSON back through the builder gives 0 again.
   * The same holds for the three getters below.
   */
  @JsonInclude(JsonInclude.Include.NON_DEFAULT)
  public int getMinZoom() {
    return mMinZoom;
  }

  @JsonInclude(JsonInclude.Include.NON_DEFAULT)
  public int getMaxZoom() {
    return mMaxZoom;
  }

  @JsonInclude(JsonInclude.Include.NON_DEFAULT)
  public long getDownloadedTiles() {
    return mDownloadedTiles;
  }

  @JsonInclude(JsonInclude.Include.NON_DEFAULT)
  public long getDownloadedBytes() {
    return mDownloadedBytes;
  }

  public Meta getMeta() {
    return mMeta;
  }

  public OfflineMapImage getImage() {
    return mImage;
  }

  public Set<String> getDevices() {
    return mDevices;
  }

  /**
   * super(builder) runs first so the IdObject part is filled from the same builder. The two
   * collections pass through CollectionUtils.safeCopy, while config, related object, meta and
   * image are assigned by reference, so the built map and the builder point at the same instances
   * of those.
   */
  private OfflineMap(Builder builder) {
    super(builder);
    mTitle = builder.mTitle;
    mMapConfig = builder.mMapConfig;
    mBoundingBoxes = CollectionUtils.safeCopy(builder.mBoundingBoxes);
    mRelatedObject = builder.mRelatedObject;
    mMinZoom = builder.mMinZoom;
    mMaxZoom = builder.mMaxZoom;
    mDownloadedTiles = builder.mDownloadedTiles;
    mDownloadedBytes = builder.mDownloadedBytes;
    mMeta = builder.mMeta;
    mImage = builder.mImage;
    mDevices = CollectionUtils.safeCopy(builder.mDevices);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Overrides the base hook with the concrete Builder type, so callers get this class's setters
   * without a cast.
   */
  @Override
  public Builder newBuilder() {
    return new Builder(this);
  }

  /**
   * Builder for {@link OfflineMap}
   */
  public static final class Builder extends IdObject.BaseBuilder<Builder, OfflineMap> {

    private String mTitle;

    private OfflineMapConfig mMapConfig;

    private List<BoundingBox> mBoundingBoxes;

    private RelatedOoi mRelatedObject;

    private int mMinZoom;

    private int mMaxZoom;

    private long mDownloadedTiles;

    private long mDownloadedBytes;

    private Meta mMeta;

    private OfflineMapImage mImage;

    private Set<String> mDevices;

    public Builder() {}

    /**
     * Reads fields straight from the given map, so passing null throws NullPointerException;
     * super(offlineMap) carries over the IdObject part.
     */
    public Builder(OfflineMap offlineMap) {
      super(offlineMap);
      mTitle = offlineMap.mTitle;
      mMapConfig = offlineMap.mMapConfig;
      mBoundingBoxes = CollectionUtils.safeCopy(offlineMap.mBoundingBoxes);
      mRelatedObject = offlineMap.mRelatedObject;
      mMinZoom = offlineMap.mMinZoom;
      mMaxZoom = offlineMap.mMaxZoom;
      mDownloadedTiles = offlineMap.mDownloadedTiles;
      mDownloadedBytes = offlineMap.mDownloadedBytes;
      mMeta = offlineMap.mMeta;
      mImage = offlineMap.mImage;
      mDevices = CollectionUtils.safeCopy(offlineMap.mDevices);
    }

    @JsonProperty("title")
    public Builder title(String title) {
      mTitle = title;
      return this;
    }

    @JsonProperty("mapConfig")
    public Builder mapConfig(OfflineMapConfig mapConfig) {
      mMapConfig = mapConfig;
      return this;
    }

    @JsonProperty("boundingBoxes")
    public Builder boundingBoxes(List<BoundingBox> boundingBoxes) {
      mBoundingBoxes = boundingBoxes;
      return this;
    }

    @JsonProperty("relatedObject")
    public Builder relatedObject(RelatedOoi relatedObject) {
      mRelatedObject = relatedObject;
      return this;
    }

    @JsonProperty("minZoom")
    public Builder minZoom(int minZoom) {
      mMinZoom = minZoom;
      return this;
    }

    @JsonProperty("maxZoom")
    public Builder maxZoom(int maxZoom) {
      mMaxZoom = maxZoom;
      return this;
    }

    @JsonProperty("downloadedTiles")
    public Builder downloadedTiles(long downloadedTiles) {
      mDownloadedTiles = downloadedTiles;
      return this;
    }

    @JsonProperty("downloadedBytes")
    public Builder downloadedBytes(long downloadedBytes) {
      mDownloadedBytes = downloadedBytes;
      return this;
    }

    @JsonProperty("meta")
    public Builder meta(Meta meta) {
      mMeta = meta;
      return this;
    }

    @JsonProperty("image")
    public Builder image(OfflineMapImage image) {
      mImage = image;
      return this;
    }

    @JsonProperty("devices")
    public Builder devices(Set<String> devices) {
      mDevices = devices;
      return this;
    }

    /**
     * Performs no checks. Each call makes a new OfflineMap from the builder's current state, so
     * one builder can produce several maps.
     */
    @Override
    public OfflineMap build() {
      return new OfflineMap(this);
    }

    @Override
    protected Builder self() {
      return this;
    }
  }
}
