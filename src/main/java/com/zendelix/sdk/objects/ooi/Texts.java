/*
 * Holds the free-text blocks of an object as an immutable value of optional strings, which Jackson
 * fills through the nested Builder. When JSON is read, Jackson creates a Builder with its
 * no-argument constructor and calls the setter whose @JsonProperty name matches each key. It then
 * calls build(), which copies every builder field into the final fields of a new Texts. Keys
 * absent from the JSON leave their value null, so any getter may return null. To change a text,
 * code calls newBuilder(), which seeds a Builder with all current values, then adjusts it and
 * builds a new instance; the original is never altered.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Text
 */
@JsonDeserialize(builder = Texts.Builder.class)
public
class Texts
{
    /**
     * Each text is stored exactly as received, with no trimming, length check or format check;
     * null means the key was missing or was set to null, and an empty string is kept distinct from
     * null.
     */
    private final String mShort;
    private final String mLong;
    private final String mDirections;
    private final String mPublicTransit;
    private final String mGettingThere;
    private final String mParking;
    private final String mStartingPoint;
    private final String mSafetyGuidelines;
    private final String mEquipment;
    private final String mTip;
    private final String mAdditionalInformation;
    private final String mDestination;
    private final String mGroundDescription;
    private final String mCrestDescription;
    private final String mBusinessHours;
    private final String mNordicText;
    private final String mSkiText;
    private final String mRecommendedMaps;
    private final String mRecommendedLiterature;
    private final String mAboutMe;
    private final String mKeyDesc;
    private final String mSeminarDesc;
    private final String mWinterRoomDesc;
    private final String mFee;
    private final String mWelcomeText;
    private final String mLocationDescription;
    private final String mPricing;
    private final String mTerms;
    private final String mServices;
    private final String mMenuTitle;
    private final String mWeatherDescription;
    private final String mRiskDescription;
    private final String mHeadline;
    private final String mAvalancheDanger;
    private final String mHighlights;
    private final String mSnowpackStructure;
    private final String mTrend;
    private final String mRules;
    private final String mPrizes;
    private final String mWellnessDescription;
    private final String mSurroundingsDescription;
    private final String mKitchenDescription;
    private final String mRoomsDescription;

    /**
     * Returns the value set through shortText, which Jackson fills from the JSON key "short"; the
     * builder method cannot itself be named short because that word is a Java keyword.
     */
    public String getShort() {
        return mShort;
    }

    /**
     * Backed by the "long" key through longText, for the same keyword reason as getShort; nothing
     * links it to the short text, so either may be present without the other.
     */
    public String getLong() {
        return mLong;
    }

    public String getDirections() {
        return mDirections;
    }

    public String getPublicTransit() {
        return mPublicTransit;
    }

    public String getGettingThere() {
        return mGettingThere;
    }

    public String getParking() {
        return mParking;
    }

    public String getStartingPoint() {
        return mStartingPoint;
    }

    public String getSafetyGuidelines() {
        return mSafetyGuidelines;
    }

    public String getEquipment() {
        return mEquipment;
    }

    public String getTip() {
        return mTip;
    }

    public String getAdditionalInformation() {
        return mAdditionalInformation;
    }

    public String getDestination() {
        return mDestination;
    }

    public String getGroundDescription() {
        return mGroundDescription;
    }

    public String getCrestDescription() {
        return mCrestDescription;
    }

    /**
     * Returned as one free-form string; this class does not split it into days or times.
     */
    public String getBusinessHours() {
        return mBusinessHours;
    }

    public String getNordicText() {
        return mNordicText;
    }

    public String getSkiText() {
        return mSkiText;
    }

    public String getRecommendedMaps() {
        return mRecommendedMaps;
    }

    public String getRecommendedLiterature() {
        return mRecommendedLiterature;
    }

    public String getAboutMe() {
        return mAboutMe;
    }

    public String getKeyDesc() {
        return mKeyDesc;
    }

    public String getSeminarDesc() {
        return mSeminarDesc;
    }

    public String getWinterRoomDesc() {
        return mWinterRoomDesc;
    }

    /**
     * The fee is kept as text, so it is not parsed into an amount or a currency here.
     */
    public String getFee() {
        return mFee;
    }

    public String getWelcomeText() {
        return mWelcomeText;
    }

    public String getLocationDescription() {
        return mLocationDescription;
    }

    public String getPricing() {
        return mPricing;
    }

    public String getTerms() {
        return mTerms;
    }

    public String getServices() {
        return mServices;
    }

    public String getMenuTitle() {
        return mMenuTitle;
    }

    public String getWeatherDescription() {
        return mWeatherDescription;
    }

    public String getRiskDescription() {
        return mRiskDescription;
    }

    public String getHeadline() {
        return mHeadline;
    }

