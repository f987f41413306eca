/*
 * Describes how an offline map's content is put together: a base map type and name, an optional
 * style, a list of source strings and a set of overlay names. Jackson fills it through the
 * Builder's @JsonProperty setters. build() itself never checks the result, so isValid() is how
 * callers reject a config that lacks the required parts.
 */
package com.zendelix.sdk.objects.offlinemap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.project.map.BaseMap;
import com.zendelix.sdk.objects.project.map.BaseMapOverlay;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;
import java.util.Set;

/**
 * Additional config data for an offline map.
 */
@JsonDeserialize(builder = OfflineMapConfig.Builder.class)
public class OfflineMapConfig implements Validatable {

  private final BaseMap.MapType mType;
  private final String mName;

  private final BaseMapStyle.Name mStyle;
  private final List<String> mSources;
  private final Set<BaseMapOverlay.Name> mOverlayNames;

  public BaseMap.MapType getType() {
    return mType;
  }

  public String getName() {
    return mName;
  }

  public BaseMapStyle.Name getStyle() {
    return mStyle;
  }

  public List<String> getSources() {
    return mSources;
  }

  public Set<BaseMapOverlay.Name> getOverlayNames() {
    return mOverlayNames;
  }

  /**
   * Only type and name are required; style, sources and overlay names may all be null. A config
   * with just type and name set is valid, while one with every field but name is not.
   */
  @Override
  public boolean isValid() {
    return mType != null && mName != null;
  }

  /**
   * The two collections go through CollectionUtils.safeCopy; the other three fields are assigned
   * directly.
   */
  private OfflineMapConfig(Builder builder) {
    mType = builder.mType;
    mName = builder.mName;
    mStyle = builder.mStyle;
    mSources = CollectionUtils.safeCopy(builder.mSources);
    mOverlayNames = CollectionUtils.safeCopy(builder.mOverlayNames);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Unlike OfflineMap, this is a plain method with no base hook to override; it seeds a Builder
   * with all five fields.
   */
  public Builder newBuilder() {
    return new Builder(this);
  }

  /**
   * A builder for {@link OfflineMapConfig}
   */
  public static final class Builder {

    private BaseMap.MapType mType;
    private String mName;

    private BaseMapStyle.Name mStyle;
    private List<String> mSources;
    private Set<BaseMapOverlay.Name> mOverlayNames;

    public Builder() {}

    /**
     * Dereferences the argument, so passing null throws NullPointerException.
     */
    public Builder(OfflineMapConfig offlineMapConfig) {
      mType = offlineMapConfig.mType;
      mName = offlineMapConfig.mName;
      mStyle = offlineMapConfig.mStyle;
      mSources = CollectionUtils.safeCopy(offlineMapConfig.mSources);
      mOverlayNames = CollectionUtils.safeCopy(offlineMapConfig.mOverlayNames);
    }

    @JsonProperty("type")
    public Builder type(BaseMap.MapType type) {
      mType = type;
      return this;
    }

    @JsonProperty("name")
    public Builder name(String name) {
      mName = name;
      return this;
    }

    @JsonProperty("style")
    public Builder style(BaseMapStyle.Name style) {
      mStyle = style;
      return this;
    }

    @JsonProperty("sources")
    public Builder sources(List<String> sources) {
      mSources = sources;
      return this;
    }

    @JsonProperty("overlayNames")
    public Builder overlayNames(Set<BaseMapOverlay.Name> overlayNames) {
      mOverlayNames = overlayNames;
      return this;
    }

    public OfflineMapConfig build() {
      return new OfflineMapConfig(this);
    }
  }
}
