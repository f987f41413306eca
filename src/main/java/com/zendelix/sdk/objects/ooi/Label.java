/*
 * Seventeen label values, each read from and written to JSON under the name in its @JsonProperty.
 * Every constant also passes that same name to its constructor, which keeps it in mRawValue.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Enumeration of labels.
 */
@SuppressWarnings({"unused"})
public enum Label {

  @JsonProperty("barrierFreeAccessible")
  BARRIER_FREE_ACCESSIBLE("barrierFreeAccessible"),

  @JsonProperty("plan")
  PLAN("plan"),

  @JsonProperty("premium")
  PREMIUM("premium"),

  @JsonProperty("preSaleAvailable")
  PRE_SALE_AVAILABLE("preSaleAvailable"),

  @JsonProperty("pro")
  PRO("pro"),

  @JsonProperty("proPlus")
  PRO_PLUS("proPlus"),

  @JsonProperty("publicTransportFriendly")
  PUBLIC_TRANSPORT_FRIENDLY("publicTransportFriendly"),

  @JsonProperty("registrationRequired")
  REGISTRATION_REQUIRED("registrationRequired"),

  @JsonProperty("top")
  TOP("top"),

  @JsonProperty("verified")
  VERIFIED("verified"),

  @JsonProperty("badgeZendelixAward")
  BADGE_ZENDELIX_AWARD("badgeZendelixAward"),

  @JsonProperty("badgeExplorersChoice")
  BADGE_EXPLORERS_CHOICE("badgeExplorersChoice"),

  @JsonProperty("answer")
  ANSWER("answer"),

  @JsonProperty("question")
  QUESTION("question"),

  @JsonProperty("review")
  REVIEW("review"),

  @JsonProperty("classifiedPoi")
  CLASSIFIED_POI("classifiedPoi"),

  @JsonProperty("post")
  POST("post");

  // Public and final, so it can be read directly as the JSON name without Jackson; when adding or
  // renaming a constant, keep this string equal to its @JsonProperty text.
  public final String mRawValue;

  Label(String rawValue) {
    mRawValue = rawValue;
  }

}
