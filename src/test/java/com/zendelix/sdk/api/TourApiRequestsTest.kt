/*
 * Runs the SDK's tour API requests against a local TourApiServer that is started once for the
 * class on a free port and stopped after the last test. The JVM trust store is set before the
 * server starts, so TLS connections to it are accepted. Each test builds a fresh OA client from
 * oa(), pointed at that port. The tests load a tour by id, expect null for an unknown id, and page
 * through search ids.
 */
package com.zendelix.sdk.api

import android.app.Application
import android.content.Context
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OA
import com.zendelix.sdk.SharedPreferencesDataStore
import com.zendelix.sdk.api.search.SearchQuery
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.stubs.tourapi.TourApiServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/** The SDK's requests to the tour API, run against the tour API stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class TourApiRequestsTest {

    /**
     * The same SharedPreferences-backed store serves as both the plain and the encrypted data
     * store, so the client keeps all its state in the one preference file.
     */
    private fun oa(): OA {
        val context = RuntimeEnvironment.getApplication()
        val store = SharedPreferencesDataStore(context.getSharedPreferences("sdk-test", Context.MODE_PRIVATE))
        return OA(
            context,
            Configuration.builder()
                .apiServer(Configuration.ApiServer.other("127.0.0.1:" + server.port()))
                .projectId("erzgebirge")
                .apiKey("stand-in-key")
                .dataStore(store)
                .encryptedDataStore(store)
                .build()
        )
    }

    @Test
    fun loadsATourByItsId() {
        val tour = oa().contents().loadOoi("1001").sync()
        assertEquals("Fichtelberg loop from Oberwiesenthal", tour!!.title)
        // The result is cast to Tour to reach its geometry. Joining the line's parts must give 15
        // coordinates for tour 1001.
        assertEquals(15, (tour as Tour).geoJson.joinedCoordinates().size)
    }

    @Test
    fun anUnknownIdGivesNoResult() {
        assertNull(oa().contents().loadOoi("999999").sync())
    }

    @Test
    fun searchIdsArePaged() {
        val search = oa().search()
        // Two pages of count 2. startIndex 2 begins where the first page (indices 0 and 1) ended,
        // so both pages must report the same total and share no id.
        val first = search.findIds(SearchQuery.builder().count(2).startIndex(0).build()).sync()!!
        val second = search.findIds(SearchQuery.builder().count(2).startIndex(2).build()).sync()!!
        assertEquals(2, first.ids.size)
        assertEquals(2, second.startIndex)
        assertEquals(first.totalCount, second.totalCount)
        assertTrue(first.totalCount > 2)
        assertTrue(second.ids.none { it in first.ids })
    }

    companion object {
        private lateinit var server: TourApiServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Both properties are set before start(0), which asks for a free port that
            // server.port() later reports back to oa().
            System.setProperty("javax.net.ssl.trustStore", "stubs/com/zendelix/stubs/tourapi/data/tourapi-trust.p12")
            System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
            server = TourApiServer.start(0)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server.stop()
        }
    }
}
