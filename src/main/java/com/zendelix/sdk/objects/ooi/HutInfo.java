/*
 * Hut-tourism attributes mapped to JSON by their @JsonProperty names; each constant stores the
 * identical name in mRawValue.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Special information for hut tourism.
 */
@SuppressWarnings({"unused"})
public enum HutInfo {

  @JsonProperty("hasWinterRoom")
  HAS_WINTER_ROOM("hasWinterRoom"),

  @JsonProperty("isOfficialAvMountainHut")
  IS_OFFICIAL_AV_MOUNTAIN_HUT("isOfficialAvMountainHut"),

  @JsonProperty("isSeminarSuitable")
  IS_SEMINAR_SUITABLE("isSeminarSuitable"),

  @JsonProperty("isWithAccommodation")
  IS_WITH_ACCOMMODATION("isWithAccommodation");

  // Kept equal to the constant's JSON name; change both together.
  public final String mRawValue;

  HutInfo(String rawValue) {
    mRawValue = rawValue;
  }

}
