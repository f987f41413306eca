/*
 * User genders that Jackson maps to and from single-letter codes via @JsonProperty.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The gender of a user.
 */
@SuppressWarnings({"unused"})
public enum Gender {

  @JsonProperty("m")
  MALE,

  @JsonProperty("f")
  FEMALE,

  @JsonProperty("u")
  UNSPECIFIED

}
