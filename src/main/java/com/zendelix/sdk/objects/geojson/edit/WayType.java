/*
 * Lists the way types a Segment can have, each tied to the string used for it in JSON.
 * @JsonProperty gives the name Jackson reads and writes, and from() maps a raw string back to a
 * constant.
 */
package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An enum with the possible way types for a {@link Segment}.
 */
public enum WayType {
  @JsonProperty("unknown")
  UNKNOWN("unknown"),
  @JsonProperty("asphalt")
  ASPHALT("asphalt"),
  @JsonProperty("way")
  WAY("way"),
  @JsonProperty("path")
  PATH("path"),
  @JsonProperty("gravel")
  GRAVEL("gravel"),
  @JsonProperty("withoutWay")
  @Deprecated
  WITHOUT_WAY("withoutWay"),
  @JsonProperty("carry")
  @Deprecated
  CARRY("carry"),
  @JsonProperty("street")
  STREET("street"),
  @JsonProperty("ferry")
  FERRY("ferry"),
  @JsonProperty("lift")
  LIFT("lift"),
  @JsonProperty("ferrata")
  FERRATA("ferrata"),
  @JsonProperty("mountaineering")
  MOUNTAINEERING("mountaineering"),
  @JsonProperty("chain")
  CHAIN("chain");

  public final String mRawValue;

  WayType(String rawValue) {
    mRawValue = rawValue;
  }

  /**
   * Compares the given string with each constant's raw value in turn. An unknown string or null
   * returns null, not UNKNOWN, so callers must handle a null result.
   */
  public static WayType from(String rawValue) {
    for (WayType wayType : values()) {
      if (wayType.mRawValue.equals(rawValue)) {
        return wayType;
      }
    }
    return null;
  }
}
