/*
 * Models a detailed user profile and the builder through which Jackson reads it, as the class
 * annotation points deserialization at Builder. The builder collects personal data, account,
 * permission, consent and membership data, then build() calls the private constructor, which fills
 * the final fields and sets a null gender to UNSPECIFIED. The coordinates and isWinter properties
 * of the shared detailed interface do not apply to users. The builder setters for them only print
 * a message to standard error, and the getters return null and false. updateConsentSetting
 * rewrites the consent attributes already in the builder, so it has an effect only after
 * consentAttributes has been set or copied in.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.AccountSettings;
import com.zendelix.sdk.objects.ooi.Achievement;
import com.zendelix.sdk.objects.ooi.ConnectedAccount;
import com.zendelix.sdk.objects.ooi.ConsentAttribute;
import com.zendelix.sdk.objects.ooi.ConsentSetting;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.FeatureFlag;
import com.zendelix.sdk.objects.ooi.Gender;
import com.zendelix.sdk.objects.ooi.LogonOrganization;
import com.zendelix.sdk.objects.ooi.Membership;
import com.zendelix.sdk.objects.ooi.OutdoorQualification;
import com.zendelix.sdk.objects.ooi.Permissions;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.UserClientEdit;
import com.zendelix.sdk.objects.ooi.WebProfile;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * User object
 */
@SuppressWarnings({"unused", "UnusedReturnValue"})
@JsonDeserialize(builder = User.Builder.class)
public class User extends UserSnippet implements OoiDetailed {

  // The setters store the value given, with no checks, and return the same builder. build() is the
  // only route to the private User constructor.
  public static final class Builder extends UserBaseBuilder<Builder, User> implements OoiDetailedBuilder<Builder, User> {

    private List<Image> mImages;
    private Texts mTexts;
    private Membership mMembership;
    private List<RelatedRegion> mRegions;
    private List<Category> mFavoredSports;
    private List<OutdoorQualification> mOutdoorQualifications;
    private Gender mGender;
    private String mFirstName;
    private String mLastName;
    private String mBirthday;
    private String mLanguage;
    private Contact mContact;
    private WebProfile mWebProfile;
    private UserClientEdit mClientEdit;
    private List<LogonOrganization> mLogonOrgs;
    private Permissions mPermissions;
    private List<ConnectedAccount> mConnectedAccounts;
    private List<ConsentAttribute> mConsentAttributes;
    private AccountSettings mAccountSettings;
    private List<Achievement> mAchievements;
    private Set<FeatureFlag> mFeatureFlags;
    private boolean mIsFacilityResponsible;

    public Builder() {
      super();

      // A new builder is typed as a user and given an empty image list, so addImage works without
      // first calling images().
      type(OoiType.USER);
      mImages = new ArrayList<>();
    }

    public Builder(User copy) {
      // Lists and the feature-flag set go through CollectionUtils.safeCopy, and every other field
      // is reassigned as the same reference. The copied gender is never null, because the User
      // constructor already defaulted it.
      super(copy);

      mImages = CollectionUtils.safeCopy(copy.mImages);
      mTexts = copy.mTexts;
      mMembership = copy.mMembership;
      mRegions = CollectionUtils.safeCopy(copy.mRegions);
      mFavoredSports = CollectionUtils.safeCopy(copy.mFavoredSports);
      mOutdoorQualifications = CollectionUtils.safeCopy(copy.mOutdoorQualifications);
      mGender = copy.mGender;
      mFirstName = copy.mFirstName;
      mLastName = copy.mLastName;
      mBirthday = copy.mBirthday;
      mLanguage = copy.mLanguage;
      mContact = copy.mContact;
      mWebProfile = copy.mWebProfile;
      mClientEdit = copy.mClientEdit;
      mLogonOrgs = CollectionUtils.safeCopy(copy.mLogonOrgs);
      mPermissions = copy.mPermissions;
      mConnectedAccounts = CollectionUtils.safeCopy(copy.mConnectedAccounts);
      mConsentAttributes = CollectionUtils.safeCopy(copy.mConsentAttributes);
      mAccountSettings = copy.mAccountSettings;
      mAchievements = CollectionUtils.safeCopy(copy.mAchievements);
      mFeatureFlags = CollectionUtils.safeCopy(copy.mFeatureFlags);
      mIsFacilityResponsible = copy.mIsFacilityResponsible;
    }

