/*
 * Adds a name to the identifier data inherited from IdObject. The Builder extends
 * IdObject.BaseBuilder, so the inherited setters and name() chain on the same concrete builder
 * type.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

@JsonDeserialize(builder = Offerer.Builder.class)
public class Offerer extends IdObject {

  private final String mName;

  public String getName() {
    return mName;
  }

  @Override
  public boolean isValid() {
    // Valid only when IdObject's own check passes and a name is set; an offerer without a name
    // fails even if its inherited data is complete.
    return (super.isValid() && mName != null);
  }

  private Offerer(Builder builder) {
    super(builder);
    mName = builder.mName;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public Builder newBuilder() {
    return new Builder(this);
  }

  public final static class Builder extends IdObject.BaseBuilder<Builder, Offerer> {
    private String mName;

    public Builder() {
    }

    public Builder(Offerer offerer) {
      super(offerer);
      mName = offerer.mName;
    }

    @JsonProperty("name")
    public Builder name(String val) {
      this.mName = val;
      return this;
    }

    @Override
    public Offerer build() {
      return new Offerer(this);
    }

    /**
     * Returning this as the concrete type lets BaseBuilder's setters return Offerer.Builder, so
     * name() can follow them in a chain.
     */
    @Override
    protected Builder self() {
      return this;
    }
  }
}
