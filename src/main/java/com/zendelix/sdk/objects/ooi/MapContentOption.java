/*
 * Holds one option for map content: a name, a string value and a Category, each a reference that
 * stays null when its key is absent. Jackson builds it through Builder from the keys name, value
 * and category, parsing category as a Category object.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.category.Category;

@JsonDeserialize(builder = MapContentOption.Builder.class)
public class MapContentOption {

  private final String mName;

  private final String mValue;

  private final Category mCategory;

  private MapContentOption(Builder builder) {
    mName = builder.mName;
    mValue = builder.mValue;
    mCategory = builder.mCategory;
  }

  public Category getCategory() {
    return mCategory;
  }

  public String getName() {
    return mName;
  }

  public String getValue() {
    return mValue;
  }

  public static Builder builder() {
    return new Builder();
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  public final static class Builder {

    private String mName;

    private String mValue;

    private Category mCategory;

    public Builder() {
      // Default constructor
    }

    /**
     * Copies the three references, so the source and any copy built from this builder share the
     * same Category object rather than a duplicate.
     */
    public Builder(final MapContentOption option) {
      mName = option.mName;
      mValue = option.mValue;
      mCategory = option.mCategory;
    }

    @JsonProperty("name")
    public Builder name(String name) {
      mName = name;
      return this;
    }

    @JsonProperty("value")
    public Builder value(String value) {
      mValue = value;
      return this;
    }

    @JsonProperty("category")
    public Builder category(Category category) {
      mCategory = category;
      return this;
    }

    /**
     * Each call makes a new instance from the builder's current references.
     */
    public MapContentOption build() {
      return new MapContentOption(this);
    }

  }

}
