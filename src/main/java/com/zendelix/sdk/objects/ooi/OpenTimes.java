/*
 * Holds opening hours as a list of weekday entries, a list of special entries and a free-text
 * note, in an immutable value built by Jackson through the Builder. Both lists go through
 * CollectionUtils.safeCopy when build() runs and again when newBuilder() loads an instance back.
 * The note is copied as a plain reference.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

@JsonDeserialize(builder = OpenTimes.Builder.class)
public class OpenTimes {

  /**
   * The two lists are kept independently; nothing here checks or merges weekdays against specials.
   * A list never set stays null in the builder until safeCopy handles it.
   */
  private final List<Weekday> mWeekdays;
  private final List<Special> mSpecials;
  private final String mAdditionalInfo;

  public List<Weekday> getWeekdays() {
    return mWeekdays;
  }

  public List<Special> getSpecials() {
    return mSpecials;
  }

  public String getAdditionalInfo() {
    return mAdditionalInfo;
  }

  private OpenTimes(Builder builder) {
    mWeekdays = CollectionUtils.safeCopy(builder.mWeekdays);
    mSpecials = CollectionUtils.safeCopy(builder.mSpecials);
    mAdditionalInfo = builder.mAdditionalInfo;
  }

  public static Builder builder() {
    return new Builder();
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  public static final class Builder {
    private List<Weekday> mWeekdays;
    private List<Special> mSpecials;
    private String mAdditionalInfo;

    public Builder() {
    }

    public Builder(OpenTimes openTimes) {
      mWeekdays = CollectionUtils.safeCopy(openTimes.mWeekdays);
      mSpecials = CollectionUtils.safeCopy(openTimes.mSpecials);
      mAdditionalInfo = openTimes.mAdditionalInfo;
    }

    @JsonProperty("weekdays")
    public Builder weekdays(List<Weekday> val) {
      this.mWeekdays = val;
      return this;
    }

    @JsonProperty("specials")
    public Builder specials(List<Special> val) {
      this.mSpecials = val;
      return this;
    }

    @JsonProperty("additionalInfo")
    public Builder additionalInfo(String val) {
      this.mAdditionalInfo = val;
      return this;
    }

    public OpenTimes build() {
      return new OpenTimes(this);
    }
  }
}
