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
import com.zendelix.showcase.viewmodel.FilterViewModel
import com.zendelix.stubs.tourapi.TourApiServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/**
 * C2: the filter screen's view model loads the tour filter settings from the tour API stand-in (the
 * app pointed at it by its developer server setting), and a difficulty picked there narrows the
 * search list its data source loads.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class FilterSearchTest {

    private fun idleUntil(done: () -> Boolean) {
        for (i in 0 until 500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    @Test
    fun aDifficultyPickedInTheFilterNarrowsTheSearchList() {
        System.setProperty("javax.net.ssl.trustStore", "stubs/com/zendelix/stubs/tourapi/data/tourapi-trust.p12")
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
        val server = TourApiServer.start(0)
        try {
            val app = RuntimeEnvironment.getApplication()
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.preference_key_app_developer_mode_active), true)
                .putString(app.getString(R.string.preference_key_app_developer_api_server),
                    app.getString(R.string.preference_value_app_developer_api_server_other))
                .putString(app.getString(R.string.preference_key_app_developer_api_server_other_hostname), "127.0.0.1:" + server.port())
                .commit()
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
        } finally {
            server.stop()
        }
    }
}
