/*
 * Family-tourism attributes that Jackson maps to and from JSON by their @JsonProperty names; each
 * constant also passes that same string to its constructor, which keeps it in mRawValue.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Information for family tourism.
 */
@SuppressWarnings({"unused"})
public enum FamilyInfo {

  @JsonProperty("hasChildLearningLift")
  HAS_CHILD_LEARNING_LIFT("hasChildLearningLift"),

  @JsonProperty("hasChildLearningArea")
  HAS_CHILD_LEARNING_AREA("hasChildLearningArea"),

  @JsonProperty("hasChildSkiSchool")
  HAS_CHILD_SKI_SCHOOL("hasChildSkiSchool"),

  @JsonProperty("hasChildRestaurant")
  HAS_CHILD_RESTAURANT("hasChildRestaurant"),

  @JsonProperty("hasSkiKindergarten")
  HAS_SKI_KINDERGARTEN("hasSkiKindergarten"),

  @JsonProperty("hasKindergarten")
  HAS_KINDERGARTEN("hasKindergarten");

  // Equals the constant's @JsonProperty name, so renaming one means renaming both.
  public final String mRawValue;

  FamilyInfo(String rawValue) {
    mRawValue = rawValue;
  }

}
