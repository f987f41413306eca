/*
 * Builds the list for a search suggestion screen by merging the typed text, type-ahead results
 * from the search API and recent searches into one SearchResults value with section headers.
 * updateQuery stores the text and rebuilds at once so the typed entry shows. It then starts a
 * request through typeAheadRequester, whose onUpdate or onError callback refills suggestionList
 * and rebuilds again. The suggestions property creates the output LiveData on first read from
 * nearbyOnly, suggestQuery and recentDisabled, so those must be set before that read, and rebuilds
 * before it publish nothing. offlineMode skips the request and offers only the typed text.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.erzgebirge.R
import com.zendelix.framework.LocationProvider
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.sdk.objects.search.Suggestion.Type.*
import com.zendelix.sdk.utils.ContinuousRequester
import com.zendelix.sdk.utils.TypeAheadRequester
import com.zendelix.showcase.framework.extensions.toApiLocation
import com.zendelix.showcase.livedata.BroadcastLiveData
import com.zendelix.showcase.livedata.CompositeLiveData
import com.zendelix.showcase.livedata.SuggestionLiveData
import com.zendelix.showcase.livedata.UserProfileLiveData
import com.zendelix.showcase.purchase.PurchaseSettings
import com.zendelix.showcase.search.RecentSearches
import kotlin.math.min

class SuggestViewModel(application: Application) :
    AndroidViewModel(application),
    ContinuousRequester.Listener<List<Suggestion>> {

    private val oax = OAX(application)

    private val typeAheadRequester = TypeAheadRequester(oax.search())

    /**
     * Placeholder source; the suggestions getter replaces it with one built from nearbyOnly and
     * the query's types.
     */
    private var recentSuggestions = SuggestionLiveData(getApplication())

    /**
     * Null until suggestions is first read, so every rebuildSuggestions before then publishes
     * nothing.
     */
    private var resultsLiveData: BroadcastLiveData<SearchResults>? = null

    /**
     * Read when suggestions is first built (whether recent searches feed it) and again on every
     * rebuild.
     */
    var recentDisabled = false

    var nearbyOnly: Boolean = false

    var suggestQuery: SuggestQuery? = null

    /**
     * Latest type-ahead results. onSuggestionsLoaded fills it, and clearSuggestions and onError
     * empty it; rebuildSuggestions works on a copy so this list keeps the raw results.
     */
    private val suggestionList = mutableListOf<Suggestion>()

    val suggestions: LiveData<SearchResults>
        get() {
            // Built once; later changes to nearbyOnly, suggestQuery types or recentDisabled do not
            // rebuild it.
            if (resultsLiveData != null) {
                return resultsLiveData!!
            }
            recentSuggestions = SuggestionLiveData(
                getApplication(),
                nearbyOnly,
                suggestQuery?.types?.toList() ?: Suggestion.Type.values().toList()
            )
            resultsLiveData = CompositeLiveData<SearchResults>(getApplication()).apply {
                // With recent searches disabled the composite has no source, so only
                // rebuildSuggestions sets its value.
                if (!recentDisabled) {
                    addSource(recentSuggestions) { rebuildSuggestions() }
                }
                register()
            }
            return resultsLiveData!!
        }

    /**
     * Starts false and is true only while a type-ahead request is pending.
     */
    val loading = MutableLiveData<Boolean>().apply { value = false }

    var offlineMode = false

    var query: String? = null
        private set

    fun saveRecentSuggestion(suggestion: Suggestion) {
        RecentSearches.getInstance(getApplication()).addSuggestion(suggestion)
    }

    private fun rebuildSuggestions() {
        // Offline, the list is at most the typed text as one search entry, with headers built
        // without a recent section.
        if (offlineMode) {
            val suggestions = ArrayList<Suggestion>()
            val queryFilter = query
            if (!queryFilter.isNullOrEmpty()) {
                val enteredQuerySuggestion =
                    SearchSuggestion.builder()
                        .title(queryFilter)
                        .build()
                suggestions.add(enteredQuerySuggestion)
            }
            resultsLiveData?.value = SearchResults(suggestions, buildHeaders(getApplication(), suggestions, null))
        } else {
            var recentList =
                if (!recentDisabled) RecentSearches.getInstance(getApplication()).getSuggestions() else ArrayList()
            val recentSuggestions = this.recentSuggestions.value ?: ArrayList()
            val suggestions = this.suggestionList.toMutableList()
            // With no type-ahead results, the source's recent suggestions stand in as the main
            // list.
            if (!offlineMode && suggestions.isEmpty()) {
                suggestions.addAll(recentSuggestions)
            } else if (!offlineMode && !recentDisabled) {
                // Caps recent entries so main plus recent stay within 10; e.g. 7 results leave
                // room for 3, and 12 results give 0 via coerceAtLeast.
                recentList = recentList.subList(0, min(recentList.size, (10 - suggestions.size).coerceAtLeast(0)))
            }

            // the entered search string is put on top of the list
            val queryFilter = query
            if (!queryFilter.isNullOrEmpty()) {
                val searchSuggestions = ArrayList<Suggestion>()
                val enteredQuerySuggestion =
                    SearchSuggestion.builder()
                        .title(queryFilter)
                        .build()
                if (!recentDisabled) {
                    searchSuggestions.add(enteredQuerySuggestion)
                }
                // Drops search entries whose title equals the typed text, so it is not listed
                // twice, and collects the other search entries.
                val iter = suggestions.iterator()
                while (iter.hasNext()) {
                    val suggestion = iter.next()
                    if (suggestion.type == Suggestion.Type.SEARCH) {
                        if (enteredQuerySuggestion.title == suggestion.title) {
                            iter.remove()
                        } else {
                            searchSuggestions.add(suggestion)
                        }
                    }
                }
                if (!recentDisabled) {
                    // Placed at index 0; the stable sort below keeps it first among the search
                    // entries.
                    suggestions.add(0, enteredQuerySuggestion)
                }
                // Counting the typed entry, more than three search entries removes only the last
                // collected one.
                if (searchSuggestions.size > 3) {
                    suggestions.remove(searchSuggestions[searchSuggestions.size - 1])
                }
            }

            // Orders search entries first, then result types, then any other type, keeping the
            // earlier order within each rank.
            suggestions.sortWith(typeComparator)
            val suggestionsHeaders =
                buildHeaders(getApplication(), suggestions, recentList.filter { suggestQuery?.types?.contains(it.type) ?: true })
            suggestions.addAll(recentList.filter { suggestQuery?.types?.contains(it.type) ?: true })

            // The enter-coordinates row is added whenever the pro upgrade is enabled, or when it
            // is not and the user is a pro member.
            if (!PurchaseSettings.helper.isProUpgradeEnabled(getApplication()) &&
                UserProfileLiveData.getInstance(getApplication()).value?.membership?.isProUser == true
            ) {
                val enterCoordinates = EnterCoordinatesSuggestion.builder()
                    .title(getApplication<Application>().getString(R.string.enter_coordinates))
                    .type(Suggestion.Type.ENTER_COORDINATES)
                    .build()
                suggestions.add(enterCoordinates)
            } else if (PurchaseSettings.helper.isProUpgradeEnabled(getApplication())) {
                val enterCoordinates = EnterCoordinatesSuggestion.builder()
                    .title(getApplication<Application>().getString(R.string.enter_coordinates))
                    .type(Suggestion.Type.ENTER_COORDINATES)
                    .build()
                suggestions.add(enterCoordinates)
            }

            resultsLiveData?.value = SearchResults(suggestions, suggestionsHeaders)
        }
    }

    fun updateQuery(query: String) {
        this.query = query
        if (query.isEmpty()) {
            clearSuggestions()
            loading.value = false
        } else {
            // Rebuilt before the request so the typed text appears at once.
            rebuildSuggestions()
            if (offlineMode) {
                return
            }
            val builder = suggestQuery?.newBuilder() ?: SuggestQuery.builder()
            // Without base types, searches POIs, huts, lodging, ski resorts, locations and
            // coordinates, plus regions when the travel guide flag is on.
            if (suggestQuery?.types.isNullOrEmpty()) {
                val types = mutableSetOf(
                    POI,
                    HUT,
                    LODGING,
                    SKIRESORT,
                    LOCATION,
                    COORDINATE
                )
                if (getApplication<Application>().resources.getBoolean(R.bool.travel_guide__enabled)) {
                    types.add(REGION)
                }
                builder.types(types)
            }
            // Sends the trimmed text and asks for at most 10 results.
            builder.query(query.trim())
                .count(10)
            val latitude = suggestQuery?.latitude
            val longitude = suggestQuery?.longitude
            // A missing or NaN coordinate in the base query falls back to the device's last known
            // location.
            val location = if (latitude == null || latitude.isNaN() || longitude == null || longitude.isNaN()) {
                // use the last known location as a fallback
                LocationProvider.getLastLocation(getApplication())?.toApiLocation()
            } else {
                ApiLocation(latitude, longitude)
            }

            val hasLocation = location != null && location.isValid
            val success = if (hasLocation) {
                // With a valid location the search is centred there with a radius of 20000.
                typeAheadRequester.query(builder.location(location!!.latitude, location.longitude).radius(20000).build(), this)
            } else {
                typeAheadRequester.query(builder.build(), this)
            }

            // A request that does not start clears the results and ends loading, since no callback
            // will follow.
            if (!success) {
                clearSuggestions()
                loading.value = false
            } else {
                loading.value = true
            }
        }
    }

    // The names the suggestion screen (Java) calls.

    /** Only the typed text is offered, as in offline mode. */
    fun setOnlyShowDirectSuggestions(onlyDirect: Boolean) {
        offlineMode = onlyDirect
    }

    /** Only the type-ahead results are offered, without the recent searches. */
    fun setOnlyShowTypeAheadSuggestions(onlyTypeAhead: Boolean) {
        recentDisabled = onlyTypeAhead
    }

    /** The user's location is among the suggestions (the suggestion source's includeCurrentLocation). */
    fun setShowUserLocation(showUserLocation: Boolean) {
        nearbyOnly = showUserLocation
    }

    fun setBaseSuggestQuery(baseSuggestQuery: SuggestQuery?) {
        suggestQuery = baseSuggestQuery
    }

    /**
     * Same as updateQuery.
     */
    fun setQuery(query: String) = updateQuery(query)

    fun getCurrentQuery(): String? = query

    fun selectSuggestion(suggestion: Suggestion) = saveRecentSuggestion(suggestion)

    fun resetSuggestions() = clearSuggestions()

    fun clearSuggestions() {
        // Cancels any pending type-ahead request before emptying the results and republishing.
        typeAheadRequester.cancel()
        suggestionList.clear()
        rebuildSuggestions()
    }

    override fun onCleared() {
        super.onCleared()
        typeAheadRequester.cancel()
        // Detaches the composite from its sources.
        resultsLiveData?.unregister()
    }

    fun onSuggestionsLoaded(suggestions: List<Suggestion>?) {
        loading.value = false
        // A null response ends loading but keeps the previous results.
        if (suggestions == null) {
            return
        }
        suggestionList.clear()
        suggestionList.addAll(suggestions)
        rebuildSuggestions()
    }

    override fun onUpdate(responseObject: List<Suggestion>?) {
        // Callback from typeAheadRequester, forwarded to onSuggestionsLoaded.
        @Suppress("UNCHECKED_CAST")
        onSuggestionsLoaded(responseObject as List<Suggestion>?)
    }

    override fun onError() {
        loading.value = false
        // The emptied list appears only at the next rebuild.
        suggestionList.clear()
    }

    private class SuggestionTypeComparator : Comparator<Suggestion> {

        override fun compare(suggestion1: Suggestion, suggestion2: Suggestion): Int {
            return typeRank(suggestion1).compareTo(typeRank(suggestion2))
        }

        /**
         * SEARCH ranks -1, the listed result types 0 and every other type 1.
         */
        private fun typeRank(suggestion: Suggestion): Int {
            return when (suggestion.type) {
                SEARCH -> -1
                TOUR, POI, REGION, LODGING, SKIRESORT, HUT, LOCATION, COORDINATE -> 0
                else -> 1
            }
        }
    }

    /**
     * Maps list positions to header titles: the first search entry, the first non-search entry,
     * the start of the recent section, and an empty title just past the last recent entry. For
     * example, [SEARCH, POI, POI] with 2 recent entries gives {0: search suggestions, 1: results,
     * 3: recently searched, 5: ""}. The empty-title key falls on the enter-coordinates row when
     * one is appended.
     */
    private fun buildHeaders(
        context: Context,
        suggestions: List<Suggestion>,
        recentSuggestions: List<Suggestion>?
    ): Map<Int, String> {
        var indexFirstSearch = Integer.MAX_VALUE
        var indexFirstResult = Integer.MAX_VALUE

        for (i in suggestions.indices) {
            val suggestion = suggestions[i]
            if (suggestion.type == SEARCH && i < indexFirstSearch)
                indexFirstSearch = i
            if (suggestion.type != SEARCH && i < indexFirstResult)
                indexFirstResult = i
        }

        val result = LinkedHashMap<Int, String>()
        if (indexFirstSearch != Integer.MAX_VALUE)
            result[indexFirstSearch] = context.getString(R.string.search_suggestions)
        if (indexFirstResult != Integer.MAX_VALUE)
            result[indexFirstResult] = context.getString(R.string.results)
        if (recentSuggestions != null && recentSuggestions.isNotEmpty())
            result[suggestions.size] = context.getString(R.string.recently_searched)

        if (result.isNotEmpty()) {
            val recentCount = recentSuggestions?.size ?: 0
            result[suggestions.size + recentCount] = ""
        }

        return result
    }

    /**
     * Suggestions together with header titles keyed by list position.
     */
    class SearchResults(
        val suggestions: List<Suggestion>,
        val preparedHeaders: Map<Int, String>
    ) {
        /** The headers by list position, under the name the suggestion screen reads. */
        val headers: Map<Int, String>
            get() = preparedHeaders
    }

    companion object {

        /**
         * One stateless instance shared by all view models.
         */
        private val typeComparator: Comparator<Suggestion> = SuggestionTypeComparator()
    }
}
