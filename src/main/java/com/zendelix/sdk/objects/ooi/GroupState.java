package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The state of a groups visibility.
 */
@SuppressWarnings({"unused"})
public enum GroupState {

  // The JSON values are lowercase and must match exactly to deserialize.
  @JsonProperty("public")
  PUBLIC,

  @JsonProperty("private")
  PRIVATE,

  @JsonProperty("hidden")
  HIDDEN

}
