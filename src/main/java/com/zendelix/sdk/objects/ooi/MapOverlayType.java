/*
 * Lists map overlay kinds; @JsonProperty maps each JSON string to its constant, and mRawValue
 * keeps that same string for use outside Jackson.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum MapOverlayType {

  @JsonProperty("hiking")
  HIKING("hiking"),

  @JsonProperty("cycling")
  CYCLING("cycling"),

  @JsonProperty("mtb")
  MTB("mtb"),

  @JsonProperty("horse")
  HORSE("horse"),

  @JsonProperty("winter_alpine")
  WINTER_ALPINE("winter_alpine"),

  @JsonProperty("slope")
  SLOPE("slope"),

  ;

  public final String mRawValue;

  MapOverlayType(String rawValue) {
    mRawValue = rawValue;
  }

}
