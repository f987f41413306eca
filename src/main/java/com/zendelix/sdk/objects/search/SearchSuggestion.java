/*
 * Suggestion whose value is meant as a search query, chosen by Jackson when the "type" field is
 * "search". apply() passes this object to the action's handle method, so overload resolution picks
 * the handler for SearchSuggestion.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Suggestion type with value as search query.
 */
@JsonDeserialize(builder = SearchSuggestion.Builder.class)
public class SearchSuggestion extends Suggestion {

  @Override
  public void apply(ISuggestionAction action) {
    action.handle(this);
  }

  private SearchSuggestion(Builder builder) {
    super(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public Builder newBuilder() {
    return new Builder(this);
  }

  static public class Builder extends SuggestionBaseBuilder<Builder, SearchSuggestion> {

    /**
     * A builder started from scratch is preset to SEARCH; during deserialization Jackson calls
     * type() afterwards with the JSON value.
     */
    public Builder() {
      type(Type.SEARCH);
    }

    /**
     * Keeps the source's type as is instead of resetting it to SEARCH.
     */
    public Builder(SearchSuggestion toCopy) {
      super(toCopy);
    }

    @Override
    public SearchSuggestion build() {
      return new SearchSuggestion(this);
    }

    @Override
    protected Builder self() {
      return this;
    }
  }
}
