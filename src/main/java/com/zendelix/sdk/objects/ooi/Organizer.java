/*
 * Names an organizer as an immutable value built by Jackson through the Builder; the identifier
 * may be missing.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

@JsonDeserialize(builder = Organizer.Builder.class)
public class Organizer implements Validatable {

  private final String mId;
  private final String mName;

  /**
   * Returns null when no id was set, which isValid() allows.
   */
  public String getOptionalId() {
    return mId;
  }

  public String getName() {
    return mName;
  }

  @Override
  public boolean isValid() {
    // Only the name is required: an organizer with a name alone is valid, while one with an id but
    // no name is invalid.
    return (mName != null);
  }

  private Organizer(Builder builder) {
    mId = builder.mId;
    mName = builder.mName;
  }

  public static Builder builder() {
    return new Builder();
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  public static final class Builder {
    private String mId;
    private String mName;

    public Builder() {
    }

    public Builder(Organizer organizer) {
      mId = organizer.mId;
      mName = organizer.mName;
    }

    @JsonProperty("id")
    public Builder id(String val) {
      this.mId = val;
      return this;
    }

    @JsonProperty("name")
    public Builder name(String val) {
      this.mName = val;
      return this;
    }

    public Organizer build() {
      return new Organizer(this);
    }
  }
}
