/*
 * Describes one search request as a search type plus a list of filter settings. Jackson builds it
 * through Builder, feeding the "type" and "filterSettings" JSON fields to the matching setters
 * before build() hands the builder to the private constructor. newBuilder() seeds a Builder from
 * an existing setting, so a changed copy can be derived without touching the original.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.filter.FilterSetting;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Setting to perform a search request.
 */
@JsonDeserialize(builder = SearchSetting.Builder.class)
public class SearchSetting implements Validatable {

  /**
   * The type of search.
   */
  public enum Type {
    @JsonProperty("all")
    ALL("all"),
    @JsonProperty("tour")
    TOUR("tour"),
    @JsonProperty("condition")
    CONDITION("condition"),
    @JsonProperty("hut")
    HUT("hut"),
    @JsonProperty("lodging")
    LODGING("lodging"),
    @JsonProperty("literature")
    LITERATURE("literature"),
    @JsonProperty("event")
    EVENT("event"),
    @JsonProperty("offer")
    OFFER("offer"),
    @JsonProperty("poi")
    POI("poi"),
    @JsonProperty("skiresort")
    SKIRESORT("skiresort"),
    @JsonProperty("story")
    STORY("story");

    /**
     * Holds the same string as the constant's JSON name, e.g. HUT carries "hut".
     */
    public final String mRawValue;

    private Type(String rawValue) {
      mRawValue = rawValue;
    }
  }

  private final Type mType;
  private final List<FilterSetting> mFilterSettings;

  public Type getType() {
    return mType;
  }

  public List<FilterSetting> getFilterSettings() {
    return mFilterSettings;
  }

  @Override
  public boolean isValid() {
    // Only the type is checked, so a setting with no filter settings still counts as valid.
    return mType != null;
  }

  private SearchSetting(Builder builder) {
    // Fields are read once here, so later setter calls on the same builder reassign only the
    // builder's fields and do not change an instance built earlier.
    mType = builder.mType;
    mFilterSettings = CollectionUtils.safeCopy(builder.mFilterSettings);
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {

    private Type mType;
    private List<FilterSetting> mFilterSettings;

    public Builder() {
      // Empty.
    }

    /**
     * Being nested, the builder reads the setting's private fields directly instead of going
     * through the getters.
     */
    public Builder(SearchSetting setting) {
      mType = setting.mType;
      mFilterSettings = CollectionUtils.safeCopy(setting.mFilterSettings);
    }

    @JsonProperty("type")
    public Builder type(Type type) {
      mType = type;
      return this;
    }

    @JsonProperty("filterSettings")
    public Builder filterSettings(List<FilterSetting> filterSettings) {
      mFilterSettings = filterSettings;
      return this;
    }

    public SearchSetting build() {
      return new SearchSetting(this);
    }
  }
}
