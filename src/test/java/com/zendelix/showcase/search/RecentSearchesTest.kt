/*
 * Exercises the recent-search store: newest-first order, one entry per title, filtering by query,
 * a cap of ten entries and clearing. Each test asks getInstance twice and expects the same entries
 * both times, so stored searches are shared across calls rather than held by one reference.
 */
package com.zendelix.showcase.search

import android.content.Context
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.objects.search.SearchSuggestion
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RecentSearchesTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    private fun search(title: String) = SearchSuggestion.builder().title(title).build()

    /**
     * The 2 ms pause after each add stops two saves from landing in the same millisecond, where
     * one key would collide with the other.
     */
    private fun add(recent: RecentSearches, title: String) {
        recent.addSuggestion(search(title))
        // Entries are keyed by the save time in milliseconds.
        Thread.sleep(2)
    }

    @Test
    fun searchesComeBackNewestFirstWithoutDuplicatesAndFilteredByQuery() {
        val recent = RecentSearches.getInstance(context)
        add(recent, "Fichtelberg")
        add(recent, "Annaberg")
        add(recent, "Fichtelberg")
        // The current-location entry is expected to be missing from the results below, so no pause
        // follows it.
        recent.addSuggestion(search(context.getString(R.string.current_location)))

        val titles = RecentSearches.getInstance(context).getSuggestions().map { it.title }
        // Adding Fichtelberg again moves it ahead of Annaberg instead of listing it twice.
        assertEquals(listOf("Fichtelberg", "Annaberg"), titles)
        // Only titles matching the query "Anna" come back.
        assertEquals(listOf("Annaberg"), recent.getSuggestions(query = "Anna").map { it.title })
    }

    @Test
    fun onlyTheTenNewestSearchesAreKept() {
        val recent = RecentSearches.getInstance(context)
        for (i in 1..12) add(recent, "Search $i")

        // count = 20 asks for more than the store keeps, which exposes the cap: of twelve adds,
        // only Search 12 down to Search 3 remain.
        val titles = RecentSearches.getInstance(context).getSuggestions(count = 20).map { it.title }
        assertEquals((12 downTo 3).map { "Search $it" }, titles)
    }

    @Test
    fun clearedSearchesAreNotShownAgain() {
        val recent = RecentSearches.getInstance(context)
        add(recent, "Fichtelberg")
        assertEquals("Fichtelberg", recent.getSuggestions().first().title)

        // After clear, nothing is returned, not even the entry that was just shown.
        recent.clear()
        assertEquals(emptyList<String>(), recent.getSuggestions().map { it.title })
    }
}
