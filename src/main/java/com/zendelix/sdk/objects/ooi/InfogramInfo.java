package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * An object that contains specific infogram data.
 */
@JsonDeserialize(builder = InfogramInfo.Builder.class)
@SuppressWarnings({"unused"})
public class InfogramInfo {

  // Ratings are primitive ints, so a rating absent from the JSON reads as 0. No range is enforced.
  private final int mApresSki;

  private final int mFamily;

  private final int mHiking;

  private final int mNordic;

  private final int mSki;

  private final int mSnowPark;

  /**
   * The infogram rating for apres-ski.
   *
   * @return The infogram rating for apres-ski.
   */
  public int getApresSki() {
    return mApresSki;
  }

  /**
   * The infogram rating for family.
   *
   * @return The infogram rating for family.
   */
  public int getFamily() {
    return mFamily;
  }

  /**
   * The infogram rating for hiking.
   *
   * @return The infogram rating for hiking.
   */
  public int getHiking() {
    return mHiking;
  }

  /**
   * The infogram rating for nordic.
   *
   * @return The infogram rating for nordic.
   */
  public int getNordic() {
    return mNordic;
  }

  /**
   * The infogram rating for ski.
   *
   * @return The infogram rating for ski.
   */
  public int getSki() {
    return mSki;
  }

  /**
   * The infogram rating for snowpark.
   *
   * @return The infogram rating for snowpark.
   */
  public int getSnowPark() {
    return mSnowPark;
  }

  // Only the builder creates instances, and all six ratings are copied as given.
  private InfogramInfo(Builder builder) {
    mApresSki = builder.mApresSki;
    mFamily = builder.mFamily;
    mHiking = builder.mHiking;
    mNordic = builder.mNordic;
    mSki = builder.mSki;
    mSnowPark = builder.mSnowPark;
  }

  /**
   * @return A new {@link Builder} based on the current object's data.
   */
  public Builder newBuilder() {
    return new Builder(this);
  }

  /**
   * @return A new {@link Builder}.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * A builder to create new {@link InfogramInfo} objects.
   */
  @SuppressWarnings({"WeakerAccess", "unused"})
  public static final class Builder {

    private int mApresSki;

    private int mFamily;

    private int mHiking;

    private int mNordic;

    private int mSki;

    private int mSnowPark;

    public Builder() {}

    // Copies all ratings, so an unchanged builder rebuilds an equal object.
    public Builder(InfogramInfo infogramInfo) {
      mApresSki = infogramInfo.mApresSki;
      mFamily = infogramInfo.mFamily;
      mHiking = infogramInfo.mHiking;
      mNordic = infogramInfo.mNordic;
      mSki = infogramInfo.mSki;
      mSnowPark = infogramInfo.mSnowPark;
    }

    // The JSON key is "apresSki". Each setter's annotation must match the server key exactly.
    @JsonProperty("apresSki")
    public Builder apresSki(final int apresSki) {
      mApresSki = apresSki;
      return this;
    }

    @JsonProperty("family")
    public Builder family(final int family) {
      mFamily = family;
      return this;
    }

    @JsonProperty("hiking")
    public Builder hiking(final int hiking) {
      mHiking = hiking;
      return this;
    }

    @JsonProperty("nordic")
    public Builder nordic(final int nordic) {
      mNordic = nordic;
      return this;
    }

    @JsonProperty("ski")
    public Builder ski(final int ski) {
      mSki = ski;
      return this;
    }

    // The key is "snowPark" in camel case, not "snowpark".
    @JsonProperty("snowPark")
    public Builder snowPark(final int snowPark) {
      mSnowPark = snowPark;
      return this;
    }

    public InfogramInfo build() {
      return new InfogramInfo(this);
    }
  }
}
