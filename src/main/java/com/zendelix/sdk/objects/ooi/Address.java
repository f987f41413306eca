/*
 * Holds a postal address with five named string fields plus a map of any other JSON keys. Jackson
 * routes unknown keys into the builder's set(), and on output @JsonAnyGetter writes those extra
 * entries as top-level keys beside the named ones. An empty extra map is stored as null, and
 * getAdditionalFields() turns null back into an empty map so lookups never hit null.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.HashMap;
import java.util.Map;

/**
 * An address information object.
 */
@JsonDeserialize(builder = Address.Builder.class)
public class Address {

  private final String mStreet;
  private final String mHousenumber;
  private final String mZipcode;
  private final String mTown;
  private final String mCountry;
  private final Map<String, Object> mAdditionalFields;

  public String getStreet() {
    return mStreet;
  }

  public String getHousenumber() {
    return mHousenumber;
  }

  public String getZipcode() {
    return mZipcode;
  }

  public String getTown() {
    return mTown;
  }

  public String getCountry() {
    return mCountry;
  }

  /**
   * Returns null for keys that were never set, and also when no extra fields exist, because the
   * getter then hands back an empty map.
   */
  public Object get(String key) {
    return getAdditionalFields().get(key);
  }

  @SuppressWarnings("unused")
  @JsonAnyGetter
  protected Map<String, Object> getAdditionalFields() {
    // When the field is null a fresh map is returned on each call, so entries put into it are not
    // kept by this address.
    return mAdditionalFields == null ? new HashMap<String, Object>() : mAdditionalFields;
  }

  private Address(Builder builder) {
    mStreet = builder.mStreet;
    mHousenumber = builder.mHousenumber;
    mZipcode = builder.mZipcode;
    mTown = builder.mTown;
    mCountry = builder.mCountry;
    // Takes its own HashMap copy, so later set() calls on the builder don't reach this address. A
    // map emptied by removals is stored as null, e.g. set("floor", 3) then set("floor", null).
    mAdditionalFields =
        builder.mAdditionalFields != null && !builder.mAdditionalFields.isEmpty() ? new HashMap<String, Object>(builder.mAdditionalFields) : null;
  }

  public static Builder builder() {
    return new Builder();
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  /**
   * A builder for {@link Address}
   */
  public static final class Builder {

    private String mStreet;
    private String mHousenumber;
    private String mZipcode;
    private String mTown;
    private String mCountry;
    private Map<String, Object> mAdditionalFields;

    public Builder() {}

    public Builder(Address address) {
      mStreet = address.mStreet;
      mHousenumber = address.mHousenumber;
      mZipcode = address.mZipcode;
      mTown = address.mTown;
      mCountry = address.mCountry;
      mAdditionalFields =
          address.mAdditionalFields != null && !address.mAdditionalFields.isEmpty() ? new HashMap<String, Object>(address.mAdditionalFields) : null;
    }

    @JsonProperty("street")
    public Builder street(String street) {
      mStreet = street;
      return this;
    }

    @JsonProperty("housenumber")
    public Builder housenumber(String housenumber) {
      mHousenumber = housenumber;
      return this;
    }

    @JsonProperty("zipcode")
    public Builder zipcode(String zipcode) {
      mZipcode = zipcode;
      return this;
    }

    @JsonProperty("town")
    public Builder town(String town) {
      mTown = town;
      return this;
    }

    @JsonProperty("country")
    public Builder country(String country) {
      mCountry = country;
      return this;
    }

    /**
     * Creates the map lazily. A null value deletes the key instead of storing null, so JSON such
     * as "floor": null leaves no entry behind.
     */
    @JsonAnySetter
    public Builder set(String key, Object value) {
      if (mAdditionalFields == null) {
        mAdditionalFields = new HashMap<String, Object>();
      }
      if (value == null) {
        mAdditionalFields.remove(key);
      } else {
        mAdditionalFields.put(key, value);
      }
      return this;
    }

    public Address build() {
      return new Address(this);
    }
  }
}
