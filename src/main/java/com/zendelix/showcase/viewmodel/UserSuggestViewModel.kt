/*
 * Drives a type-ahead user search. search hands the trimmed query to a UserTypeAheadRequester with
 * this view model as its listener. onUpdate or onError later ends the loading flag. Each answered
 * query replaces the stored suggestions, and publishResults copies them into a SuggestionContents
 * with a header map, then pushes it to whichever live data exist. The results getter builds one
 * CompositeLiveData on first use. When suggestion live data is present, a SuggestionsLoader loads
 * the users for each suggestion set and posts users and suggestions together.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.buddybeacon.UserSuggestQuery
import com.zendelix.sdk.objects.buddybeacon.UserSuggestion
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.ContinuousRequester
import com.zendelix.sdk.utils.UserTypeAheadRequester
import com.zendelix.showcase.livedata.BroadcastLiveData
import com.zendelix.showcase.livedata.CompositeLiveData
import kotlin.math.min

class UserSuggestViewModel(application: Application) :
    AndroidViewModel(application),
    ContinuousRequester.Listener<List<UserSuggestion>> {

    /**
     * preparedHeaders maps a position in suggestions to the header text shown before that entry.
     */
    class SuggestionContents(val suggestions: List<UserSuggestion>, val preparedHeaders: Map<Int, String>)

    class UserSuggestState(private val users: List<User>, val userSuggest: SuggestionContents)

    private val oax: OAX = OAX(application)

    private val typeAheadRequester = UserTypeAheadRequester(
        oax.buddyBeacon()
    )

    /**
     * Starts false so observers see "not loading" before any search.
     */
    private val loadingLiveData = MutableLiveData<Boolean>().apply { value = false }
    val loading: MutableLiveData<Boolean>
        get() = loadingLiveData

    /**
     * Replaced as a whole on each answered query. publishResults copies it, so the published
     * contents do not change when this list is cleared or refilled.
     */
    private val suggestions: MutableList<UserSuggestion> = mutableListOf()
    private var lastQuery: String? = null

    private var suggestionsLiveData: BroadcastLiveData<SuggestionContents>? = null
    private var resultsLiveData: BroadcastLiveData<UserSuggestState>? = null

    val results: LiveData<UserSuggestState>
        get() {
            // Built only once; every later read returns the same registered instance.
            if (resultsLiveData != null) {
                return resultsLiveData!!
            }

            val resultsLiveData = CompositeLiveData<UserSuggestState>(getApplication())
            // The loader is attached only if suggestionsLiveData exists when results is first
            // read.
            suggestionsLiveData?.let {
                resultsLiveData.addSource(it, SuggestionsLoader(resultsLiveData))
            }
            this.resultsLiveData = resultsLiveData
            resultsLiveData.register()

            return resultsLiveData
        }

    fun search(query: String) {
        lastQuery = query
        // Only the exactly empty string takes this branch. A query of spaces is trimmed to empty
        // and still passed to the requester.
        if (query.isEmpty()) {
            clear()
            loadingLiveData.value = false
        } else {
            val querySuccessful = typeAheadRequester.query(
                UserSuggestQuery.builder().query(query.trim()).build(), this
            )
            // If the requester does not accept the query, the old results are cleared rather than
            // left under the new text.
            if (querySuccessful) {
                loadingLiveData.value = true
            } else {
                clear()
                loadingLiveData.value = false
            }
        }
    }

    fun clear() {
        // Cancels any pending query, empties the list and publishes the empty contents with no
        // header.
        typeAheadRequester.cancel()
        suggestions.clear()
        publishResults()
    }

    override fun onCleared() {
        super.onCleared()
        typeAheadRequester.cancel()
        if (suggestionsLiveData != null) {
            suggestionsLiveData!!.unregister()
        }
        resultsLiveData?.unregister()
    }

    override fun onUpdate(objects: List<UserSuggestion>?) {
        updateSuggestions(objects as List<UserSuggestion>?)
    }

    fun updateSuggestions(suggestions: List<UserSuggestion>?) {
        // The flag goes false even for a null answer, which then returns early and keeps the
        // previous suggestions.
        loadingLiveData.value = false
        if (suggestions == null) return

        this.suggestions.clear()
        this.suggestions.addAll(suggestions)
        publishResults()
    }

    /**
     * Unlike clear, an error empties the list without publishing, so observers keep the last
     * published contents.
     */
    override fun onError() {
        loadingLiveData.value = false
        suggestions.clear()
    }

    private fun publishResults() {
        if (lastQuery?.isNotEmpty() == true) {

        }

        val suggestions: List<UserSuggestion> = suggestions.toList()

        val headers = buildHeaders(getApplication(), suggestions)

        val suggestionContents = SuggestionContents(suggestions, headers)

        suggestionsLiveData?.value = suggestionContents
        // Users are always empty here; only SuggestionsLoader posts a state with loaded users.
        resultsLiveData?.value = UserSuggestState(emptyList(), suggestionContents)
    }

    private fun buildHeaders(context: Context, suggestions: List<UserSuggestion>) =
        buildMap {
            // The fold starts at Int.MAX_VALUE and keeps the smallest index, so any non-empty list
            // gives 0. For example, three suggestions give {0: results text}, and an empty list
            // adds no header.
            val firstUserIndex = suggestions.withIndex().fold(Int.MAX_VALUE) { first, item ->
                min(item.index, first)
            }
            if (firstUserIndex != Int.MAX_VALUE) {
                put(firstUserIndex, context.getString(R.string.results))
            }
        }

    private class SuggestionsLoader(
        private val resultsLiveData: CompositeLiveData<UserSuggestState>
    ) : Function1<SuggestionContents?, Unit> {
        override fun invoke(it: SuggestionContents?) = onSuggestions(it)

        /**
         * A null value is ignored. Otherwise the ids of all suggestions, in order, are loaded
         * through the composite's client, and the result is posted with the same contents.
         */
        fun onSuggestions(suggestions: SuggestionContents?) {
            if (suggestions == null) return

            val userIds: List<String> = suggestions.suggestions
                .map { it.id }
            resultsLiveData.client.contents()
                .loadUsers(userIds)
                .async { users ->
                    postUsers(resultsLiveData, suggestions, users)
                }
        }

        private fun postUsers(
            resultsLiveData: CompositeLiveData<UserSuggestState>,
            suggestions: SuggestionContents,
            users: List<User>?,
        ) {
            // A null user list becomes empty, so UserSuggestState always receives a list.
            resultsLiveData.value = UserSuggestState(
                users.orEmpty(),
                suggestions
            )
        }
    }

}
