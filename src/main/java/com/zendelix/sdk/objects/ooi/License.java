package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * The description of a license.
 */
@JsonDeserialize(builder = License.Builder.class)
@SuppressWarnings({"unused"})
public class License extends IdObject {

  // Named mShort because short is a Java keyword. The setter is shortTitle() for the same reason.
  private final String mShort;

  private final String mUrl;

  /**
   * The short description.
   *
   * @return The short description.
   */
  public String getShort() {
    return mShort;
  }

  /**
   * The URL.
   *
   * @return The URL.
   */
  public String getUrl() {
    return mUrl;
  }

  // super(builder) fills the fields inherited from IdObject before the two fields of this class
  // are set.
  private License(Builder builder) {
    super(builder);
    mShort = builder.mShort;
    mUrl = builder.mUrl;
  }

  /**
   * @return A new {@link Builder}.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * @return A new {@link Builder} based on the current object's data.
   */
  @Override
  public Builder newBuilder() {
    // Overrides the base method so the result is typed as License.Builder.
    return new Builder(this);
  }

  /**
   * A builder to create new {@link License} objects.
   */
  @SuppressWarnings({"unused"})
  public static final class Builder extends BaseBuilder<Builder, License> {

    private String mShort;

    private String mUrl;

    public Builder() {}

    // super(license) copies the inherited IdObject fields, and this constructor adds short and
    // url.
    public Builder(License license) {
      super(license);
      mShort = license.mShort;
      mUrl = license.mUrl;
    }

    // Reads the JSON key "short" into shortTitle(), since short cannot be a method name.
    @JsonProperty("short")
    public Builder shortTitle(String shortTitle) {
      mShort = shortTitle;
      return this;
    }

    @JsonProperty("url")
    public Builder url(String url) {
      mUrl = url;
      return this;
    }

    @Override
    public License build() {
      return new License(this);
    }

    // Gives BaseBuilder's inherited setters the concrete Builder type, so chained calls keep
    // access to shortTitle() and url().
    @Override
    protected Builder self() {
      return this;
    }
  }
}
