/*
 * Records one badge a user earned, with the time it was earned as a string and an optional title.
 * Jackson builds it through the Builder, and isValid() reports whether both badge and time are
 * present.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * A persistent Record for achievements earned by users.
 */
@JsonDeserialize(builder = Achievement.Builder.class)
public class Achievement implements Validatable {

  private final ProfileBadge mAchievement;
  /**
   * Kept as the raw string from JSON; nothing here parses it or checks its format.
   */
  private final String mAchievedAt;
  private final String mTitle;

  public ProfileBadge getAchievement() {
    return mAchievement;
  }

  public String getAchievedAt() {
    return mAchievedAt;
  }

  public String getTitle() {
    return mTitle;
  }

  private Achievement(Builder builder) {
    mAchievement = builder.mAchievement;
    mAchievedAt = builder.mAchievedAt;
    mTitle = builder.mTitle;
  }

  public static Builder builder() {
    return new Builder();
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  /**
   * The title is not required: an achievement with badge and achievedAt but no title is valid. A
   * missing achievedAt makes it invalid even if the badge is set.
   */
  @Override
  public boolean isValid() {
    return mAchievedAt != null && mAchievement != null;
  }

  /**
   * A builder for {@link Achievement}
   */
  public static final class Builder {

    private ProfileBadge mAchievement;
    private String mAchievedAt;
    private String mTitle;

    public Builder() {}

    public Builder(Achievement achievement) {
      mAchievement = achievement.mAchievement;
      mAchievedAt = achievement.mAchievedAt;
      mTitle = achievement.mTitle;
    }

    @JsonProperty("achievement")
    public Builder achievement(ProfileBadge achievement) {
      mAchievement = achievement;
      return this;
    }

    @JsonProperty("achievedAt")
    public Builder achievedAt(String achievedAt) {
      mAchievedAt = achievedAt;
      return this;
    }

    @JsonProperty("title")
    public Builder title(String title) {
      mTitle = title;
      return this;
    }

    public Achievement build() {
      return new Achievement(this);
    }
  }
}
