package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.api.ApiResponse;
import com.zendelix.sdk.api.BaseAnswer;
import com.zendelix.sdk.api.BaseIdListAnswer;
import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.filter.FilterSuggestion;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Result for search requests.
 */
@JsonDeserialize(builder = SearchIdListAnswer.Builder.class)
public class SearchIdListAnswer extends BaseIdListAnswer implements ApiResponse<SearchIdListAnswer> {

  /**
   * Used as key in the context data with {@link #getContextData()} or {@link HashMap#get(Object)}
   * to get the filter suggestions as {@code FilterSuggestion[]}.
   */
  public static String CONTEXT_DATA_KEY_FILTER_SUGGESTIONS = "filterSuggestions";

  /**
   * Used as key in the context data with {@link #getContextData()} or {@link HashMap#get(Object)}
   * to get the query that was used to get this result as {@link GetQuery}.
   */
  public static String CONTEXT_DATA_KEY_USED_QUERY = "usedQuery";

  private final List<FilterSuggestion> mFilterSuggestions;
  private final GetQuery mUsedQuery;

  /**
   * @return the {@link FilterSuggestion}.
   */
  @JsonIgnore
  public List<FilterSuggestion> getFilterSuggestions() {
    return mFilterSuggestions;
  }

  /**
   * @return the {@link GetQuery} that has been used to get this result.
   */
  @JsonIgnore
  public GetQuery getUsedQuery() {
    return mUsedQuery;
  }

  /**
   * Serialized as top-level properties: the base context data plus filter suggestions (as an
   * array, only when non-empty) and the used query (only when set). Deserializing feeds them back
   * through Builder.set, so they round-trip under these keys.
   */
  @JsonAnyGetter
  @Override
  public Map<String, Object> getContextData() {
    // May return the base class's own map, in which case the puts below write into it and repeated
    // calls leave the entries there.
    Map<String, Object> data = super.getContextData();
    if (data == null) {
      data = new HashMap<>();
    }

    // Depends on safeCopy never yielding null, since this dereferences without a null check.
    if (!mFilterSuggestions.isEmpty()) {
      data.put(CONTEXT_DATA_KEY_FILTER_SUGGESTIONS, mFilterSuggestions.toArray(new FilterSuggestion[0]));
    }

    if (mUsedQuery != null) {
      data.put(CONTEXT_DATA_KEY_USED_QUERY, mUsedQuery);
    }

    return data;
  }

  @Override
  public List<SearchIdListAnswer> get() {
    return CollectionUtils.wrap(this);
  }

  private SearchIdListAnswer(Builder builder) {
    // The builder field mNumFound is what getTotalCount returns on the copy side, so "numFound" in
    // JSON becomes the total count.
    super(builder.mContents, builder.mErrors, builder.mNumFound, builder.mStartIndex);

    mFilterSuggestions = CollectionUtils.safeCopy(builder.mFilterSuggestions);
    mUsedQuery = builder.mUsedQuery;

    // Unknown JSON properties collected by the builder are replayed into the base context data
    // after construction.
    if (builder.mAdditionalFields != null) {
      for (Map.Entry<String, Object> entry : builder.mAdditionalFields.entrySet()) {
        set(entry.getKey(), entry.getValue());
      }
    }
  }

  public static Builder builder() {
    return new Builder();
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  public static final class Builder {

    private List<IdObject> mContents;
    private List<BaseAnswer.Error> mErrors;
    private Integer mNumFound;
    private Integer mStartIndex;
    private List<FilterSuggestion> mFilterSuggestions;
    private GetQuery mUsedQuery;

    protected Map<String, Object> mAdditionalFields;

    public Builder() {
      // Empty.
    }

    /**
     * Copies through getContextData, so the filter-suggestion and used-query keys also land in
     * mAdditionalFields. The used query itself is also copied into mUsedQuery, so a rebuilt answer
     * keeps it as a typed value.
     */
    public Builder(SearchIdListAnswer answer) {
      mContents = CollectionUtils.safeCopy(answer.getContents());
      mErrors = CollectionUtils.safeCopy(answer.getErrors());
      mNumFound = answer.getTotalCount();
      mStartIndex = answer.getStartIndex();
      mFilterSuggestions = CollectionUtils.safeCopy(answer.mFilterSuggestions);
      mUsedQuery = answer.mUsedQuery;

      Map<String, Object> contextData = answer.getContextData();
      mAdditionalFields = contextData != null && !contextData.isEmpty() ? new HashMap<>(contextData) : null;
    }

    @JsonProperty("contents")
    public Builder contents(List<IdObject> contents) {
      mContents = contents;
      return this;
    }

    @JsonProperty("errors")
    public Builder errors(List<BaseAnswer.Error> errors) {
      mErrors = errors;
      return this;
    }

    @JsonProperty("numFound")
    public Builder numFound(Integer numFound) {
      mNumFound = numFound;
      return this;
    }

    @JsonProperty("startIndex")
    public Builder startIndex(Integer startIndex) {
      mStartIndex = startIndex;
      return this;
    }

    @JsonProperty("filterSuggestions")
    public Builder filterSuggestions(List<FilterSuggestion> filterSuggestions) {
      mFilterSuggestions = filterSuggestions;
      return this;
    }

    /**
     * Adds a value which is not handled by this class.
     */
    @JsonAnySetter
    public Builder set(String name, Object value) {
      // The map is created lazily, so it stays null when no extra field was ever set.
      if (mAdditionalFields == null) {
        mAdditionalFields = new HashMap<>();
      }
      // A null value removes the key instead of storing null, so setting null clears an earlier
      // value.
      if (value == null) {
        mAdditionalFields.remove(name);
      }
      else {
        mAdditionalFields.put(name, value);
      }

      return this;
    }

    /**
     * Sets the query that was used to get this result.
     */
    public Builder usedQuery(GetQuery usedQuery) {
      mUsedQuery = usedQuery;
      return this;
    }

    public SearchIdListAnswer build() {
      return new SearchIdListAnswer(this);
    }
  }
}
