/*
 * Adds a title to the identifier data of IdObject. The Builder extends IdObject.BaseBuilder, and
 * its self() keeps chained setters typed as this Builder.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

@JsonDeserialize(builder = OutdoorQualification.Builder.class)
public class OutdoorQualification extends IdObject {

  private final String mTitle;

  public String getTitle() {
    return mTitle;
  }

  /**
   * isValid() is not overridden, so the title plays no part in validation and only IdObject's
   * check applies.
   */
  private OutdoorQualification(Builder builder) {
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

  public final static class Builder extends IdObject.BaseBuilder<Builder, OutdoorQualification> {
    private String mTitle;

    public Builder() {
    }

    public Builder(OutdoorQualification outdoorQualification) {
      super(outdoorQualification);
      mTitle = outdoorQualification.mTitle;
    }

    @JsonProperty("title")
    public Builder title(String val) {
      this.mTitle = val;
      return this;
    }

    @Override
    public OutdoorQualification build() {
      return new OutdoorQualification(this);
    }

    @Override
    protected Builder self() {
      return this;
    }
  }
}
