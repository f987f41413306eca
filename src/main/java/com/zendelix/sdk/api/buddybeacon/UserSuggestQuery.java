package com.zendelix.sdk.api.buddybeacon;

import androidx.annotation.Nullable;

import com.zendelix.sdk.api.GetQuery;

/**
 * A query object to carry a query string along with a result count
 * for find UserSuggestions.
 */
public class UserSuggestQuery extends GetQuery {

  /**
   * Constructor.
   *
   * @param builder the builder
   */
  private UserSuggestQuery(final Builder builder) {
    // Instances are created only through the Builder, so every parameter value comes from set()
    // calls on it.
    super(builder);
  }

  /**
   * Returns the current search query.
   *
   * @return the search query if available
   */
  @Nullable
  public String getQuery() {
    // Reads the value stored under the "query" key. It returns null if no query was set.
    return getStringValue(ParameterName.QUERY.mRawValue);
  }

  /**
   * Gets the maximum number of entries to search for.
   *
   * @return the number of items if available
   */
  public int getCount() {
    // Reads the value stored under the "count" key. What it returns when count was never set
    // depends on GetQuery.getIntValue.
    return getIntValue(ParameterName.COUNT.mRawValue);
  }

  /**
   * Get an instance of <code>UserSuggestQuery.Builder</code>.
   *
   * <pre>
   *
   * // only the query:
   * UserSuggestQuery suggestQuery = UserSuggestQuery.builder()
   *                                                 .query("myquery")
   *                                                 .build();
   *
   * // with an explicit count:
   * UserSuggestQuery suggestQuery = UserSuggestQuery.builder()
   *                                                 .query("myquery")
   *                                                 .count(50)
   *                                                 .build();
   *
   * </pre>
   *
   * @return a new parameter builder.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Get an instance of <code>UserSuggestQuery.Builder</code> populated with the data from this request.
   *
   * @return a new parameter builder.
   */
  @Override
  public Builder newBuilder() {
    // The new builder starts with this query's values, so a changed copy can be built without
    // modifying this instance.
    return new Builder(this);
  }

  public static class Builder extends GetQuery.GetQueryBuilder<Builder, UserSuggestQuery> {

    public Builder() {
    }

    /**
     * Copies the values of an existing query so single parameters can be overridden.
     */
    public Builder(final UserSuggestQuery query) {
      super(query);
    }

    /**
     * Set the query.
     *
     * @param query the query string
     * @return this builder
     */
    public Builder query(@Nullable final String query) {
      // A null query is passed through to set() unchanged.
      return set(ParameterName.QUERY.mRawValue, query);
    }

    /**
     * Set the number of entries to request from the server.
     *
     * @param count the number of items
     * @return this builder
     */
    public Builder count(final int count) {
      // The count is not validated here, so zero or negative values reach the server as given.
      return set(ParameterName.COUNT.mRawValue, count);
    }

    @Override
    public UserSuggestQuery build() {
      return new UserSuggestQuery(this);
    }

    @Override
    protected Builder self() {
      return this;
    }
  }

  /**
   * mRawValue is the parameter key used both for storage in the query and as the URL parameter
   * name. Renaming it changes what the server receives.
   */
  public enum ParameterName {

    QUERY("query"),
    COUNT("count");

    public final String mRawValue;

    ParameterName(final String rawValue) {
      this.mRawValue = rawValue;
    }
  }

}
