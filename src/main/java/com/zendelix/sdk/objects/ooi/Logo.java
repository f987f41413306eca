/*
 * Represents a logo as an IdObject plus a title, built only through Builder, which extends
 * BaseBuilder so the base class's fields are carried by super(builder) and by the copy
 * constructor. Jackson reads the JSON key title into the builder, and self() returns this so
 * title() hands back the concrete Builder type for chaining.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * A logo object.
 */
@JsonDeserialize(builder = Logo.Builder.class)
public class Logo extends IdObject {

  private final String mTitle;

  /**
   * Title of the logo.
   */
  public String getTitle() {
    return mTitle;
  }

  private Logo(Builder builder) {
    super(builder);

    mTitle = builder.mTitle;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public Builder newBuilder() {
    return new Builder(this);
  }

  public static final class Builder extends BaseBuilder<Builder, Logo> {

    private String mTitle;

    public Builder() {
      // Default constructor
    }

    public Builder(final Logo logo) {
      super(logo);

      mTitle = logo.mTitle;
    }

    /**
     * Sets a new title of the logo.
     */
    @JsonProperty("title")
    public Builder title(String title) {
      mTitle = title;
      return self();
    }

    @Override
    public Logo build() {
      return new Logo(this);
    }

    @Override
    protected Builder self() {
      return this;
    }

  }

}