    /**
     * Held as a string like every other text; no numeric or enumerated form is derived from it.
     */
    public String getAvalancheDanger() {
        return mAvalancheDanger;
    }

    public String getHighlights() {
        return mHighlights;
    }

    public String getSnowpackStructure() {
        return mSnowpackStructure;
    }

    public String getTrend() {
        return mTrend;
    }

    public String getRules() {
        return mRules;
    }

    public String getPrizes() {
        return mPrizes;
    }

    public String getSurroundingsDescription() {
        return mSurroundingsDescription;
    }

    public String getKitchenDescription() {
        return mKitchenDescription;
    }

    public String getRoomsDescription() {
        return mRoomsDescription;
    }

    public String getWellnessDescription() {
        return mWellnessDescription;
    }

    /**
     * Private, so instances come only from Builder.build(). It copies each of the 43 builder
     * fields one by one, and because strings are immutable the new object shares nothing mutable
     * with the builder, so later setter calls on the same builder do not reach a Texts that was
     * already built. A field left out of this list would stay null in every instance, whatever the
     * JSON held.
     */
    private Texts(final Builder builder) {
        mShort = builder.mShort;
        mLong = builder.mLong;
        mDirections = builder.mDirections;
        mPublicTransit = builder.mPublicTransit;
        mGettingThere = builder.mGettingThere;
        mParking = builder.mParking;
        mStartingPoint = builder.mStartingPoint;
        mSafetyGuidelines = builder.mSafetyGuidelines;
        mEquipment = builder.mEquipment;
        mTip = builder.mTip;
        mAdditionalInformation = builder.mAdditionalInformation;
        mDestination = builder.mDestination;
        mGroundDescription = builder.mGroundDescription;
        mCrestDescription = builder.mCrestDescription;
        mBusinessHours = builder.mBusinessHours;
        mNordicText = builder.mNordicText;
        mSkiText = builder.mSkiText;
        mRecommendedMaps = builder.mRecommendedMaps;
        mRecommendedLiterature = builder.mRecommendedLiterature;
        mAboutMe = builder.mAboutMe;
        mKeyDesc = builder.mKeyDesc;
        mSeminarDesc = builder.mSeminarDesc;
        mWinterRoomDesc = builder.mWinterRoomDesc;
        mFee = builder.mFee;
        mWelcomeText = builder.mWelcomeText;
        mLocationDescription = builder.mLocationDescription;
        mPricing = builder.mPricing;
        mTerms = builder.mTerms;
        mServices = builder.mServices;
        mMenuTitle = builder.mMenuTitle;
        mWeatherDescription = builder.mWeatherDescription;
        mRiskDescription = builder.mRiskDescription;
        mHeadline = builder.mHeadline;
        mAvalancheDanger = builder.mAvalancheDanger;
        mHighlights = builder.mHighlights;
        mSnowpackStructure = builder.mSnowpackStructure;
        mTrend = builder.mTrend;
        mRules = builder.mRules;
        mPrizes = builder.mPrizes;
        mWellnessDescription = builder.mWellnessDescription;
        mSurroundingsDescription = builder.mSurroundingsDescription;
        mKitchenDescription = builder.mKitchenDescription;
        mRoomsDescription = builder.mRoomsDescription;
    }

    /**
     * Starts an empty builder in which every text is null; it does the same as calling the public
     * new Builder() directly.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns a builder preloaded with all 43 values of this instance, so a caller can change a
     * few texts and build a modified copy while this object stays as it is.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Mutable counterpart of Texts and the type Jackson deserializes into; every setter returns
     * this so that calls chain, and the builder holds plain fields with no synchronization.
     */
    public static final
    class Builder
    {
        private String mShort;
        private String mLong;
        private String mDirections;
        private String mPublicTransit;
        private String mGettingThere;
        private String mParking;
        private String mStartingPoint;
        private String mSafetyGuidelines;
        private String mEquipment;
        private String mTip;
        private String mAdditionalInformation;
        private String mDestination;
        private String mGroundDescription;
        private String mCrestDescription;
        private String mBusinessHours;
        private String mNordicText;
        private String mSkiText;
        private String mRecommendedMaps;
        private String mRecommendedLiterature;
        private String mAboutMe;
        private String mKeyDesc;
        private String mSeminarDesc;
        private String mWinterRoomDesc;
        private String mFee;
        private String mWelcomeText;
        private String mLocationDescription;
        private String mPricing;
        private String mTerms;
        private String mServices;
        private String mMenuTitle;
        private String mWeatherDescription;
        private String mRiskDescription;
        private String mHeadline;
        private String mAvalancheDanger;
        private String mHighlights;
        private String mSnowpackStructure;
        private String mTrend;
        private String mRules;
        private String mPrizes;
        private String mSurroundingsDescription;
        private String mWellnessDescription;
        private String mRoomsDescription;
        private String mKitchenDescription;

