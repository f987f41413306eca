/*
 * Base for all suggestions, holding a type and a title. Jackson reads the existing "type" property
 * to pick the concrete class from the subtype list and, because the property is visible, also
 * passes it to the builder's type() setter. Each subclass supplies apply() for visitor-style
 * dispatch and newBuilder() for copies, while SuggestionBaseBuilder keeps the shared fields and
 * returns the concrete builder from every setter.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.NoClass;
import com.zendelix.sdk.objects.Validatable;

/**
 * The base class to represent any kind of suggestion. Implemented by {@link OoiSuggestion}, {@link LocationSuggestion},
 * {@link CoordinateSuggestion}, {@link SearchSuggestion} or {@link EnterCoordinatesSuggestion}.
 */
@JsonTypeInfo(
    defaultImpl = NoClass.class,
    include = JsonTypeInfo.As.EXISTING_PROPERTY,
    property = "type",
    use = JsonTypeInfo.Id.NAME,
    visible = true)
@JsonSubTypes({
  // The seven names tour through hut all share OoiSuggestion; the other four each map to their own
  // class. Every name here equals one Type raw value, so a new Type constant that must deserialize
  // needs a matching entry.
  @JsonSubTypes.Type(name = "tour", value = OoiSuggestion.class),
  @JsonSubTypes.Type(name = "poi", value = OoiSuggestion.class),
  @JsonSubTypes.Type(name = "gastro", value = OoiSuggestion.class),
  @JsonSubTypes.Type(name = "region", value = OoiSuggestion.class),
  @JsonSubTypes.Type(name = "lodging", value = OoiSuggestion.class),
  @JsonSubTypes.Type(name = "skiresort", value = OoiSuggestion.class),
  @JsonSubTypes.Type(name = "hut", value = OoiSuggestion.class),
  @JsonSubTypes.Type(name = "coordinate", value = CoordinateSuggestion.class),
  @JsonSubTypes.Type(name = "location", value = LocationSuggestion.class),
  @JsonSubTypes.Type(name = "search", value = SearchSuggestion.class),
  @JsonSubTypes.Type(name = "entercoordinates", value = EnterCoordinatesSuggestion.class)
})
public abstract class Suggestion implements Validatable {

  /**
   * Type of a suggestion.
   */
  public enum Type {
    @JsonProperty("tour")
    TOUR("tour"),
    @JsonProperty("poi")
    POI("poi"),
    @JsonProperty("gastro")
    GASTRONOMY("gastro"),

    @JsonProperty("region")
    REGION("region"),

    @JsonProperty("lodging")
    LODGING("lodging"),
    @JsonProperty("skiresort")
    SKIRESORT("skiresort"),
    @JsonProperty("hut")
    HUT("hut"),

    @JsonProperty("coordinate")
    COORDINATE("coordinate"),
    @JsonProperty("location")
    LOCATION("location"),

    @JsonProperty("search")
    SEARCH("search"),

    @JsonProperty("entercoordinates")
    ENTER_COORDINATES("entercoordinates");

    public final String mRawValue;

    Type(String rawValue) {
      mRawValue = rawValue;
    }

    /**
     * Returns the equivalent instance to a raw value or {@code null}.
     */
    public static Type from(String type) {
      // Linear scan; from("gastro") returns GASTRONOMY, while an unknown or null string returns
      // null.
      for (Type t : Type.values()) {
        if (t.mRawValue.equals(type)) {
          return t;
        }
      }

      return null;
    }
  }

  private final Type mType;
  private final String mTitle;

  public String getTitle() {
    return mTitle;
  }

  public Type getType() {
    return mType;
  }

  @Override
  public boolean isValid() {
    // A suggestion needs both a title and a type to count as valid.
    return mTitle != null && mType != null;
  }

  /**
   * Applies a visitor pattern.
   *
   * @param action the action to perform on this suggestion type.
   */
  public abstract void apply(final ISuggestionAction action);

  // Package-private, so only classes in this package can extend Suggestion.
  Suggestion(final SuggestionBaseBuilder<?, ? extends Suggestion> builder) {
    mType = builder.mType;
    mTitle = builder.mTitle;
  }

  /**
   * @return a new builder instance to apply modifications.
   */
  public abstract SuggestionBaseBuilder<?, ? extends Suggestion> newBuilder();

  // T is the concrete builder type and self() returns it, so a chain such as type(...).title(...)
  // keeps the subclass builder and its build(); V is the suggestion type that build() produces.
  public abstract static class SuggestionBaseBuilder<T extends SuggestionBaseBuilder<T, V>, V> {

    private Type mType;
    private String mTitle;

    SuggestionBaseBuilder() {
      // Empty.
    }

    /**
     * Copies the type along with the title, so a rebuilt suggestion keeps the source's type.
     */
    SuggestionBaseBuilder(Suggestion suggestion) {
      mType = suggestion.mType;
      mTitle = suggestion.mTitle;
    }

    public abstract V build();

    protected abstract T self();

    /**
     * Receives the "type" JSON value even though it also drives subclass selection, because the
     * type info is marked visible.
     */
    @JsonProperty("type")
    public T type(Type type) {
      mType = type;
      return self();
    }

    @JsonProperty("title")
    public T title(String title) {
      mTitle = title;
      return self();
    }
  }
}
