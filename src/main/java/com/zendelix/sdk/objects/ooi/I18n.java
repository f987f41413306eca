package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Language-specific title values.
 *
 * @see I18nValue
 */
@JsonDeserialize(builder = I18n.Builder.class)
@SuppressWarnings({"unused"})
public class I18n {

  // One entry per language, as listed in the JSON. Duplicate languages are kept as they come.
  private final List<I18nValue> mTitle;

  /**
   * The title.
   *
   * @return The title.
   */
  public List<I18nValue> getTitle() {
    return mTitle;
  }

  // The list goes through CollectionUtils.safeCopy here, because title() stores the caller's list
  // as given.
  private I18n(Builder builder) {
    this.mTitle = CollectionUtils.safeCopy(builder.mTitle);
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
   * A builder to create new {@link I18n} objects.
   */
  @SuppressWarnings({"WeakerAccess", "unused"})
  public static final class Builder {

    private List<I18nValue> mTitle;

    public Builder() {}

    public Builder(I18n i18n) {
      // Uses safeCopy so the new builder does not hold the list field of the source object.
      mTitle = CollectionUtils.safeCopy(i18n.mTitle);
    }

    @JsonProperty("title")
    public Builder title(List<I18nValue> title) {
      // Stores the reference as given. The copy happens only in build().
      mTitle = title;
      return this;
    }

    public I18n build() {
      return new I18n(this);
    }
  }
}
