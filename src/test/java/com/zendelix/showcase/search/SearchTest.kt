package com.zendelix.showcase.search

import android.app.Application
import android.os.Looper
import androidx.preference.PreferenceManager
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.filter.FilterType
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.content.snippet.query.FilterSource
import com.zendelix.showcase.livedata.OoiSnippetListViewModel
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.showcase.viewmodel.FilterViewModel
import com.zendelix.showcase.viewmodel.SuggestViewModel
import com.zendelix.stubs.tourapi.TourApiServer
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import java.time.Duration

/**
 * Search (C1) and filter (C2) screens' view models against the tour API stand-in, the app pointed
 * at it by its developer server setting.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class SearchTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: TourApiServer

    @Before
    fun startServer() {
        System.setProperty("javax.net.ssl.trustStore", "stubs/com/zendelix/stubs/tourapi/data/tourapi-trust.p12")
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
        server = TourApiServer.start(0)
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean(app.getString(R.string.preference_key_app_developer_mode_active), true)
            .putString(app.getString(R.string.preference_key_app_developer_api_server),
                app.getString(R.string.preference_value_app_developer_api_server_other))
            .putString(app.getString(R.string.preference_key_app_developer_api_server_other_hostname), "127.0.0.1:" + server.port())
            .commit()
    }

    @After
    fun stopServer() = server.stop()

    private fun idleUntil(done: () -> Boolean) {
        for (i in 0 until 500) {
            // The type-ahead waits a moment after the last key before it asks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(20)
        }
    }

    /** C1: typing in the search bar offers the places whose names start with the typed word. */
    @Test
    fun typingOffersMatchingPlaces() {
        val suggest = SuggestViewModel(app)
        suggest.suggestions.observeForever {}
        suggest.updateQuery("fichtel")
        idleUntil { suggest.loading.value == false }

        val titles = suggest.suggestions.value!!.suggestions.filterIsInstance<OoiSuggestion>().map { it.title }
        assertEquals(listOf("Fichtelberghaus", "Fichtelberg weather station"), titles)
    }

    /** C2: a difficulty picked in the filter narrows the list the search list pages. */
    @Test
    fun aDifficultyPickedInTheFilterNarrowsTheSearchList() {
        val filter = FilterViewModel(app)
        filter.setSource(FilterSource(FilterQueryX.builder().build()))
        filter.source.setOoiType(OoiType.TOUR)
        val settings = filter.loadFilterSettings(FilterType.TOUR, FilterQuery.QuantityFormat.METRIC)
        settings.observeForever {}
        idleUntil { settings.value != null }
        val difficulty = settings.value!!.first { it.name == "difficulty" }
        assertEquals(listOf("easy", "moderate", "difficult"), difficulty.ui.values.map { it.value })

        // As the filter screen does when "difficult" is ticked; the list then pages its data source.
        filter.source.getQueryBuilder().addMultiValueParameterValue(difficulty.name, "difficult")
        val list = OoiSnippetListViewModel(app, 10, filter.source.toDataSource())
        list.observeForever {}
        list.register()
        idleUntil { list.value != null }
        assertEquals(listOf("Greifensteine mountain bike round"), list.value!!.allElements.map { it.title })
    }
}
