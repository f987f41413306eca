/*
 * Lists the categories a search can target, each with the raw string used in JSON and a flag
 * telling whether the category is filterable. Both from() overloads scan values() in declaration
 * order for an equal raw value and return null when nothing matches. asOoiType() maps back through
 * OoiType.from using the same raw string.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * The type of search.
 */
public enum SearchType {
  @JsonProperty("tour")
  TOUR("tour", true),
  @JsonProperty("poi")
  POI("poi", true),
  /**
   * The raw value differs from the constant name: "gastro" maps to GASTRONOMY.
   */
  @JsonProperty("gastro")
  GASTRONOMY("gastro", true),
  @JsonProperty("webcam")
  WEBCAM("webcam", true),
  @JsonProperty("guide")
  GUIDE("guide", false),
  @JsonProperty("region")
  REGION("region", false),
  @JsonProperty("condition")
  CONDITION("condition", true),
  @JsonProperty("event")
  EVENT("event", true),
  @JsonProperty("lodging")
  LODGING("lodging", true),
  @JsonProperty("offer")
  OFFER("offer", true),
  @JsonProperty("story")
  STORY("story", true),
  @JsonProperty("skiresort")
  SKIRESORT("skiresort", true),
  @JsonProperty("literature")
  LITERATURE("literature", true),
  /**
   * Raw value is "list", so from("list") returns BASKET and from("basket") returns null.
   */
  @JsonProperty("list")
  BASKET("list", false),
  @JsonProperty("hut")
  HUT("hut", true),
  @JsonProperty("user")
  USER("user", false),
  @JsonProperty("organisation")
  ORGANIZATION("organisation", false),
  @JsonProperty("facility")
  FACILITY("facility", true),
  @JsonProperty("challenge")
  CHALLENGE("challenge", true),
  @JsonProperty("socialgroup")
  SOCIAL_GROUP("socialgroup", true);

  public final String mRawValue;
  /**
   * False only for GUIDE, REGION, BASKET, USER and ORGANIZATION; all other constants pass true.
   */
  public final boolean mFilterable;

  SearchType(String rawValue, boolean filterable) {
    mRawValue = rawValue;
    mFilterable = filterable;
  }

  public static SearchType from(String value) {
    for (SearchType type : values()) {
      // A null argument yields null, since equals(null) is false for every raw value.
      if (type.mRawValue.equals(value)) {
        return type;
      }
    }
    return null;
  }

  public static SearchType from(OoiType ooiType) {
    for (SearchType type : values()) {
      // A null ooiType throws NullPointerException here, unlike the String overload.
      if (type.mRawValue.equals(ooiType.mRawValue)) {
        return type;
      }
    }
    return null;
  }

  public OoiType asOoiType() {
    return OoiType.from(mRawValue);
  }
}
