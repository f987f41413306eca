package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Maps four JSON status strings to constants; unlike the Meta enums, no raw string is stored.
 */
public enum OpenState {
  @JsonProperty("opened")
  OPENED,

  @JsonProperty("closed")
  CLOSED,

  @JsonProperty("partlyOpened")
  PARTLY_OPENED,

  @JsonProperty("unknown")
  UNKNOWN
}
