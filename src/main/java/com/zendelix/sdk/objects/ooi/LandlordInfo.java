package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A landlord with name and address.
 */
@JsonDeserialize(builder = LandlordInfo.Builder.class)
@SuppressWarnings({"unused"})
public class LandlordInfo {

  // Both fields may be null when absent from the JSON. There is no validation here.
  private final String mName;

  private final Address mAddress;

  /**
   * The name of the landlord.
   *
   * @return The name of the landlord.
   */
  public String getName() {
    return mName;
  }

  /**
   * The address of the landlord.
   *
   * @return The address of the landlord.
   */
  public Address getAddress() {
    return mAddress;
  }

  // Only the builder creates instances. The Address reference is shared, not copied.
  private LandlordInfo(Builder builder) {
    mName = builder.mName;
    mAddress = builder.mAddress;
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
   * A builder to create new {@link LandlordInfo} objects.
   */
  @SuppressWarnings({"WeakerAccess", "unused"})
  public static final class Builder {

    private String mName;

    private Address mAddress;

    public Builder() {}

    // Takes the same Address reference as the source object.
    public Builder(LandlordInfo landlordInfo) {
      mName = landlordInfo.mName;
      mAddress = landlordInfo.mAddress;
    }

    @JsonProperty("name")
    public Builder name(String name) {
      mName = name;
      return this;
    }

    @JsonProperty("address")
    public Builder address(Address address) {
      mAddress = address;
      return this;
    }

    // Each call returns a new LandlordInfo from the builder's current values.
    public LandlordInfo build() {
      return new LandlordInfo(this);
    }
  }
}
