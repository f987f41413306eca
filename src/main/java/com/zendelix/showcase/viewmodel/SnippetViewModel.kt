/*
 * Holds the map screen's state: the selected snippet, three overlay maps (snippets, segments and
 * detailed objects), a one-shot focus event and a load state. Any change to the overlays or to the
 * selection rebuilds a combined ViewState through a MediatorLiveData, which adds waypoint overlays
 * for the selected snippet on top of the snippet overlays. Suggestions and tapped points first set
 * a provisional snippet and focus. Asynchronous loads then replace that snippet only if its id is
 * still the one selected. Several properties expose the same focus and load-state objects under
 * different names, and onCleared cancels OAX work and unregisters the map content source.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.geo.GeocodedAddress
import com.zendelix.geo.Geocoder
import com.zendelix.geo.NominatimGeocoder
import com.zendelix.geo.TimeoutProvider
import com.zendelix.geo.ValidatingReverseGeocoder
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.ConnectivityUtils
import com.zendelix.showcase.livedata.MapContentLiveData
import com.zendelix.showcase.livedata.SingleLiveEvent
import com.zendelix.showcase.framework.OoiSnippetFactory as BuddyBeaconSnippetMapper
import com.zendelix.showcase.framework.extensions.toLocation
import com.zendelix.showcase.map.icon.BoundingBoxes
import com.zendelix.showcase.map.icon.MapFeature
import com.zendelix.showcase.map.icon.MapOverlayFactory
import com.zendelix.showcase.map.icon.OverlayCache

open class SnippetViewModel(application: Application) : AndroidViewModel(application) {

    enum class LoadState {
        IDLE,
        BUSY,
        ERROR,
    }

    /**
     * Gives the Nominatim geocoder built below a fixed connect timeout and read timeout, each
     * 5_000 ms.
     */
    private class Timeouts : TimeoutProvider {

        private val connectTimeoutMillis = 5_000

        private val readTimeoutMillis = 5_000

        override fun getConnectTimeout(): Int = connectTimeoutMillis

        override fun getReadTimeout(): Int = readTimeoutMillis
    }

    /**
     * The constructor used decides which field is set: exactly one of bbox and center is non-null,
     * and the other stays null.
     */
    open class FocusTarget {

        val bbox: BoundingBox?

        val center: ApiLocation?

        constructor(bbox: BoundingBox) {
            this.bbox = bbox
            this.center = null
        }

        constructor(center: ApiLocation) {
            this.bbox = null
            this.center = center
        }
    }

    /** A focus on a bounding box, under the name the planner uses. */
    class ZoomRequest(bbox: BoundingBox) : FocusTarget(bbox)

    /**
     * A snapshot for the map, built by buildViewState. The selected snippet is already merged into
     * snippets there, so snippets is never null, while segments and detailedObjects can be.
     */
    class ViewState(
        val snippets: Map<OoiSnippet, List<MapFeature>?>?,
        val segments: Map<Segment, List<MapFeature>?>?,
        val detailedObjects: Map<OoiDetailed, List<MapFeature>?>?,
    )

    protected val oax: OAX = OAX(application)

    /**
     * NominatimGeocoder is added first and ValidatingReverseGeocoder second. This class only calls
     * reverseGeocode on it, from addContextualSnippet.
     */
    private val requestClient: Geocoder = Geocoder.create()
        .addGeocoder(NominatimGeocoder(Timeouts()))
        .addGeocoder(ValidatingReverseGeocoder())

    protected val snippets: MutableSet<OoiSnippet> = mutableSetOf()

    private val snippetOverlays: MutableLiveData<Map<OoiSnippet, List<MapFeature>?>?> = MutableLiveData()

    private val selectedSnippet: MutableLiveData<OoiSnippet?> = MutableLiveData()

    private val segmentOverlays: MutableLiveData<Map<Segment, List<MapFeature>?>?> = MutableLiveData()

    private val detailedOverlays: MutableLiveData<Map<OoiDetailed, List<MapFeature>?>?> = MutableLiveData()

    /**
     * Seeded with a value so observers get a state before any source changes. Each source change
     * rebuilds the whole state from the current values of all four sources, not only the one that
     * changed.
     */
    private val viewState = MediatorLiveData<ViewState>().apply {
        value = buildViewState()
        addSource(snippetOverlays) {
            value = buildViewState()
        }
        addSource(selectedSnippet) {
            value = buildViewState()
        }
        addSource(segmentOverlays) {
            value = buildViewState()
        }
        addSource(detailedOverlays) {
            value = buildViewState()
        }
    }

    /**
     * The same event object is exposed read-only by getBounds and writable by getMutableBounds,
     * mutableZoomRequest and focusTargetHolder.
     */
    private val bounds: SingleLiveEvent<FocusTarget> = SingleLiveEvent()

    private var mapProvider: MapContentLiveData? = null

    /**
     * Starts as IDLE. BUSY is set before each network load and IDLE after it; this class itself
     * never sets ERROR.
     */
    private val loadState: MutableLiveData<LoadState?> = MutableLiveData(LoadState.IDLE)

    fun getSelectedSnippet(): OoiSnippet? {
        return selectedSnippet.value
    }

    fun getViewState(): LiveData<ViewState> {
        return viewState
    }

    fun getBounds(): LiveData<FocusTarget> {
        return bounds
    }

    protected fun getMutableBounds(): SingleLiveEvent<FocusTarget> {
        return bounds
    }

    /** The focus event, under the names the planner and its tour loader set it by. */
    protected val mutableZoomRequest: SingleLiveEvent<FocusTarget>
        get() = bounds

    internal val focusTargetHolder: SingleLiveEvent<FocusTarget>
        get() = bounds

    fun getLoadState(): LiveData<LoadState?> {
        return loadState
    }

    protected val mutableLoadState: MutableLiveData<LoadState?>
        get() = loadState

    /** The snippet loading state, under the name the planner screen reads. */
    val snippetState: LiveData<LoadState?>
        get() = loadState

    /**
     * Creates and registers the map content source on the first call, then caches it, so later
     * calls return the same registered instance. onCleared unregisters it.
     */
    fun getMapData(): LiveData<OverlayCache> = mapProvider ?: MapContentLiveData
        .factory
        .create(getApplication())
        .apply { register() }
        .also { mapProvider = it }

    // Suggestions

    fun showCoordinateSuggestion(coordinateSuggestion: CoordinateSuggestion) {
        val snippet = BuddyBeaconSnippetMapper.toSnippet(coordinateSuggestion)
        selectedSnippet.value = snippet

        val bbox = BoundingBoxes.boundsOfCoordinateSuggestion(coordinateSuggestion)
        bounds.value = FocusTarget(bbox)
    }

    fun showLocationSuggestion(locationSuggestion: LocationSuggestion) {
        val snippet = BuddyBeaconSnippetMapper.toSnippet(locationSuggestion)
        selectedSnippet.value = snippet

        val bbox = BoundingBoxes.boundsOfSuggestion(locationSuggestion)
        bounds.value = FocusTarget(bbox)
    }

    fun showOoiSuggestion(ooiSuggestion: OoiSuggestion) {
        val snippet = BuddyBeaconSnippetMapper.toSnippet(ooiSuggestion)
        selectedSnippet.value = snippet

        // If the suggestion has no bbox, a box is built around its single point instead.
        val bbox = ooiSuggestion.bbox
            ?: BoundingBox
                .builder()
                .points(CollectionUtils.wrap(ooiSuggestion.point))
                .build()
        bounds.value = FocusTarget(bbox)

        // Try to load a real snippet for this object
        if (!ConnectivityUtils.isNetworkAvailable(getApplication())) {
            // When offline, the provisional snippet and focus stay in place and loadState is not
            // touched.
            return
        }

        loadState.value = LoadState.BUSY

        oax.contents()
            .loadOoiSnippet(ooiSuggestion.id)
            .async { result ->
                loadState.value = LoadState.IDLE
                // IDLE is already set above, so a null result only keeps the provisional snippet
                // and does not leave the state BUSY.
                if (result == null) {
                    return@async
                }
                // The selection is replaced only when its id still equals the loaded one, so
                // anything selected while the load was running is kept, along with its focus.
                if (selectedSnippet.value?.id == result.id) {
                    selectedSnippet.value = result

                    val updatedBounds = BoundingBoxes.boundsOfSnippet(result)
                    bounds.value = FocusTarget(updatedBounds)
                }
            }
    }

    // Snippets

    fun addContextualSnippet(
        point: ApiLocation,
        withGeocoding: Boolean = true,
        onMap: Boolean = false,
        withElevation: Boolean = false,
    ) {
        // BUSY covers the coordinate conversion and, when it runs, the reverse geocoding. IDLE is
        // set at the end of whichever path finishes last.
        loadState.value = LoadState.BUSY

        oax.platformData()
            .convertCoordinate(point)
            .async { list ->
                val application = getApplication<Application>()
                // This first snippet carries no address. It is shown immediately and may be
                // replaced once geocoding returns.
                val snippet = BuddyBeaconSnippetMapper.toSnippet(
                    context = application,
                    point = point,
                    onMap = onMap,
                    points = list,
                    withElevation = withElevation,
                )
                selectedSnippet.value = snippet

                // The point itself is used as the focus, so the map centers on a location rather
                // than fitting a box.
                val singlePointBounds = point
                bounds.value = FocusTarget(singlePointBounds)

                // Resolve an address for the point and replace the snippet if it is still selected
                if (withGeocoding && ConnectivityUtils.isNetworkAvailable(getApplication())) {
                    oax.util()
                        .block<GeocodedAddress?> {
                            requestClient.reverseGeocode(snippet.point.toLocation())
                        }
                        .async { result ->
                            if (result != null) {
                                // The address-based snippet is given the first snippet's id, so
                                // the id check below compares against the snippet selected here.
                                val newSnippet = BuddyBeaconSnippetMapper.toSnippet(
                                    context = application,
                                    point = snippet.point,
                                    address = result,
                                    onMap = onMap,
                                    points = list,
                                    withElevation = withElevation,
                                )
                                    .newBuilder()
                                    .id(snippet.id)
                                    .build()
                                if (selectedSnippet.value?.id == newSnippet.id) {
                                    selectedSnippet.value = newSnippet
                                }
                            }
                            // IDLE is set whether or not an address was found.
                            loadState.value = LoadState.IDLE
                        }
                    // The early return leaves the IDLE update to the geocoding callback, so the
                    // state stays BUSY until the address lookup ends.
                    return@async
                }

                loadState.value = LoadState.IDLE
            }
    }

    fun addContextualSnippet(snippet: OoiSnippet, focus: Boolean = true) {
        // A snippet without a point is ignored entirely: nothing is selected and the focus does
        // not change.
        if (snippet.point != null) {
            selectedSnippet.value = snippet
            if (focus) {
                bounds.value = FocusTarget(snippet.point)
            }
        }
    }

    fun clearSelectedSnippet() {
        selectedSnippet.value = null
    }

    fun hasSelectedSnippet(): Boolean {
        return selectedSnippet.value != null
    }

    // Map features (custom overlays)

    fun setSnippetData(data: Map<OoiSnippet, List<MapFeature>?>?, focusBounds: BoundingBox? = null) {
        // The focus moves only when the previous overlays were null or empty, so replacing
        // existing data does not move the map. For example, a first call with data and bounds
        // focuses, but a second call with new bounds does not.
        val isEmpty = snippetOverlays.value.isNullOrEmpty()
        snippetOverlays.value = data
        if (focusBounds != null && isEmpty) {
            bounds.value = FocusTarget(focusBounds)
        }
    }

    fun setSnippetListData(data: List<OoiSnippet>?, focusBounds: BoundingBox?) {
        // Each snippet maps to null features, and equal snippets collapse into a single key.
        setSnippetData(data?.map { it to null }?.toMap(), focusBounds)
    }

    fun addSnippetData(data: Map<OoiSnippet, List<MapFeature>?>) {
        // Merges into a copy of the current overlays, and new entries overwrite equal keys. No
        // bounds are passed, so this path never moves the focus.
        val newList = snippetOverlays.value?.toMutableMap() ?: mutableMapOf()
        newList.putAll(data)
        setSnippetData(data = newList)
    }

    fun addSnippetList(data: List<OoiSnippet>) {
        addSnippetData(data.map { it to null }.toMap())
    }

    fun clearSnippetData() {
        snippetOverlays.value = null
    }

    fun setSegmentData(data: Map<Segment, List<MapFeature>?>?, focusBounds: BoundingBox? = null) {
        // Uses the same rule as setSnippetData: focus moves only if the segment overlays were null
        // or empty before.
        val isEmpty = segmentOverlays.value.isNullOrEmpty()
        segmentOverlays.value = data
        if (focusBounds != null && isEmpty) {
            bounds.value = FocusTarget(focusBounds)
        }
    }

    fun clearSegmentData() {
        segmentOverlays.value = null
    }

    fun setDetailedData(data: Map<OoiDetailed, List<MapFeature>?>?, focusBounds: BoundingBox? = null) {
        // Uses the same rule as setSnippetData: focus moves only if the detailed overlays were
        // null or empty before.
        val isEmpty = detailedOverlays.value.isNullOrEmpty()
        detailedOverlays.value = data
        if (focusBounds != null && isEmpty) {
            bounds.value = FocusTarget(focusBounds)
        }
    }

    fun setDetailedData(data: List<OoiDetailed>?, focusBounds: BoundingBox? = null) {
        setDetailedData(data?.map { it to null }?.toMap(), focusBounds)
    }

    fun addDetailedList(data: List<OoiDetailed>?) {
        // Replaces the detailed overlays with the given list, giving each object null features,
        // and passes no focus bounds.
        setDetailedData(data)
    }

    fun clearDetailedData() {
        detailedOverlays.value = null
    }

    // Clean up

    fun clearAll() {
        // Only the three overlay maps are cleared; the selected snippet and the last focus event
        // stay as they are.
        clearSnippetData()
        clearSegmentData()
        clearDetailedData()
    }

    // Private

    private fun buildViewState(): ViewState {
        val data = mutableMapOf<OoiSnippet, List<MapFeature>?>()

        // The order matters here. The selected snippet is written after the overlays, so if the
        // same snippet is also in snippetOverlays, its features are replaced by the waypoint
        // overlays.
        snippetOverlays.value?.let { data.putAll(it) }

        selectedSnippet.value?.let { snippet ->
            val application = getApplication<Application>()
            data[snippet] = MapOverlayFactory.createWaypointOverlays(application, null, snippet)
        }

        return ViewState(
            snippets = data,
            segments = segmentOverlays.value,
            detailedObjects = detailedOverlays.value,
        )
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels outstanding OAX requests, then unregisters the map source only if getMapData
        // created one.
        oax.cancel()
        mapProvider?.unregister()
    }
}