        /**
         * Jackson needs this no-argument constructor to create the builder before calling setters;
         * it leaves all texts null.
         */
        public Builder() {}

        /**
         * Copies every field of other, reading the private fields directly, which Java allows
         * because Builder is nested in Texts; passing null throws NullPointerException at the
         * first field access.
         */
        public Builder(final Texts other) {
            mShort = other.mShort;
            mLong = other.mLong;
            mDirections = other.mDirections;
            mPublicTransit = other.mPublicTransit;
            mGettingThere = other.mGettingThere;
            mParking = other.mParking;
            mStartingPoint = other.mStartingPoint;
            mSafetyGuidelines = other.mSafetyGuidelines;
            mEquipment = other.mEquipment;
            mTip = other.mTip;
            mAdditionalInformation = other.mAdditionalInformation;
            mDestination = other.mDestination;
            mGroundDescription = other.mGroundDescription;
            mCrestDescription = other.mCrestDescription;
            mBusinessHours = other.mBusinessHours;
            mNordicText = other.mNordicText;
            mSkiText = other.mSkiText;
            mRecommendedMaps = other.mRecommendedMaps;
            mRecommendedLiterature = other.mRecommendedLiterature;
            mAboutMe = other.mAboutMe;
            mKeyDesc = other.mKeyDesc;
            mSeminarDesc = other.mSeminarDesc;
            mWinterRoomDesc = other.mWinterRoomDesc;
            mFee = other.mFee;
            mWelcomeText = other.mWelcomeText;
            mLocationDescription = other.mLocationDescription;
            mPricing = other.mPricing;
            mTerms = other.mTerms;
            mServices = other.mServices;
            mMenuTitle = other.mMenuTitle;
            mWeatherDescription = other.mWeatherDescription;
            mRiskDescription = other.mRiskDescription;
            mHeadline = other.mHeadline;
            mAvalancheDanger = other.mAvalancheDanger;
            mHighlights = other.mHighlights;
            mSnowpackStructure = other.mSnowpackStructure;
            mTrend = other.mTrend;
            mRules = other.mRules;
            mPrizes = other.mPrizes;
            mSurroundingsDescription = other.mSurroundingsDescription;
            mWellnessDescription = other.mWellnessDescription;
            mRoomsDescription = other.mRoomsDescription;
            mKitchenDescription = other.mKitchenDescription;
        }

        /**
         * Bound to the JSON key "short"; the explicit annotation is what links this differently
         * named method to that key.
         */
        @JsonProperty("short")
        public Builder shortText(final String shortText) {
            mShort = shortText;
            return this;
        }

        /**
         * Bound to "long"; like every setter it overwrites any earlier value, so a second call
         * replaces the first.
         */
        @JsonProperty("long")
        public Builder longText(final String longText) {
            mLong = longText;
            return this;
        }

        @JsonProperty("directions")
        public Builder directions(final String directions) {
            mDirections = directions;
            return this;
        }

        @JsonProperty("publicTransit")
        public Builder publicTransit(final String publicTransit) {
            mPublicTransit = publicTransit;
            return this;
        }

        @JsonProperty("gettingThere")
        public Builder gettingThere(final String gettingThere) {
            mGettingThere = gettingThere;
            return this;
        }

        @JsonProperty("parking")
        public Builder parking(final String parking) {
            mParking = parking;
            return this;
        }

        @JsonProperty("startingPoint")
        public Builder startingPoint(final String startingPoint) {
            mStartingPoint = startingPoint;
            return this;
        }

        @JsonProperty("safetyGuidelines")
        public Builder safetyGuidelines(final String safetyGuidelines) {
            mSafetyGuidelines = safetyGuidelines;
            return this;
        }

        @JsonProperty("equipment")
        public Builder equipment(final String equipment) {
            mEquipment = equipment;
            return this;
        }

        @JsonProperty("tip")
        public Builder tip(final String tip) {
            mTip = tip;
            return this;
        }

        /**
         * Passing null clears a value that the copy constructor carried over, which is how a text
         * is removed from a modified copy.
         */
        @JsonProperty("additionalInformation")
        public Builder additionalInformation(final String additionalInformation) {
            mAdditionalInformation = additionalInformation;
            return this;
        }

        @JsonProperty("destination")
        public Builder destination(final String destination) {
            mDestination = destination;
            return this;
        }

        @JsonProperty("groundDescription")
        public Builder groundDescription(final String groundDescription) {
            mGroundDescription = groundDescription;
            return this;
        }

        @JsonProperty("crestDescription")
        public Builder crestDescription(final String crestDescription) {
            mCrestDescription = crestDescription;
            return this;
        }