    @JsonProperty("membership")
    public Builder membership(Membership membership) {
      this.mMembership = membership;
      return this;
    }

    @JsonProperty("regions")
    public Builder regions(List<RelatedRegion> regions) {
      this.mRegions = regions;
      return this;
    }

    @JsonProperty("favoredSports")
    public Builder favoredSports(List<Category> favoredSports) {
      this.mFavoredSports = favoredSports;
      return this;
    }

    @JsonProperty("outdoorQualifications")
    public Builder outdoorQualifications(List<OutdoorQualification> outdoorQualifications) {
      this.mOutdoorQualifications = outdoorQualifications;
      return this;
    }

    @JsonProperty("gender")
    public Builder gender(Gender gender) {
      this.mGender = gender;
      return this;
    }

    @JsonProperty("firstName")
    public Builder firstName(String firstName) {
      this.mFirstName = firstName;
      return this;
    }

    @JsonProperty("lastName")
    public Builder lastName(String lastName) {
      this.mLastName = lastName;
      return this;
    }

    @JsonProperty("birthday")
    public Builder birthday(String birthday) {
      this.mBirthday = birthday;
      return this;
    }

    @JsonProperty("language")
    public Builder language(String language) {
      this.mLanguage = language;
      return this;
    }

    @JsonProperty("contact")
    public Builder contact(Contact contact) {
      this.mContact = contact;
      return this;
    }

    @JsonProperty("webProfile")
    public Builder webProfile(WebProfile webProfile) {
      this.mWebProfile = webProfile;
      return this;
    }

    @JsonProperty("clientEdit")
    public Builder clientEdit(UserClientEdit clientEdit) {
      this.mClientEdit = clientEdit;
      return this;
    }

    @JsonProperty("logonOrgs")
    public Builder logonOrgs(List<LogonOrganization> logonOrgs) {
      this.mLogonOrgs = logonOrgs;
      return this;
    }

    @JsonProperty("permissions")
    public Builder permissions(Permissions permissions) {
      this.mPermissions = permissions;
      return this;
    }

    @JsonProperty("connectedAccounts")
    public Builder connectedAccounts(List<ConnectedAccount> connectedAccounts) {
      this.mConnectedAccounts = connectedAccounts;
      return this;
    }

    @JsonProperty("consentAttributes")
    public Builder consentAttributes(List<ConsentAttribute> consentAttributes) {
      this.mConsentAttributes = consentAttributes;
      return this;
    }

    @JsonProperty("accountSettings")
    public Builder accountSettings(AccountSettings accountSettings) {
      this.mAccountSettings = accountSettings;
      return this;
    }

    @JsonProperty("achievements")
    public Builder achievements(List<Achievement> achievements) {
      this.mAchievements = achievements;
      return this;
    }

    /**
     * The set is kept as given, and it is passed through CollectionUtils.safeCopy when the user is
     * built.
     */
    @JsonProperty("featureFlags")
    public Builder featureFlags(Set<FeatureFlag> featureFlags) {
      this.mFeatureFlags = featureFlags;
      return this;
    }

    /**
     * The explicit name keeps the "is" prefix in JSON. Without it, Jackson would derive the
     * property name "isFacilityResponsible" from the setter but "facilityResponsible" from the
     * boolean getter.
     */
    @JsonProperty("isFacilityResponsible")
    public Builder isFacilityResponsible(boolean isFacilityResponsible) {
      this.mIsFacilityResponsible = isFacilityResponsible;
      return this;
    }

