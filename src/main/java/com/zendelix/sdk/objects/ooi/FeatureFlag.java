/*
 * Two feature flags mapped by Jackson through @JsonProperty; mRawValue holds the same name string
 * for direct reading.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Enumeration of feature flags.
 */
@SuppressWarnings({"unused"})
public enum FeatureFlag {

  @JsonProperty("myMap")
  MY_MAP("myMap"),

  @JsonProperty("offlineStorage")
  OFFLINE_STORAGE("offlineStorage");

  public final String mRawValue;

  FeatureFlag(String rawValue) {
    mRawValue = rawValue;
  }

}
