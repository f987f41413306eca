/*
 * Carries account-level settings: a royalty exclusion flag, a buddy beacon, a translation
 * preference and a list of private zones. Jackson builds it through the Builder. When no
 * translation preference was given, the constructor fills one in, so getTranslationPreference()
 * never returns null on a built instance.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Settings for the current user's account.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
@JsonDeserialize(builder = AccountSettings.Builder.class)
public class AccountSettings {

  private final boolean mExcludedFromRoyalties;

  private final BuddyBeacon mBuddyBeacon;

  private final TranslationPreference mTranslationPreference;

  private final List<PrivateZone> mPrivateZones;

  // The method name lacks a get or is prefix, so Jackson would not treat it as a property on its
  // own; the annotation exposes it under the same key the builder reads.
  @JsonProperty("excludedFromRoyalties")
  public boolean excludedFromRoyalties() {
    return mExcludedFromRoyalties;
  }

  public BuddyBeacon getBuddyBeacon() {
    return mBuddyBeacon;
  }

  public TranslationPreference getTranslationPreference() {
    return mTranslationPreference;
  }

  public List<PrivateZone> getPrivateZones() {
    return mPrivateZones;
  }

  private AccountSettings(Builder builder) {
    mExcludedFromRoyalties = builder.mExcludedFromRoyalties;
    mBuddyBeacon = builder.mBuddyBeacon;
    // Set a default pref value if the user hasn't set a pref yet
    mTranslationPreference = builder.mTranslationPreference != null ? builder.mTranslationPreference : TranslationPreference.SHOW_UNTRANSLATED;
    mPrivateZones = CollectionUtils.safeCopy(builder.mPrivateZones);
  }

  public static Builder builder() {
    return new Builder();
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  /**
   * Builder for {@link AccountSettings}.
   */
  public static final class Builder {

    /**
     * Stays false when the JSON omits excludedFromRoyalties.
     */
    private boolean mExcludedFromRoyalties;

    private BuddyBeacon mBuddyBeacon;

    private TranslationPreference mTranslationPreference;

    private List<PrivateZone> mPrivateZones;

    public Builder() {}

    /**
     * Copies the stored preference, which is already defaulted. A builder made from a built
     * instance therefore holds SHOW_UNTRANSLATED rather than null when no preference was set
     * originally.
     */
    public Builder(AccountSettings object) {
      mExcludedFromRoyalties = object.mExcludedFromRoyalties;
      mBuddyBeacon = object.mBuddyBeacon;
      mTranslationPreference = object.mTranslationPreference;
      mPrivateZones = CollectionUtils.safeCopy(object.mPrivateZones);
    }

    @JsonProperty("excludedFromRoyalties")
    public Builder excludedFromRoyalties(boolean excludedFromRoyalties) {
      mExcludedFromRoyalties = excludedFromRoyalties;
      return this;
    }

    @JsonProperty("buddyBeacon")
    public Builder buddyBeacon(BuddyBeacon buddyBeacon) {
      mBuddyBeacon = buddyBeacon;
      return this;
    }

    /**
     * Passing null here is allowed; build() then falls back to SHOW_UNTRANSLATED.
     */
    @JsonProperty("translationPreference")
    public Builder translationPreference(TranslationPreference translationPreference) {
      mTranslationPreference = translationPreference;
      return this;
    }

    @JsonProperty("privateZones")
    public Builder privateZones(List<PrivateZone> privateZones) {
      mPrivateZones = privateZones;
      return this;
    }

    public AccountSettings build() {
      return new AccountSettings(this);
    }
  }
}
