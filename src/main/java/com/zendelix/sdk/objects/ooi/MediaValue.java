/*
 * Holds one media entry as three strings, title, url and name, built by Jackson through Builder
 * from the matching JSON keys. A missing key leaves its field null, and the url is kept as plain
 * text with no parsing.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = MediaValue.Builder.class)
public class MediaValue {

  private final String mTitle;

  private final String mUrl;

  private final String mName;

  public String getTitle() {
    return mTitle;
  }

  public String getUrl() {
    return mUrl;
  }

  public String getName() {
    return mName;
  }

  private MediaValue(Builder builder) {
    mTitle = builder.mTitle;
    mUrl = builder.mUrl;
    mName = builder.mName;
  }

  public static Builder builder() {
    return new Builder();
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  public final static class Builder {

    private String mTitle;

    private String mUrl;

    private String mName;

    public Builder() {
      // Default constructor
    }

    /**
     * Copies the three strings from an existing value; value must not be null, since reading
     * value.mTitle would throw a NullPointerException.
     */
    public Builder(final MediaValue value) {
      mTitle = value.mTitle;
      mUrl = value.mUrl;
      mName = value.mName;
    }

    @JsonProperty("title")
    public Builder title(String title) {
      mTitle = title;
      return this;
    }

    @JsonProperty("url")
    public Builder url(String url) {
      mUrl = url;
      return this;
    }

    @JsonProperty("name")
    public Builder name(String name) {
      mName = name;
      return this;
    }

    public MediaValue build() {
      return new MediaValue(this);
    }

  }

}
