/*
 * Describes an organization as an IdObject with a title and an optional logo id. Jackson builds it
 * through Builder from the keys title and logoId, with the base fields handled by BaseBuilder
 * through the super calls in both constructors.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

@JsonDeserialize(builder = LogonOrganization.Builder.class)
public class LogonOrganization extends IdObject {

  private final String mTitle;

  private final String mLogoId;

  public String getTitle() {
    return mTitle;
  }

  /**
   * The id of the organization's logo.
   */
  public String getLogoId() {
    return mLogoId;
  }

  /**
   * Requires a title on top of the base class checks; logoId is not checked, so an organization
   * without a logo can still be valid, while one with a null title never is.
   */
  @Override
  public boolean isValid() {
    return super.isValid() && mTitle != null;
  }

  private LogonOrganization(Builder builder) {
    super(builder);
    mTitle = builder.mTitle;
    mLogoId = builder.mLogoId;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public Builder newBuilder() {
    return new Builder(this);
  }

  public static class Builder extends BaseBuilder<Builder, LogonOrganization> {

    private String mTitle;

    private String mLogoId;

    public Builder() {
      // Default constructor
    }

    /**
     * Copies the base fields via super first, then the two local ones, so a builder made from an
     * instance rebuilds an equal object.
     */
    public Builder(final LogonOrganization logonOrganization) {
      super(logonOrganization);
      mTitle = logonOrganization.mTitle;
      mLogoId = logonOrganization.mLogoId;
    }

    @JsonProperty("title")
    public Builder title(String title) {
      mTitle = title;
      return self();
    }

    /**
     * Sets the id of the organization's logo.
     */
    @JsonProperty("logoId")
    public Builder logoId(String logoId) {
      mLogoId = logoId;
      return self();
    }

    @Override
    public LogonOrganization build() {
      return new LogonOrganization(this);
    }

    @Override
    protected Builder self() {
      return this;
    }

  }

}