        @JsonProperty("businessHours")
        public Builder businessHours(final String businessHours) {
            mBusinessHours = businessHours;
            return this;
        }

        @JsonProperty("nordicText")
        public Builder nordicText(final String nordicText) {
            mNordicText = nordicText;
            return this;
        }

        @JsonProperty("skiText")
        public Builder skiText(final String skiText) {
            mSkiText = skiText;
            return this;
        }

        @JsonProperty("recommendedMaps")
        public Builder recommendedMaps(final String recommendedMaps) {
            mRecommendedMaps = recommendedMaps;
            return this;
        }

        @JsonProperty("recommendedLiterature")
        public Builder recommendedLiterature(final String recommendedLiterature) {
            mRecommendedLiterature = recommendedLiterature;
            return this;
        }

        @JsonProperty("aboutMe")
        public Builder aboutMe(final String aboutMe) {
            mAboutMe = aboutMe;
            return this;
        }

        @JsonProperty("keyDesc")
        public Builder keyDesc(final String keyDesc) {
            mKeyDesc = keyDesc;
            return this;
        }

        @JsonProperty("seminarDesc")
        public Builder seminarDesc(final String seminarDesc) {
            mSeminarDesc = seminarDesc;
            return this;
        }

        @JsonProperty("winterRoomDesc")
        public Builder winterRoomDesc(final String winterRoomDesc) {
            mWinterRoomDesc = winterRoomDesc;
            return this;
        }

        @JsonProperty("fee")
        public Builder fee(final String fee) {
            mFee = fee;
            return this;
        }

        @JsonProperty("welcomeText")
        public Builder welcomeText(final String welcomeText) {
            mWelcomeText = welcomeText;
            return this;
        }

        @JsonProperty("locationDescription")
        public Builder locationDescription(final String locationDescription) {
            mLocationDescription = locationDescription;
            return this;
        }

        @JsonProperty("pricing")
        public Builder pricing(final String pricing) {
            mPricing = pricing;
            return this;
        }

        @JsonProperty("terms")
        public Builder terms(final String terms) {
            mTerms = terms;
            return this;
        }

        @JsonProperty("services")
        public Builder services(final String services) {
            mServices = services;
            return this;
        }

        @JsonProperty("menuTitle")
        public Builder menuTitle(final String menuTitle) {
            mMenuTitle = menuTitle;
            return this;
        }

        @JsonProperty("weatherDescription")
        public Builder weatherDescription(final String weatherDescription) {
            mWeatherDescription = weatherDescription;
            return this;
        }

        @JsonProperty("riskDescription")
        public Builder riskDescription(final String riskDescription) {
            mRiskDescription = riskDescription;
            return this;
        }

        @JsonProperty("headline")
        public Builder headline(final String headline) {
            mHeadline = headline;
            return this;
        }

        @JsonProperty("avalancheDanger")
        public Builder avalancheDanger(final String avalancheDanger) {
            mAvalancheDanger = avalancheDanger;
            return this;
        }

        @JsonProperty("highlights")
        public Builder highlights(final String highlights) {
            mHighlights = highlights;
            return this;
        }

        @JsonProperty("snowpackStructure")
        public Builder snowpackStructure(final String snowpackStructure) {
            mSnowpackStructure = snowpackStructure;
            return this;
        }

        @JsonProperty("trend")
        public Builder trend(final String trend) {
            mTrend = trend;
            return this;
        }

        @JsonProperty("rules")
        public Builder rules(final String rules) {
            mRules = rules;
            return this;
        }

        @JsonProperty("prizes")
        public Builder prizes(final String prizes) {
            mPrizes = prizes;
            return this;
        }

        /**
         * The last four setters are declared in a different order from the fields; each writes
         * only its own field, so the order has no effect on the result.
         */
        @JsonProperty("kitchenDescription")
        public Builder kitchenDescription(final String kitchenDescription) {
            mKitchenDescription = kitchenDescription;
            return this;
        }

        @JsonProperty("roomsDescription")
        public Builder roomsDescription(final String roomsDescription) {
            mRoomsDescription = roomsDescription;
            return this;
        }

        @JsonProperty("wellnessDescription")
        public Builder wellnessDescription(final String wellnessDescription) {
            mWellnessDescription = wellnessDescription;
            return this;
        }

        @JsonProperty("surroundingsDescription")
        public Builder surroundingsDescription(final String surroundingsDescription) {
            mSurroundingsDescription = surroundingsDescription;
            return this;
        }

        /**
         * May be called more than once, and each call yields a separate Texts holding the
         * builder's current values. No field is required, so an empty builder still builds an
         * instance. For example, builder().headline("A").build() gives an object whose
         * getHeadline() returns "A" and whose getShort() returns null.
         */
        public Texts build() {
            return new Texts(this);
        }
    }
}
