/*
 * Holds an obstacle or accessibility limitation: a text, a report URL, a classification tag and a
 * list of property tags. Jackson creates instances through the nested Builder. It calls the
 * @JsonProperty setter for each matching JSON key, then build(), which hands the builder to the
 * private constructor. newBuilder starts a Builder prefilled from an existing instance, so a
 * changed instance can be built while the original stays as it is. isValid accepts any instance
 * whose text is set.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * An obstacle or accessibility limitation.
 */
@JsonDeserialize(builder = Impairment.Builder.class)
@SuppressWarnings({"unused"})
public class Impairment implements Validatable {

  private final String mReportUrl;

  private final String mText;

  private final Tag mClassification;

  private final List<Tag> mProperties;

  /**
   * The report url.
   *
   * @return The report url.
   */
  public String getReportUrl() {
    return mReportUrl;
  }

  /**
   * The text.
   *
   * @return The text.
   */
  public String getText() {
    return mText;
  }

  /**
   * The classification.
   *
   * @return The classification.
   */
  public Tag getClassification() {
    return mClassification;
  }

  /**
   * The properties.
   *
   * @return The properties.
   */
  public List<Tag> getProperties() {
    return mProperties;
  }

  // Only the text is checked; a null report URL, classification or properties list still passes.
  @Override
  public boolean isValid() {
    return mText != null;
  }

  private Impairment(Builder builder) {
    mReportUrl = builder.mReportUrl;
    mText = builder.mText;
    mClassification = builder.mClassification;
    // The properties list goes through CollectionUtils.safeCopy here, in the setter and in the
    // copy constructor, while the other fields are assigned as given.
    mProperties = CollectionUtils.safeCopy(builder.mProperties);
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
  public Builder newBuilder() {
    return new Builder(this);
  }

  /**
   * A builder to create new {@link Impairment} objects.
   */
  @SuppressWarnings({"WeakerAccess", "unused"})
  public static final class Builder {

    private String mReportUrl;

    private String mText;

    private Tag mClassification;

    private List<Tag> mProperties;

    public Builder() {}

    public Builder(Impairment impairment) {
      mReportUrl = impairment.mReportUrl;
      mText = impairment.mText;
      mClassification = impairment.mClassification;
      mProperties = CollectionUtils.safeCopy(impairment.mProperties);
    }

    @JsonProperty("reportUrl")
    public Builder reportUrl(String reportUrl) {
      mReportUrl = reportUrl;
      return this;
    }

    @JsonProperty("text")
    public Builder text(String text) {
      mText = text;
      return this;
    }

    @JsonProperty("classification")
    public Builder classification(Tag classification) {
      mClassification = classification;
      return this;
    }

    @JsonProperty("properties")
    public Builder properties(List<Tag> properties) {
      mProperties = CollectionUtils.safeCopy(properties);
      return this;
    }

    // Each call yields a new Impairment from the builder's current values, so one builder can
    // produce several instances.
    public Impairment build() {
      return new Impairment(this);
    }
  }
}