    @Override
    @JsonProperty("images")
    public Builder images(List<Image> images) {
      this.mImages = images;
      return this;
    }

    @Override
    @JsonProperty("texts")
    public Builder texts(Texts texts) {
      this.mTexts = texts;
      return this;
    }

    @Override
    @JsonProperty("coordinates")
    public Builder coordinates(List<CoordinatesItem> coordinates) {
      // The argument is dropped and a message goes to standard error, so JSON that contains
      // "coordinates" is still accepted, and getCoordinates() returns null.
      System.err.println("This type does not support the coordinates property");
      return this;
    }

    @Override
    @JsonProperty("isWinter")
    public Builder isWinter(boolean isWinter) {
      // The value is discarded with a message to standard error, and isWinter() always returns
      // false.
      System.err.println("This type does not support the isWinter property");
      return this;
    }

    @SuppressWarnings("ConstantConditions")
    public Builder updateConsentSetting(ConsentSetting consentSetting) {
      // With no attributes set yet, the call does nothing, so consentAttributes must be set or
      // copied in beforehand for this to have any effect.
      if (this.mConsentAttributes != null) {
        // Each attribute is rebuilt through its own builder with the new setting, and order is
        // kept. Three attributes give a new list of three updated attributes, and an empty list
        // becomes a new empty list.
        List<ConsentAttribute> newConsentAttributes = new ArrayList<>();
        for (ConsentAttribute consentAttribute : mConsentAttributes) {
          newConsentAttributes.add(consentAttribute.newBuilder()
            .updateConsentSetting(consentSetting)
            .build());
        }
        // The builder then points at a new list, so the list passed earlier to consentAttributes
        // is not modified in place.
        this.mConsentAttributes = newConsentAttributes;
      }

      return this;
    }

    @Override
    public Builder addImage(Image image) {
      // With no position given, the new image is added with asFirst set to true.
      return addImage(image, true);
    }

    @Override
    public Builder addImage(Image image, boolean asFirst) {
      OoiUtils.addImage(mImages, image, asFirst);
      return this;
    }

    @Override
    public Builder removeImage(Image image) {
      OoiUtils.removeImage(mImages, image);
      return this;
    }

    @Override
    public User build() {
      // The constructor is private, so building through this builder is the only way to get a
      // User.
      return new User(this);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Builder self() {
      return this;
    }

  }

  private final List<Image> mImages;
  private final Texts mTexts;
  private final Membership mMembership;
  private final List<RelatedRegion> mRegions;
  private final List<Category> mFavoredSports;
  private final List<OutdoorQualification> mOutdoorQualifications;
  private final Gender mGender;
  private final String mFirstName;
  private final String mLastName;
  private final String mBirthday;
  private final String mLanguage;
  private final Contact mContact;
  private final WebProfile mWebProfile;
  private final UserClientEdit mClientEdit;
  private final List<LogonOrganization> mLogonOrgs;
  private final Permissions mPermissions;
  private final List<ConnectedAccount> mConnectedAccounts;
  private final List<ConsentAttribute> mConsentAttributes;
  private final AccountSettings mAccountSettings;
  private final List<Achievement> mAchievements;
  private final Set<FeatureFlag> mFeatureFlags;
  private final boolean mIsFacilityResponsible;

  @Override
  public List<Image> getImages() {
    return mImages;
  }

  @Override
  public Texts getTexts() {
    return mTexts;
  }

  public Membership getMembership() {
    return mMembership;
  }

  public List<RelatedRegion> getRegions() {
    return mRegions;
  }

  public List<Category> getFavoredSports() {
    return mFavoredSports;
  }

  public List<OutdoorQualification> getOutdoorQualifications() {
    return mOutdoorQualifications;
  }

  public Gender getGender() {
    return mGender;
  }

  public String getFirstName() {
    return mFirstName;
  }

  public String getLastName() {
    return mLastName;
  }

