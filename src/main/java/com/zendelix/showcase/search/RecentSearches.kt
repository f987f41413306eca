/*
 * Keeps a history of recent searches in the private "recent_search_preferences" file, each
 * Suggestion stored as JSON under a key that is its save time in milliseconds. addSuggestion
 * writes an entry and then trims the file through loadEntries, which keeps at most ten distinct
 * values, newest first. loadSuggestions parses these, drops unparsable ones and caches the list
 * that getSuggestions filters; the cache lives per instance, and getInstance builds a new instance
 * on each call.
 */
package com.zendelix.showcase.search

import android.content.Context
import android.content.SharedPreferences

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.search.Suggestion

import java.io.IOException

class RecentSearches private constructor(private val context: Context) {

  private val preferences: SharedPreferences =
    context.getSharedPreferences("recent_search_preferences", Context.MODE_PRIVATE)

  private val mapper: ObjectMapper = ObjectMappers.getSharedValidatingMapper()

  private var cachedSuggestions: List<Suggestion>? = null

  fun getSuggestions(
    count: Int = 10,
    query: String? = null,
    type: Suggestion.Type? = null
  ): List<Suggestion> {
    // The cache is filled only by loadSuggestions and dropped by addSuggestion and clear.
    var suggestions = cachedSuggestions ?: loadSuggestions()

    if (query != null) {
      // This is a case-sensitive substring match on the title; both filters run before take, so
      // count limits the filtered result.
      suggestions = suggestions.filter { it.title.contains(query) }
    }

    if (type != null) {
      suggestions = suggestions.filter { it.type == type }
    }

    return suggestions.take(count)
  }

  fun addSuggestion(suggestion: Suggestion?) {
    if (suggestion == null ||
      !suggestion.isValid ||
      suggestion.title == context.getString(R.string.current_location)
    ) {
      return
    }

    try {
      val value = mapper.convertValue(suggestion, ObjectNode::class.java)
      val string = mapper.writeValueAsString(value)
      // The millisecond key is what loadEntries sorts on to tell newer entries from older ones.
      preferences.edit().putString(System.currentTimeMillis().toString(), string).apply()

      /*
       * Remove all (more than necessary) entries
       */
      loadEntries()
      // Dropping the cache makes the next getSuggestions reparse the trimmed file.
      cachedSuggestions = null
    } catch (e: JsonProcessingException) {
      e.printStackTrace()
    }
  }

  fun clear() {
    preferences.edit().clear().apply()
    cachedSuggestions = null
  }

  private fun loadEntries(): MutableMap<String, Long> {
    val keys = preferences.all.keys

    val timestampsList = mutableListOf<Long>()
    val keysListForRemoval = mutableListOf<String>()
    keys.forEach {
      val timestamp = it.toLongOrNull()
      if (timestamp != null) {
        timestampsList.add(timestamp)
      } else {
        // Keys that are not numbers are not history entries and are queued for deletion.
        keysListForRemoval.add(it)
      }
    }

    // Newest first
    timestampsList.sortWith { o1, o2 ->
      -(o1.compareTo(o2))
    }

    /*
     * Read ten unique entries
     */
    val valuesAndTimestampsMap = mutableMapOf<String, Long>()
    var count = 0
    for (timestamp in timestampsList) {
      // Example: keys 300 holding A, 200 holding B and 100 holding A keep A at 300 and B at 200,
      // and key 100 is removed as a duplicate.
      val value = preferences.getString(timestamp.toString(), null) ?: continue

      if (!valuesAndTimestampsMap.containsKey(value)) {
        valuesAndTimestampsMap[value] = timestamp
        count++

        if (count == 10) {
          break
        }
      }
    }

    /*
     * Cleanup
     */
    keysListForRemoval.addAll((timestampsList - valuesAndTimestampsMap.values).map { it.toString() })
    removeKeys(keysListForRemoval)

    return valuesAndTimestampsMap
  }

  private fun loadSuggestions(): List<Suggestion> {
    val valuesAndTimestampsMap = loadEntries()
    val resultList = mutableListOf<Suggestion>()

    val keysListForRemoval = mutableListOf<String>()
    valuesAndTimestampsMap.forEach {
      try {
        resultList.add(mapper.readValue(it.key, Suggestion::class.java))
      } catch (e: IOException) {
        // Remove broken entries
        keysListForRemoval.add(it.value.toString())
      }
    }
    removeKeys(keysListForRemoval)

    cachedSuggestions = resultList
    return resultList
  }

  private fun removeKeys(keys: List<String>) {
    preferences.edit().apply {
      for (key in keys) {
        remove(key)
      }
      apply()
    }
  }

  companion object {

    @JvmStatic
    fun getInstance(context: Context) = RecentSearches(context)
  }
}
