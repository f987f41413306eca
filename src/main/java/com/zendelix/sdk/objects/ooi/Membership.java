/*
 * Describes a user's membership: level, business level, title, a pro flag and a list of
 * subscriptions. Jackson builds it through Builder, whose level fields are Integer, and the
 * private constructor turns a null level into 0. Subscriptions pass through
 * CollectionUtils.safeCopy both when building and when making a builder from an instance.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

@JsonDeserialize(builder = Membership.Builder.class)
public class Membership {

  private final int mLevel;

  private final int mBusinessLevel;

  private final String mTitle;

  private final boolean mIsProUser;

  private final List<Subscription> mSubscriptions;

  public int getLevel() {
    return mLevel;
  }

  public int getBusinessLevel() {
    return mBusinessLevel;
  }

  public String getTitle() {
    return mTitle;
  }

  /**
   * Without this annotation Jackson would name the property proUser from the is-getter; it keeps
   * the JSON key isProUser, matching the builder setter.
   */
  public @JsonProperty("isProUser") boolean isProUser() {
    return mIsProUser;
  }

  public List<Subscription> getSubscriptions() {
    return mSubscriptions;
  }

  private Membership(Builder builder) {
    // A builder whose level() was never called still holds null here, so
    // builder().build().getLevel() gives 0 rather than a NullPointerException from unboxing.
    mLevel = builder.mLevel != null ? builder.mLevel : 0;
    mBusinessLevel = builder.mBusinessLevel != null ? builder.mBusinessLevel : 0;
    mTitle = builder.mTitle;
    mIsProUser = builder.mIsProUser;

    mSubscriptions = CollectionUtils.safeCopy(builder.mSubscriptions);
  }


  public static Builder builder() {
    return new Builder();
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  public final static class Builder {

    private Integer mLevel;

    private Integer mBusinessLevel;

    private String mTitle;

    private boolean mIsProUser;

    private List<Subscription> mSubscriptions;

    public Builder() {
      // Default constructor
    }

    public Builder(final Membership membership) {
      mLevel = membership.mLevel;
      mBusinessLevel = membership.mBusinessLevel;
      mTitle = membership.mTitle;
      mIsProUser = membership.mIsProUser;
      mSubscriptions = CollectionUtils.safeCopy(membership.mSubscriptions);
    }

    @JsonProperty("level")
    public Builder level(Integer level) {
      // A null level is stored as 0 at once, so level(null) and level(0) give the same result.
      mLevel = level != null ? level : 0;
      return this;
    }

    @JsonProperty("businessLevel")
    public Builder businessLevel(Integer businessLevel) {
      mBusinessLevel = businessLevel != null ? businessLevel : 0;
      return this;
    }

    @JsonProperty("title")
    public Builder title(String title) {
      mTitle = title;
      return this;
    }

    @JsonProperty("isProUser")
    public Builder isProUser(boolean isProUser) {
      mIsProUser = isProUser;
      return this;
    }

    @JsonProperty("subscriptions")
    public Builder subscriptions(List<Subscription> subscriptions) {
      // The list is stored as given here; it goes through CollectionUtils.safeCopy only later, in
      // the Membership constructor.
      mSubscriptions = subscriptions;
      return this;
    }

    public Membership build() {
      return new Membership(this);
    }

  }

}
