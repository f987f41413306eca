/*
 * Eight compass directions for an exposition; Jackson maps each constant to and from the
 * two-letter code in its @JsonProperty.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The exposition.
 */
@SuppressWarnings({"unused"})
public enum Exposition {

  @JsonProperty("NN")
  NORTH,

  @JsonProperty("NE")
  NORTH_EAST,

  @JsonProperty("EE")
  EAST,

  @JsonProperty("SE")
  SOUTH_EAST,

  @JsonProperty("SS")
  SOUTH,

  @JsonProperty("SW")
  SOUTH_WEST,

  @JsonProperty("WW")
  WEST,

  @JsonProperty("NW")
  NORTH_WEST;

}
