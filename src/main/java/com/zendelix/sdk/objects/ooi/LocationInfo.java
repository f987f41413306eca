/*
 * Pairs an Address with a name string in an immutable value that Jackson builds through the nested
 * Builder from the JSON keys address and name. Either field stays null when its key is missing or
 * its setter is never called, and newBuilder() copies both references so one can be replaced
 * without touching the original.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = LocationInfo.Builder.class)
public class LocationInfo {

  private final Address mAddress;

  private final String mName;

  public Address getAddress() {
    return mAddress;
  }

  public String getName() {
    return mName;
  }

  private LocationInfo(Builder builder) {
    mAddress = builder.mAddress;
    mName = builder.mName;
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {

    private Address mAddress;

    private String mName;

    public Builder() {
      // Default constructor
    }

    public Builder(final LocationInfo src) {
      mAddress = src.mAddress;
      mName = src.mName;
    }

    @JsonProperty("address")
    public Builder address(Address address) {
      mAddress = address;
      return this;
    }

    @JsonProperty("name")
    public Builder name(String name) {
      mName = name;
      return this;
    }

    public LocationInfo build() {
      return new LocationInfo(this);
    }

  }

}
