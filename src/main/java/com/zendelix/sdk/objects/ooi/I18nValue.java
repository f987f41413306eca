package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Simple mapping between a language code and a value.
 *
 * @see I18n
 */
@JsonDeserialize(builder = I18nValue.Builder.class)
@SuppressWarnings({"unused"})
public class I18nValue implements Validatable {

  // Either field may be null after deserialization. isValid() reports that case.
  private final String mValue;

  private final String mLang;

  /**
   * The 'lang' value.
   *
   * @return The 'lang' value.
   */
  public String getLang() {
    return mLang;
  }

  /**
   * The 'value' value.
   *
   * @return The 'value' value.
   */
  public String getValue() {
    return mValue;
  }

  @Override
  public boolean isValid() {
    // Valid only when both language and value are present. An empty string still counts as
    // present.
    return this.mLang != null && this.mValue != null;
  }

  // Only the builder creates instances, and values are taken without checks.
  private I18nValue(Builder builder) {
    mValue = builder.mValue;
    mLang = builder.mLang;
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
   * A builder to create new {@link I18nValue} objects.
   */
  @SuppressWarnings({"WeakerAccess", "unused"})
  public static final class Builder {

    private String mValue;

    private String mLang;

    public Builder() {}

    // Copies both strings, so an unchanged builder rebuilds an equal value.
    public Builder(I18nValue i18n) {
      mValue = i18n.mValue;
      mLang = i18n.mLang;
    }

    @JsonProperty("value")
    public Builder value(String value) {
      mValue = value;
      return this;
    }

    @JsonProperty("lang")
    public Builder lang(String lang) {
      mLang = lang;
      return this;
    }

    // Builds even when lang or value is missing. Callers check isValid() instead.
    public I18nValue build() {
      return new I18nValue(this);
    }
  }
}