  public String getBirthday() {
    return mBirthday;
  }

  public String getLanguage() {
    return mLanguage;
  }

  public Contact getContact() {
    return mContact;
  }

  public WebProfile getWebProfile() {
    return mWebProfile;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public UserClientEdit getClientEdit() {
    // Because of the NON_NULL inclusion rule on this getter, the "clientEdit" property is left out
    // of the JSON when no client edit is set.
    return mClientEdit;
  }

  public List<LogonOrganization> getLogonOrgs() {
    return mLogonOrgs;
  }

  public Permissions getPermissions() {
    return mPermissions;
  }

  public List<ConsentAttribute> getConsentAttributes() {
    return mConsentAttributes;
  }

  public List<ConnectedAccount> getConnectedAccounts() {
    return mConnectedAccounts;
  }

  public AccountSettings getAccountSettings() {
    return mAccountSettings;
  }

  @Override
  public List<CoordinatesItem> getCoordinates() {
    // Coordinates are not kept for users, so this is null whatever was passed to the builder.
    return null;
  }

  public List<Achievement> getAchievements() {
    return mAchievements;
  }

  public Set<FeatureFlag> getFeatureFlags() {
    return mFeatureFlags;
  }

  @Override
  @JsonProperty("isWinter")
  public boolean isWinter() {
    // Fixed at false, since the builder never stores a winter value.
    return false;
  }

  @JsonProperty("isFacilityResponsible")
  public boolean isFacilityResponsible() {
    // Serialized as "isFacilityResponsible", the same name that the builder setter reads.
    return mIsFacilityResponsible;
  }

  @Override
  public void apply(OoiDetailedAction action) {
    // The handle overload for User on the action is picked by the static type of this.
    action.handle(this);
  }

  @Override
  public UserSnippet asSnippet() {
    // The snippet is built from this user through the UserSnippet builder, which decides which
    // fields carry over.
    return new UserSnippet.Builder(this).build();
  }

  private User(Builder builder) {
    super(builder);

    // Lists and the feature-flag set pass through CollectionUtils.safeCopy, and the other values
    // are assigned directly.
    mImages = CollectionUtils.safeCopy(builder.mImages);
    mTexts = builder.mTexts;
    mMembership = builder.mMembership;
    mRegions = CollectionUtils.safeCopy(builder.mRegions);
    mFavoredSports = CollectionUtils.safeCopy(builder.mFavoredSports);
    mOutdoorQualifications = CollectionUtils.safeCopy(builder.mOutdoorQualifications);
    // A missing gender becomes Gender.UNSPECIFIED, so getGender() never returns null.
    mGender = builder.mGender != null ? builder.mGender : Gender.UNSPECIFIED;
    mFirstName = builder.mFirstName;
    mLastName = builder.mLastName;
    mBirthday = builder.mBirthday;
    mLanguage = builder.mLanguage;
    mContact = builder.mContact;
    mWebProfile = builder.mWebProfile;
    mClientEdit = builder.mClientEdit;
    mLogonOrgs = CollectionUtils.safeCopy(builder.mLogonOrgs);
    mPermissions = builder.mPermissions;
    mConnectedAccounts = CollectionUtils.safeCopy(builder.mConnectedAccounts);
    mConsentAttributes = CollectionUtils.safeCopy(builder.mConsentAttributes);
    mAccountSettings = builder.mAccountSettings;
    mAchievements = CollectionUtils.safeCopy(builder.mAchievements);
    mFeatureFlags = CollectionUtils.safeCopy(builder.mFeatureFlags);
    mIsFacilityResponsible = builder.mIsFacilityResponsible;
  }

  /**
   * @return The builder
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Create a new builder and copies all the properties from the original object.
   *
   * @return The builder
   */
  @Override
  public Builder newBuilder() {
    // The builder starts with all of this user's values, including the already defaulted gender.
    // Building it produces a separate User.
    return new Builder(this);
  }

}
