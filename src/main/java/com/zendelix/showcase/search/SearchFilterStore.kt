/*
 * Saves the search filter as a query string under "filter_query" in the private
 * "search_preferences" file and rebuilds a FilterQueryX from that string when read. Before saving,
 * the paging, free-text query, bounding box, quantity format, translated-language and suggest-type
 * parameters are stripped, so only the lasting filter choices come back.
 */
package com.zendelix.showcase.search

import android.content.Context
import android.content.SharedPreferences

import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.search.SearchQuery

class SearchFilterStore(context: Context) {

  private val preferences = context.getSharedPreferences("search_preferences", Context.MODE_PRIVATE)

  fun getFilterQuery(): FilterQueryX {
    return FilterQueryX.builder()
      .fillFrom(preferences.getString("filter_query", null))
      .build()
  }

  fun setFilterQuery(value: FilterQueryX) {
    // Remove keys which should not be stored
    val keys = listOf(
      FilterQuery.ParameterName.START_INDEX.mRawValue,
      FilterQuery.ParameterName.COUNT.mRawValue,
      FilterQuery.ParameterName.FULLY_TRANSLATED_LANGUAGES.mRawValue,
      FilterQuery.ParameterName.QUERY.mRawValue,
      FilterQuery.ParameterName.QUANTITY_FORMAT.mRawValue,
      FilterQuery.ParameterName.BOUNDING_BOX.mRawValue,
      SearchQuery.ParameterName.SUGGEST_TYPE.rawValue
    )

    // This local editor shadows the preferences field for the rest of the method.
    val preferences: SharedPreferences.Editor = preferences.edit()

    val builder = value.newBuilder()
    keys.forEach { builder.remove(it) }

    preferences
      .putString("filter_query", builder.build().asQueryString())
      .apply()
  }

  companion object {

    @JvmStatic
    fun getInstance(context: Context) = SearchFilterStore(context)
  }
}
