/*
 * Four event states, each read from and written to JSON under its @JsonProperty name.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The event state.
 */
public enum EventState {

  @JsonProperty("onSchedule")
  ON_SCHEDULE,

  @JsonProperty("canceled")
  CANCELED,

  @JsonProperty("postponed")
  POSTPONED,

  @JsonProperty("unknown")
  UNKNOWN

}
