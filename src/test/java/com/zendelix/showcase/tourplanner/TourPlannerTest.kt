/*
 * Drives the tour planner's routing, the save-and-edit flow, segment splitting, image removal and
 * waypoint drag reordering against a local tour API server. Routing requests go to a fixed
 * external host, so setup starts the server and installs a default ProxySelector. That selector
 * sends only that host to a local HTTP proxy, which answers CONNECT and pipes bytes to the
 * server's port. Teardown restores the previous selector before closing the proxy and the server.
 * Results arrive from other threads, so the tests keep idling the main looper until a LiveData
 * value or flag shows the outcome.
 */
package com.zendelix.showcase.tourplanner

import android.app.Application
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.navigation.matching.RouteMatching
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.showcase.framework.extensions.toLocation
import com.zendelix.showcase.viewmodel.EditOoiViewModel
import com.zendelix.showcase.viewmodel.SnippetViewModel.LoadState
import com.zendelix.showcase.viewmodel.TourEditor
import com.zendelix.showcase.viewmodel.UserViewModel3
import com.zendelix.stubs.tourapi.TourApiServer
import java.io.IOException
import java.net.InetAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.URI
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/**
 * The tour planner (E1) routes between tapped points through the SDK's routing host
 * (r.oastatic.com), which the test's proxy setting tunnels to the tour API stand-in; the plan is
 * then saved and its title edited (E2) as the planner's exit and the tour edit screen do.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class TourPlannerTest {

    private lateinit var server: TourApiServer
    private lateinit var proxy: ServerSocket
    /**
     * Captured when the test object is created, before setup replaces the default, so teardown can
     * put it back.
     */
    private val proxySelector = ProxySelector.getDefault()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        // The JVM's default TLS setup reads these properties, so HTTPS connections to the local
        // server are accepted.
        System.setProperty("javax.net.ssl.trustStore", "stubs/com/zendelix/stubs/tourapi/data/tourapi-trust.p12")
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
        // Port 0 lets the server choose a free port, which is read back through port().
        server = TourApiServer.start(0)
        proxy = tunnelRoutingHostTo(server.port())
    }

    @After
    fun stopServer() {
        // Restored first so that later tests do not route through a closed proxy.
        ProxySelector.setDefault(proxySelector)
        proxy.close()
        server.stop()
    }

    private fun idleUntil(done: () -> Boolean) {
        // Waits at most 20 s. If done never becomes true, the loop just ends and the test's own
        // assertions fail.
        val deadline = System.currentTimeMillis() + 20_000
        do {
            // Sleeping before each idle gives background threads time to post their results to the
            // main looper.
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        } while (!done() && System.currentTimeMillis() < deadline)
    }

    /** A plan from the start to a point halfway along the Auersberg ascent (tour 1004 of the data set). */
    private fun plan(planner: TourPlanner): Tour {
        var tour: Tour? = null
        // The observer keeps the latest tour emitted, and the idle delivers the first one before
        // any point is added.
        planner.loadTour().observeForever { tour = it }
        shadowOf(Looper.getMainLooper()).idle()
        planner.addPoint(ApiLocation(50.494, 12.597))
        planner.addPoint(ApiLocation(50.47022, 12.62441))
        // Routing between the two points finishes off the main thread, and the test waits for
        // snippetState to return to IDLE before reading the tour.
        idleUntil { planner.snippetState.value == LoadState.IDLE }
        // !! fails the test if the planner never emitted a tour.
        return tour!!
    }

    @Test
    fun twoPointsAreJoinedAlongTheWayNetwork() {
        val tour = plan(TourPlanner(app))

        val segments = tour.path!!.segments
        // The two added points are expected to give two segments, with the first one produced by
        // routing.
        assertEquals(2, segments.size)
        assertEquals(InputType.ROUTING, segments[0].meta?.inputType)
        val line = segments[0].main!!.joinedCoordinates()
        // More than five points shows the line follows a way network rather than a straight hop
        // between the two taps.
        assertTrue("routed line has ${line.size} points", line.size > 5)
        // The routed line's ends must lie within 0.001° of the two tapped latitudes.
        assertEquals(50.494, line.first().latitude, 1e-3)
        assertEquals(50.47022, line.last().latitude, 1e-3)
        // The points are about 3.3 km apart in a straight line (0.024° of latitude, about 2.6 km,
        // and 0.027° of longitude, about 1.9 km), so a routed length above 3000 fits a real path
        // between them.
        assertTrue(tour.metrics.length > 3000)
    }

    @Test
    fun theSavedPlanIsGivenItsTitleInTheTourEditor() {
        // The planner screen's user check loads the profile, which a new object's save waits for.
        UserViewModel3(app).getUser()
        val planner = TourPlanner(app)
        val id = plan(planner).id
        var exit: TourPlanner.ExitAction? = null
        planner.exitActionData.observeForever { exit = it }
        // Exiting saves the plan, and the observed action says the tour editor comes next.
        planner.exit()
        idleUntil { exit != null }
        assertEquals(TourPlanner.ExitAction.EDIT_TOUR, exit)

        val editor = TourEditor(app)
        editor.initialize(id, null)
        var event: EditOoiViewModel.NavigationEvent? = null
        editor.navigationLiveData.observeForever { event = it }
        idleUntil { editor.data.value != null }
        // update receives a builder for the loaded tour. Only the title is changed, so the saved
        // path must keep its two segments, as checked below.
        editor.update { builder, _ -> builder.title("Auersberg from Eibenstock") }
        editor.saveAndNavigate(EditOoiViewModel.NavigationEvent.CLOSE_SAVED)
        // The navigation event arrives once the save has finished, so the repository read below
        // sees the new title.
        idleUntil { event != null }

        // sync() blocks until the stored tour is loaded from the repository.
        val saved = RepositoryManager.instance(app).tours.load(id).sync()!!
        assertEquals("Auersberg from Eibenstock", saved.title)
        assertEquals(2, saved.path!!.segments.size)
    }

    /** A dragged point that starts the segment's second line moves there; the first line stays. */
    @Test
    fun aPointStartingTheNextLineIsMoved() {
        val a = ApiLocation(50.490, 12.6)
        val b = ApiLocation(50.491, 12.6)
        val c = ApiLocation(50.492, 12.6)
        val d = ApiLocation(50.493, 12.6)
        // The segment holds two lines, a–b and c–d, with a gap of 0.001° between b and c.
        val segment = Segment.builder().from(GeoJsonFeatureCollection.builder().features(listOf(
            LineString.builder().coordinates(listOf(a, b)).build().asFeature(),
            LineString.builder().coordinates(listOf(c, d)).build().asFeature())).build()).build()
        // The plumb lies on line index 1 at fraction 0, which is c, the start of the second line.
        val plumb = RouteMatching.PlumbLocation(1, 0f, c.toLocation())

        // Moving to longitude 12.601 changes only c, the point under the plumb. a, b and d keep
        // their places, so the longitudes read 12.6, 12.6, 12.601, 12.6.
        val moved = SegmentSplitter(10.0, segment, 4.0, plumb, b, c).replaceLocation(ApiLocation(50.492, 12.601))

        val line = moved.main!!.joinedCoordinates()
        assertEquals(listOf(50.490, 50.491, 50.492, 50.493), line.map { it.latitude })
        assertEquals(listOf(12.6, 12.6, 12.601, 12.6), line.map { it.longitude })
    }

    /** E2: an image the user removes in the tour editor is gone from the edited tour. */
    @Test
    fun anImageRemovedInTheTourEditorIsGone() {
        val editor = TourEditor(app)
        editor.initialize(null, null)
        editor.data.observeForever {}
        idleUntil { editor.data.value != null }
        val image = Image.builder().id("img-1").build()
        editor.addImage(image)
        // addImage updates data asynchronously, so the test waits until img-1 appears before
        // removing it.
        idleUntil { editor.data.value!!.images.orEmpty().any { it.id == "img-1" } }

        editor.removeImage(image)
        // Removal is expected to show after a single idle, with no wait on other threads.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(editor.data.value!!.images.orEmpty().none { it.id == "img-1" })
    }

    /** E1: a point dragged away and back to its row moves nothing, and the next drag moves from its own row. */
    @Test
    fun aDragAfterOneBackToItsRowStartsAtItsOwnRow() {
        // A vertical linear layout, so rows stack in adapter order.
        val list = RecyclerView(app).apply { layoutManager = LinearLayoutManager(app) }
        val adapter = WayPointListAdapter()
        list.adapter = adapter
        val moves = mutableListOf<Pair<Int, Int>>()
        adapter.attachTouchHelper(list, true) { from, to -> moves += from to to }
        adapter.setSnippets(listOf("1", "2", "3").map { TourSnippet.builder().id(it).build() })
        // Measuring and laying out at an exact 1080×1920 size gives the list real view holders for
        // all three rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        // ItemTouchHelper is an item decoration and keeps its callback in the private field
        // mCallback. The helper is expected to be the list's first decoration, and reflection
        // fetches its callback so drags can be driven without touch events.
        val drag = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }
            .get(list.getItemDecorationAt(0)) as ItemTouchHelper.Callback
        val (a, b, c) = (0..2).map { list.findViewHolderForAdapterPosition(it)!! }

        // Row a is moved onto b and then back, so when clearView ends the drag, a sits in its own
        // row and no move is reported.
        drag.onMove(list, a, b)
        drag.onMove(list, a, b)
        drag.clearView(list, a)
        // The next drag takes c, at position 2, onto b, at position 1, which gives the single
        // recorded move (2, 1).
        drag.onMove(list, c, b)
        drag.clearView(list, c)

        assertEquals(listOf(2 to 1), moves)
    }

    /** An HTTP proxy on this machine for the routing host only, tunnelling its connections to [port]. */
    private fun tunnelRoutingHostTo(port: Int): ServerSocket {
        // A loopback-only server socket on a free port, with a backlog of 50.
        val proxy = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        // accept throws once teardown closes the socket, which yields null and ends the loop.
        thread(isDaemon = true) {
            while (true) {
                val client = runCatching { proxy.accept() }.getOrNull() ?: break
                // Each connection gets its own daemon thread, so a long tunnel does not block
                // further accepts or keep the JVM alive.
                thread(isDaemon = true) {
                    val input = client.getInputStream()
                    // The CONNECT request ends with an empty line.
                    val request = StringBuilder()
                    while (!request.endsWith("\r\n\r\n")) {
                        // Reads one byte at a time. A read of -1 means the stream ended, and the
                        // thread returns before opening any upstream connection.
                        request.append(input.read().takeIf { it >= 0 }?.toChar() ?: return@thread)
                    }
                    // The request line is not parsed, so every tunnel goes to the local server's
                    // port whatever host it names.
                    val upstream = Socket(InetAddress.getLoopbackAddress(), port)
                    // After the 200 reply, the client starts TLS over this socket, which from then
                    // on carries raw bytes both ways.
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                    // Server-to-client bytes are copied on another thread, and the client socket
                    // is closed when that stream ends.
                    thread(isDaemon = true) { runCatching { upstream.getInputStream().copyTo(client.getOutputStream()) }; client.close() }
                    // Client-to-server copying runs on this thread until the client stops sending.
                    // Errors are swallowed, so either side closing just ends the tunnel.
                    runCatching { input.copyTo(upstream.getOutputStream()) }
                    upstream.close()
                }
            }
        }
        // Only the routing host goes to the proxy. Every other URI, including the local server
        // itself, connects directly.
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(
                if (uri.host == "r.oastatic.com") Proxy(Proxy.Type.HTTP, proxy.localSocketAddress) else Proxy.NO_PROXY)
            override fun connectFailed(uri: URI?, address: SocketAddress?, e: IOException?) {}
        })
        return proxy
    }
}
