/*
 * Records a track by listening to the route course manager's tracking-state, location and data
 * callbacks, and writing each batch of new locations into the track held by a TrackDetailLoader.
 * Each batch becomes a recorded segment followed by a one-point end marker. getTrackRecording must
 * run first, because it creates the composite live data that pairs the track with an optional
 * template route, and applyTemplateMode throws without it. TemplateLoader fetches an ooi and its
 * category tree, then either normalizes the geometry or requests navigation data; applyTemplate
 * turns the result into a RouteMatcher and the track's category. Saves happen on pause, on stop,
 * on the first data update and every two minutes of recorded time, and reverse geocoding fills
 * segment titles and addresses asynchronously.
 */
package com.zendelix.showcase.trackrecorder

import android.app.Application
import android.location.Location
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.datacollector.DataCollector
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.erzgebirge.R
import com.zendelix.units.PlaceholderBuilder
import com.zendelix.geo.ElevationClientBuilder
import com.zendelix.geo.GeocodedAddress
import com.zendelix.geo.NominatimGeocoder
import com.zendelix.geo.ValidatingReverseGeocoder
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.RouteCourse
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.navigation.matching.RouteMatcher
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.Block
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.navigation.NavigationQuery
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.chain
import com.zendelix.sdk.modules.RoutingModule
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.Distance
import com.zendelix.sdk.objects.ooi.Duration
import com.zendelix.sdk.objects.ooi.Elevation
import com.zendelix.sdk.objects.ooi.Waypoint
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.transform
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.extensions.findCategory
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.livedata.BroadcastLiveData
import com.zendelix.showcase.livedata.CompositeLiveData
import com.zendelix.showcase.livedata.UserMapsLiveData
import com.zendelix.showcase.livedata.SingleLiveEvent
import com.zendelix.showcase.livedata.TrackDetailLoader
import com.zendelix.showcase.viewmodel.SnippetViewModel.LoadState
import com.zendelix.showcase.navigation.NavigationSupport.isNavigationEnabled
import com.zendelix.showcase.framework.DebugLog
import com.zendelix.showcase.framework.extensions.FormatUtils
import com.zendelix.showcase.framework.extensions.formatCoordinateString
import com.zendelix.showcase.framework.extensions.indexOfSegment
import com.zendelix.showcase.framework.extensions.observeForeverOnce
import com.zendelix.showcase.framework.extensions.orNewBuilder
import com.zendelix.showcase.framework.extensions.routingSourcesFor
import com.zendelix.showcase.framework.extensions.toAddress
import com.zendelix.showcase.framework.extensions.toApiLocation
import com.zendelix.showcase.framework.extensions.toLocation
import com.zendelix.converter.ConverterFactory
import java.text.DateFormat
import java.util.Date
import kotlin.math.roundToInt

/**
 * Registers itself in both listener roles in init and removes both registrations in dispose. The
 * recorded track, the template, the save flags and the location/bundle snapshot are all instance
 * state that the callbacks below read and rewrite.
 */
class TrackRecordingController(
        val application: Application,
        private val routeCourseManager: RouteCourseManager
) : DataCollector.DataCollectorListener, RouteCourseManager.Listener {

    companion object

    // -----------------------------------------------------------------------------------------
    // region [Init]
    // -----------------------------------------------------------------------------------------

    private val sdkClient = OAX(application)

    /**
     * Stores the recorder mode chosen in applyTemplateMode and the active track id set when the
     * first track arrives; isRecording reads from it.
     */
    private val trackingSettings = TrackingSettings(application)

    /**
     * Chains a Nominatim reverse geocoder with a validating one; resolveSegmentAddress runs its
     * reverseGeocode inside an SDK block and handles the result asynchronously.
     */
    private val locationAddressResolver = ElevationClientBuilder.create()
            .add(NominatimGeocoder(application))
            .add(ValidatingReverseGeocoder())

    /**
     * Resuming from PAUSED adds a pause segment at the latest location, so the gap between pause
     * and resume is recorded as its own segment. PAUSED saves the track, and STOPPED saves and
     * then posts an EDIT_TRACK event. STARTED coming from any other state does nothing here.
     */
    override fun onStateChanged(previous: DataCollector.TrackingState, current: DataCollector.TrackingState) {
        when (current) {
            DataCollector.TrackingState.STARTED -> {
                if (previous == DataCollector.TrackingState.PAUSED) {
                    addSegment(true)
                }
            }
            DataCollector.TrackingState.PAUSED -> {
                saveTrack()
            }
            DataCollector.TrackingState.STOPPED -> {
                saveTrack {
                    // The loader's ooiId is preferred, with the loaded track's id as the fallback;
                    // the event can carry null when neither exists.
                    val id = trackRecording?.ooiId ?: trackRecording?.getValue()?.id
                    stateLiveData.setValue(RecordingState(RecordingState.RecordingAction.EDIT_TRACK, id))
                }
            }
            else -> {  /* pass */ }
        }
    }

    /**
     * Rewrites the segment currently being recorded from every location collected since the last
     * addSegment snapshot, together with its per-segment meta deltas and the trailing end marker.
     * It then recomputes the track metrics from the path summary. This only happens while tracking
     * is STARTED and a track is loaded.
     */
    override fun onLocationsUpdated(locations: List<Location>) {
        if (routeCourseManager.state != DataCollector.TrackingState.STARTED) return

        val track = trackRecording?.getValue() ?: return
        // A line needs at least two points, so single-location updates write nothing.
        if (locations.size < 2) return

        // The last segment of the path is always the one-point end marker, so the segment being
        // extended sits two from the end; for example, 4 segments give index 2. With an empty path
        // the index is -2, getOrNull finds nothing, and a new segment plus marker are appended.
        val segmentIndex = (track.path?.segments?.size ?: 0) - 2

        // Take only the new ones from the list of locations
        val updatedLocations = locations.takeLast(locations.size - (latestLocations?.size
                ?: 0).coerceAtMost(locations.size) + 1)
        // The updatedLocations list above takes the locations since the addSegment snapshot plus
        // one overlapping point. For example, 10 locations with a 6-item snapshot give takeLast(10
        // - 6 + 1) = takeLast(5), which is indices 5..9. With no snapshot it asks for size + 1, so
        // every location is used. A snapshot larger than the list is capped at its size, leaving
        // only the last location.
        var containsMockLocation = false
        val coordinates = mutableListOf<ApiLocation>()
        val times = mutableListOf<Long?>()
        var minAltitude: Double? = null
        var maxAltitude: Double? = null
        var maxSpeed: Float? = null
        for (location in updatedLocations) {
            // One mock fix anywhere in the batch marks the whole track through the
            // containsMockLocation property set below.
            containsMockLocation = containsMockLocation || location.isFromMockProvider
            coordinates.add(location.toApiLocation())
            // Non-positive timestamps are stored as null, so the times array still holds one entry
            // per collected location.
            times.add(location.time.takeIf { it > 0L })
            // Min/max altitude and max speed cover only this batch and stay null when no fix
            // reported them; speed is in m/s here and converted to km/h in the meta map.
            if (location.hasAltitude()) {
                minAltitude = if (minAltitude == null) location.altitude else Math.min(minAltitude, location.altitude)
                maxAltitude = if (maxAltitude == null) location.altitude else Math.max(maxAltitude, location.altitude)
            }
            if (location.hasSpeed()) {
                maxSpeed = if (maxSpeed == null) location.speed else Math.max(maxSpeed, location.speed)
            }
        }

        // Looks at the segment before the current one. If its last coordinate is more than 0.1
        // away (by distanceTo) from the first new coordinate, that coordinate is prepended so the
        // drawn line stays connected across the segment boundary.
        val lastCoordinateCurrentPath = track.path?.segments?.getOrNull(segmentIndex - 1)?.asGeoJson()?.joinedCoordinates()?.lastOrNull()
        val firstCoordinateNewSegment = coordinates.firstOrNull()
        if (lastCoordinateCurrentPath != null && firstCoordinateNewSegment != null
                && lastCoordinateCurrentPath.distanceTo(firstCoordinateNewSegment) > 0.1f) {
            coordinates.add(0, lastCoordinateCurrentPath)
        }

        // Transform data from collector to data which can be saved in a segment
        val data = latestBundle
        // Baseline totals from the latest addSegment snapshot, or 0 without one. The segment meta
        // stores current totals minus this baseline; for example, 1850 m now against 1200 m at the
        // snapshot gives a length of 650.
        val totalAscent = data?.totalAscent?.roundToInt() ?: 0
        val totalDescent = data?.totalDescent?.roundToInt() ?: 0
        val totalDistance = data?.totalDistance?.roundToInt() ?: 0
        // The baseline duration is converted to minutes, so it can be subtracted from
        // updatedMinutes below.
        val durationMinutes = data?.let { ConverterFactory.durationConverter.millisecondsToMinutes(it.trackedMilliseconds) } ?: 0.0
        val movingMilliseconds = data?.movedMilliseconds ?: 0L
        val movingDistance = data?.movedDistance ?: 0.0

        // The live totals from the route course manager; every delta below is measured against the
        // snapshot values read above.
        val updatedBundle = routeCourseManager.latestData

        val updatedMovingMilliseconds = updatedBundle.movedMilliseconds - movingMilliseconds
        // Negative distance deltas are clamped to 0, so a bundle that went backwards cannot
        // produce a negative speed.
        val updatedMovingDistance = (updatedBundle.movedDistance - movingDistance).coerceAtLeast(0.0)
        // Moving distance over moving seconds, in m/s. For example, 300 m over 120000 ms is 300 /
        // 120 = 2.5 m/s, which becomes 9 km/h in the meta map. Zero moving time yields 0 instead
        // of dividing by zero.
        val updatedMovingAverageSpeed = if (updatedMovingMilliseconds > 0) {
            updatedMovingDistance / ConverterFactory.durationConverter.millisecondsToSeconds(updatedMovingMilliseconds)
        } else {
            0.0
        }

        val updatedAscent = updatedBundle.totalAscent.roundToInt()
        val updatedDescent = updatedBundle.totalDescent.roundToInt()
        val updatedDistance = updatedBundle.totalDistance.roundToInt()
        val updatedMinutes = ConverterFactory.durationConverter.millisecondsToMinutes(updatedBundle.trackedMilliseconds)

        // Every delta is clamped at zero. The keys stored here become the segment meta that
        // Segment.from reads from the feature collection.
        val metaProperties = mapOf(
                "ascent" to (updatedAscent - totalAscent).coerceAtLeast(0),
                "descent" to (updatedDescent - totalDescent).coerceAtLeast(0),
                "length" to (updatedDistance - totalDistance).coerceAtLeast(0),
                "duration" to (updatedMinutes - durationMinutes).coerceAtLeast(0.0),
                "movingTime" to ConverterFactory.durationConverter.millisecondsToMinutes(updatedMovingMilliseconds).coerceAtLeast(0.0),
                "averageSpeed" to ConverterFactory.speedConverter.metersPerSecondToKilometersPerHour(updatedMovingAverageSpeed),
                "minAltitude" to minAltitude,
                "maxAltitude" to maxAltitude,
                "maxSpeed" to maxSpeed?.let { ConverterFactory.speedConverter.metersPerSecondToKilometersPerHour(it.toDouble()) }
        )

        // The segment geometry is rebuilt in full on every call, because coordinates span
        // everything since the segment began rather than only the newest fix.
        val segmentLine = LineString.builder()
                .coordinates(coordinates)
                .build()
        // The times array is attached to the feature through asFeature, in the same order as the
        // locations it came from.
        val segmentFeature = segmentLine.asFeature(buildTimesJson(times))
        val segmentFeatureCollection = GeoJsonFeatureCollection.builder()
                .features(listOf(segmentFeature))
                .set("meta", metaProperties)
                .build()

        // An existing segment at segmentIndex is rebuilt from the new collection and keeps its own
        // identity and meta builder. Otherwise a new RECORDED segment is created, starting at the
        // first new location.
        val currentSegment = track.path?.segments?.getOrNull(segmentIndex)
        val isNewSegment = currentSegment == null
        val updatedSegment: Segment = if (currentSegment != null) {
            currentSegment.newBuilder()
                    .from(segmentFeatureCollection)
                    .build()
        } else {
            val startLocation = updatedLocations.firstOrNull()
            val newSegment = Segment.builder()
                    .from(segmentFeatureCollection)
                    .meta(Segment.Meta.builder()
                            .point(startLocation?.toApiLocation())
                            .inputType(InputType.RECORDED)
                            .build())
                    .build()

            // The address lookup is asynchronous and later finds this segment again by id, so it
            // tolerates the path changing in between.
            if (startLocation != null) resolveSegmentAddress(newSegment, startLocation)
            newSegment
        }

        // The end marker is a single point at the last coordinate, carrying only the last
        // timestamp; listOfNotNull drops a null time.
        val endMarkerFeature = LineString.builder()
                .coordinates(listOfNotNull(coordinates.lastOrNull()))
                .build()
                .asFeature(buildTimesJson(listOfNotNull(times.lastOrNull())))
        val endMarkerFeatureCollection = GeoJsonFeatureCollection.builder()
                .features(listOf(endMarkerFeature))
                .build()

        val endMarkerSegment = Segment.builder()
                .from(endMarkerFeatureCollection)
                .meta(Segment.Meta.builder()
                        .point(coordinates.lastOrNull())
                        .inputType(InputType.RECORDED)
                        .build())
                .build()

        // For a new segment both parts are appended. Otherwise the segment and its marker are
        // replaced in place; for example, [A, B, M] with index 1 becomes [A, B', M'].
        val updatedPath = if(isNewSegment) {
            track.path.orNewBuilder()
                    .add(updatedSegment)
                    .add(endMarkerSegment)
                    .build()
        } else {
            track.path.orNewBuilder()
                    .replace(segmentIndex, updatedSegment)
                    .replace(segmentIndex + 1, endMarkerSegment)
                    .build()
        }

        // The metrics come from the summary that the rebuilt path exposes, not from the bundle, so
        // they reflect every segment. Missing min/max altitudes are written as 0.
        val summary = updatedPath.meta.summary
        val updatedMetrics = (track.metrics.orNewBuilder())
                .length(summary.trackDistance.roundToInt())
                .distance(Distance.builder()
                        .track(summary.trackDistance.roundToInt())
                        .total(summary.length.roundToInt())
                        .build())
                .duration(Duration.builder()
                        .moving(summary.movingTime)
                        .minimal(summary.duration)
                        .build())
                .elevation(Elevation.builder()
                        .ascent(summary.ascent.roundToInt())
                        .descent(summary.descent.roundToInt())
                        .maxAltitude((summary.maxAltitude ?: 0.0).roundToInt())
                        .minAltitude((summary.minAltitude ?: 0.0).roundToInt())
                        .build())
                .build()

        // The short text is null outside developer mode. rawGeoJson holds all original collector
        // locations, and the track's point is set to the segment start only when this call created
        // the first segment of a track without a point.
        trackRecording?.applyDetailed(track.newBuilder()
                .path(updatedPath)
                .metrics(updatedMetrics)
                .texts(track.texts.orNewBuilder().shortText(buildStatsText(routeCourseManager.latestData)).build())
                .set("containsMockLocation", containsMockLocation)
                .rawGeoJson(LineString.builder()
                        .coordinates(routeCourseManager.originalLocations.map { it.toApiLocation() })
                        .build())
                .point(if (track.point == null && isNewSegment) updatedSegment.meta.point else track.point)
                .build())

        // A recorded pause segment with at least two points is followed by a new segment
        if ((segmentLine.coordinates?.size ?: 0) >= 2 && updatedSegment.meta?.isPauseSegment == true) {
            // A pause segment from addSegment(true) starts as one point. Once a location update
            // has extended it to two or more, the pause bridge is complete, so a regular segment
            // is opened; that call also re-snapshots the bundle and locations.
            addSegment()
        }
    }

    /**
     * Saves on the first data update after tracking starts, then whenever the recorded seconds are
     * a multiple of 120. For example, 240500 ms gives 240 s and 240 % 120 == 0, so the track is
     * saved.
     */
    override fun onDataUpdated(data: DataCollectorBundle) {
        val routeCourseIsTracking = routeCourseManager.state == DataCollector.TrackingState.STARTED
        if (!routeCourseIsTracking) return

        val initialSave = !initialSaveDone

        // The integer division truncates to whole seconds, so several updates within the same
        // matching second all pass this test.
        if (initialSave || (data.recordedMilliseconds / 1000) % 120L == 0L) {
            if (initialSave) {
                DebugLog.logDebug("javaClass", "Initial save of the track object")
            }
            // The wasSaved flag stops repeat saves within one matching second; it is cleared as
            // soon as an update falls outside that second.
            if (!wasSaved) {
                // Save the track in an interval of two minutes
                saveTrack()
                wasSaved = true
                initialSaveDone = true
            }
        } else {
            // Re-arms the two-minute save for the next multiple of 120 seconds.
            wasSaved = false
        }
    }

    /**
     * Losing the route clears the template, which also removes the route matcher through
     * applyTemplate(null). clearTemplate throws if getTrackRecording has not yet created the live
     * data.
     */
    override fun onRouteChanged(oldRoute: GeoJson?, newRoute: GeoJson?, destinationReached: Boolean) {
        if (newRoute == null) {
            clearTemplate()
        }
    }

    // -----------------------------------------------------------------------------------------
    // endregion
    // -----------------------------------------------------------------------------------------

    // -----------------------------------------------------------------------------------------
    // region [Listener]
    // -----------------------------------------------------------------------------------------

    private val stateLiveData = SingleLiveEvent<RecordingState>()
    /**
     * Only the STOPPED transition posts to this stream, carrying the id of the track to edit.
     */
    fun getRecordingState(): LiveData<RecordingState> = stateLiveData

    // -----------------------------------------------------------------------------------------
    // endregion
    // -----------------------------------------------------------------------------------------

    // -----------------------------------------------------------------------------------------
    // region [Status]
    // -----------------------------------------------------------------------------------------

    private val statusLiveData = MutableLiveData<LoadState>()
    /**
     * Reports BUSY while a template loads or reloads, ERROR when the loader emits null, and IDLE
     * otherwise.
     */
    fun getStatus(): LiveData<LoadState> = statusLiveData

    // -----------------------------------------------------------------------------------------
    // endregion
    // -----------------------------------------------------------------------------------------

    private val developerSettings = OAApplication.getDeveloperSettings(application)

    // -----------------------------------------------------------------------------------------
    // region [CategoryTree]
    // -----------------------------------------------------------------------------------------

    private val defaultTree = CategoryTree.builder()
            .id("5643")
            .title("")
            .ooiType(OoiType.TRACK)
            .routing(RoutingModule.DEFAULT_ROUTING)
            .build()
    /**
     * Starts as defaultTree. onTrackTreeLoaded replaces it only while it is still that default,
     * and applyTemplate overrides it unconditionally. saveTrack writes it onto the track, and
     * getTrackRecording passes its title and id to the loader.
     */
    private var currentCategory: CategoryTree = defaultTree

    /**
     * The track category tree loads asynchronously, so currentCategory may still be the default
     * when getTrackRecording builds the loader arguments.
     */
    init {
        statusLiveData.value = LoadState.IDLE

        sdkClient.routing().loadTree(OoiType.TRACK).async { onTrackTreeLoaded(it) }

        // The casts pick which registerListener overload receives this, because the class
        // implements both listener interfaces.
        routeCourseManager.registerListener(this as DataCollector.DataCollectorListener)
        routeCourseManager.registerListener(this as RouteCourseManager.Listener)
    }

    /**
     * Picks the tree's first category, or that category's first child if it has one. The choice is
     * applied to the track when one is already loaded; otherwise it is only kept for
     * getTrackRecording and saveTrack.
     */
    private fun onTrackTreeLoaded(categoryTree: CategoryTree?) {
        if (currentCategory != defaultTree) {
            // A category was already set
            return
        }

        var trackCategory = categoryTree?.categories?.firstOrNull()
        trackCategory?.categories?.firstOrNull()?.let { trackCategory = it }

        trackCategory?.let { category ->
            currentCategory = category
            val track = trackRecording?.getValue() ?: return
            trackRecording?.applyDetailed(track.newBuilder().category(currentCategory).build())
        }
    }

    // -----------------------------------------------------------------------------------------
    // endregion
    // -----------------------------------------------------------------------------------------

    // -----------------------------------------------------------------------------------------
    // region [Template]
    // -----------------------------------------------------------------------------------------

    enum class TemplateMode {
        /** There's no template at all */
        NONE,
        /**
         * The template geometry is normalized locally and used without any routing request.
         */
        TEMPLATE,
        /**
         * The template is turned into navigation data by the navigation service, using the
         * category's routing profile and default speed.
         */
        NAVIGATION
    }

    /**
     * Clear the data needed for a navigation. Internally this sets the template mode
     * to [TemplateMode.NONE].
     */
    fun clearTemplate() {
        // A null id removes any loader, sets IDLE and applies a null template, which also clears
        // the route matcher.
        applyTemplateMode(TemplateMode.NONE, null)
    }

    /**
     * Load some data to be used as template or navigation.
     */
    fun setTemplateMode(templateMode: TemplateMode, templateId: String, deleteSource: Boolean) {
        // Kept separate from clearTemplate so that only callers with a real id can request a load
        // or ask for the source to be deleted.
        applyTemplateMode(templateMode, templateId, deleteSource)
    }

    /**
     * Actually load the template for that id, either as a straight loader or as a route.
     */
    private fun applyTemplateMode(templateMode: TemplateMode, templateId: String?, deleteSource: Boolean = false) {
        // The composite live data only exists after getTrackRecording, so calling this earlier
        // throws IllegalStateException.
        val templateLiveData = templateLiveData ?: throw IllegalStateException("Method must only be called after track() was called")

        // The same mode and id is a no-op, so retrying a failed load must go through
        // reloadTemplate. With no loader present the comparison is false, so clearing always
        // proceeds.
        if ((templateLoader?.templateMode == templateMode) && (templateLoader?.templateId == templateId)) {
            return
        }

        // The mode is stored before loading, so it is already recorded even if the load later
        // fails.
        trackingSettings.setRecorderMode(templateMode)

        // The field is cleared and the old loader detached before the new one is attached, so a
        // late result from the old loader cannot overwrite the new template.
        templateLoader?.let {
            templateLoader = null
            it.unregister()
            templateLiveData.removeSource(it)
        }

        val loader: TemplateLoader?

        if (templateId != null) {
            // Status stays BUSY until the loader's first emission arrives through the source added
            // below.
            statusLiveData.value = LoadState.BUSY

            loader = TemplateLoader(application, templateMode, templateId, deleteSource)
            templateLoader = loader
            loader.register()
        } else {
            statusLiveData.value = LoadState.IDLE

            loader = null
            templateLoader = null
        }

        // Each emission updates the status and applies the template; a null result both reports
        // ERROR and clears the template and route matcher. Without a loader the template is
        // cleared right away.
        loader?.let { loader ->
            templateLiveData.addSource(loader) { templateResult ->
                statusLiveData.value = if (templateResult == null) LoadState.ERROR else LoadState.IDLE
                applyTemplate(templateResult)
            }
        } ?: run {
            applyTemplate(null)
        }
    }

    /**
     * Try again to load the template
     */
    fun reloadTemplate() {
        // Does nothing when no template is active; the new result arrives through the source
        // registered in applyTemplateMode.
        templateLoader?.let { loader ->
            statusLiveData.value = LoadState.BUSY
            loader.refreshData()
        }
    }

    /**
     * Non-null only while a template id is active; it is replaced or cleared by applyTemplateMode
     * and dispose.
     */
    private var templateLoader: TemplateLoader? = null
    /**
     * Created once by getTrackRecording and shared with every later caller until dispose resets
     * it.
     */
    private var templateLiveData: CompositeLiveData<TrackTemplatePair>? = null

    /**
     * Repeat calls return the existing live data and ignore their arguments. The first call
     * creates the track loader with a date-stamped title, the current category and allowed_to_sync
     * set to false, then wraps it in the composite that also carries the template.
     */
    fun getTrackRecording(trackId: String?, startRecording: Boolean): LiveData<TrackTemplatePair> {
        templateLiveData?.let { return it }

        val arguments = Bundle().apply {
            putString("title", PlaceholderBuilder.ofResource(application, R.string.default_title_tracking)
                    .putValue(DateFormat.getDateTimeInstance().format(Date())).text)
            putString("category_title", currentCategory.title)
            putString("category_id", currentCategory.id)
            putBoolean("allowed_to_sync", false)
        }

        val trackRecording = TrackDetailLoader(application, trackId, arguments).also {
            this.trackRecording = it
            it.register()
        }

        val compositeLiveData = CompositeLiveData<TrackTemplatePair>(application).also {
            templateLiveData = it
        }

        // The existing template is kept whenever a new track value arrives. The flag wasEmpty is
        // true only while the composite has never held a value, so this block runs at most once,
        // on the first emission, and only if that emission carries a track.
        compositeLiveData.addSource(trackRecording) { track ->
            val wasEmpty = compositeLiveData.value == null
            compositeLiveData.setValue(TrackTemplatePair(track, compositeLiveData.value?.template))
            if (wasEmpty && track != null) {
                trackingSettings.setActiveTrackId(track.id)
                if (trackId != null) {
                    // Reopening an existing track restores the collector totals and locations from
                    // its path in PAUSED state, instead of starting from zero.
                    recoverTrackingState(track, DataCollector.TrackingState.PAUSED)
                }
                if (startRecording) {
                    routeCourseManager.start()
                }
            }
        }

        // Registered after the source is added, so the first track emission goes through the
        // handler above.
        compositeLiveData.register()

        return compositeLiveData
    }

    /**
     * Stop all liveData objects and dispose them.
     */
    fun dispose() {
        // Unregisters both listener roles, drops the addSegment snapshot, detaches every loader
        // and cancels pending SDK requests; a later getTrackRecording builds fresh loaders.
        routeCourseManager.unregisterListener(this as DataCollector.DataCollectorListener)
        routeCourseManager.unregisterListener(this as RouteCourseManager.Listener)
        latestBundle = null
        latestLocations = null

        templateLiveData?.unregister()
        templateLiveData = null
        trackRecording?.unregister()
        trackRecording = null
        templateLoader?.unregister()
        templateLoader = null

        sdkClient.cancel()
    }

    /**
     * Either side may be null: the track before loading, and the template when none is active.
     */
    class TrackTemplatePair(val track: Track?, val template: GeoJsonFeatureCollection?)

    /**
     * Emits TemplateData for templateId, or null when the ooi is not a tour or track, its category
     * is missing from the tree, or the result is null. deleteSource removes the source ooi after a
     * successful load.
     */
    private class TemplateLoader(application: Application, val templateMode: TemplateMode, val templateId: String, private val deleteSource: Boolean) : BroadcastLiveData<TemplateData>(application) {

        override fun update() {
            load()
        }

        /**
         * Load whatever according to the users preferences about snapping and type of location
         * sources.
         */
        private fun load() {
            // Set only when navigation is enabled and developer mode is on; it is captured by the
            // closure below and reaches onLoaded as routeInput.
            var debugInput: GeoJson? = null

            // Nothing loads until a usable map configuration arrives. After that the steps are:
            // load the ooi, load the category tree for its type, build either a local or a
            // navigation request, and pass the result to onLoaded.
            observeMapSources { mapSources ->
                oa.contents()
                        .loadOoi(templateId)
                        .chain { track ->
                            loadTreeFor(track)
                        }
                        .chain { templateOoiAndTree: Pair<OoiDetailed, CategoryTree> ->
                            val geoJson: GeoJson = when (templateOoiAndTree.first.type) {
                                // Only tours and tracks carry usable geometry; any other type ends
                                // the chain with a null result, which applyTemplateMode reports as
                                // ERROR.
                                OoiType.TOUR -> (templateOoiAndTree.first as Tour).geoJson
                                OoiType.TRACK -> (templateOoiAndTree.first as Track).geoJson
                                else -> return@chain ResultRequest(null)
                            }
                            val templateOoi = templateOoiAndTree.first
                            val categoryTree = templateOoiAndTree.second

                            // The template's category must exist in the tree loaded for its type,
                            // because the routing profile and speed come from it.
                            val category = categoryTree.findCategory(templateOoi.category.id)
                                    ?: return@chain ResultRequest(null)

                            if (isNavigationEnabled(application)) {
                                val appSettings = OAApplication.getDeveloperSettings(application)
                                if (appSettings != null && appSettings.isDeveloperMode) {
                                    debugInput = geoJson
                                }
                            }

                            val request: BaseRequest<Pair<GeoJsonFeatureCollection, CategoryTree>?>

                            if (templateMode == TemplateMode.NAVIGATION) {
                                // The developer setting can skip snapping to the road network;
                                // without settings, snapping stays on.
                                val skipSnapping = OAApplication.getDeveloperSettings(application.applicationContext)?.isSkipNavigationSnapToNetwork ?: false
                                val navigationQueryBuilder = NavigationQuery.builder()
                                        .sources(mapSources)
                                        .profile(category.routing?.routingProfile)
                                        .speed(category.routing?.speed?.default)
                                        .skipSnapToNetwork(skipSnapping)
                                        .fallbackLanguageCode(NavigationUtils.fallbackLanguage(application))
                                // The quantity format is set only when NavigationUtils supplies
                                // one; otherwise the builder's default applies.
                                NavigationUtils.navigationQuantityFormat(application.applicationContext)?.let { navigationQueryBuilder.quantityFormat(it) }
                                val navigationQuery = navigationQueryBuilder.build()

                                // For the user's own content that is not yet synced and whose
                                // geometry has crossing features, the local geometry itself is
                                // sent, with snapping forced off. Every other case requests
                                // navigation by the ooi id.
                                if (RepositoryManager.instance(application).utils().isOwnedContent(templateOoi)) {
                                    if (RepositoryManager.instance(application).utils().isUnsyncedContent(templateOoi)) {
                                        if (NavigationUtils.containsCrossingFeatures(geoJson)) {
                                            val fixedRoutingQuery = navigationQuery.newBuilder()
                                                    .skipSnapToNetwork(true)
                                                    .build()
                                            return@chain oa.navigation().loadNavigationGeoJson(geoJson, fixedRoutingQuery)
                                                    .transform { navigationData ->
                                                        Pair(navigationData, category)
                                                    }
                                        }
                                    }
                                    request = oa.navigation().loadNavigationGeoJson(templateOoi.id, navigationQuery)
                                            .transform { navigationData ->
                                                Pair(navigationData, category)
                                            }
                                } else {
                                    request = oa.navigation().loadNavigationGeoJson(templateOoi.id, navigationQuery)
                                            .transform { navigationData ->
                                                Pair(navigationData, category)
                                            }
                                }
                            } else {
                                // Template mode needs no request: the geometry is normalized
                                // locally and wrapped in an already-resolved ResultRequest.
                                val normalizedGeoJson = GeoJsonUtils.normalize(geoJson)
                                request = ResultRequest(Pair(normalizedGeoJson, category))
                            }

                            request
                        }
                        .async { result: Pair<GeoJsonFeatureCollection, CategoryTree>? ->
                            onLoaded(result, debugInput, mapSources)
                        }
            }
        }

        /**
         * Loads the tree for the ooi's own type, so tours and tracks each find their category in
         * the matching tree.
         */
        private fun loadTreeFor(ooi: OoiDetailed): BaseRequest<Pair<OoiDetailed, CategoryTree>> {
            val request = oa.routing().loadTree(ooi.type)

            return request.transform { categoryTree ->
                Pair(ooi, categoryTree)
            }
        }

        /**
         * A null result emits null. Otherwise the developer inputs are attached as extra
         * properties: the raw route, the profile, the speed and the comma-joined raw source
         * values. The source is deleted only after the value is set.
         */
        private fun onLoaded(template: Pair<GeoJsonFeatureCollection, CategoryTree>?, routeInput: GeoJson?, mapSources: Set<RoutingModule.RoutingSource>) {
            if (template?.first == null) {
                setValue(null)
            } else {
                var newGeoJson = template.first
                val category = template.second

                if (routeInput != null) {
                    newGeoJson = newGeoJson.newBuilder()
                            .set("inputRoute", routeInput)
                            .set("inputProfile", category.routing?.routingProfile)
                            .set("inputSpeed", category.routing?.speed?.default)
                            .set("inputSources", mapSources.joinToString(",") { it.mRawValue })
                            .build()
                }

                setValue(TemplateData(newGeoJson, category))

                // The id is deleted from both the track and the tour repositories because the ooi
                // type is not checked here; both deletions run asynchronously with no callback.
                if (deleteSource) {
                    RepositoryManager.instance(application).tracks
                            .deleteByIds(CollectionUtils.wrap(templateId))
                            ?.async(null)
                    RepositoryManager.instance(application).tours
                            .deleteByIds(CollectionUtils.wrap(templateId))
                            ?.async(null)
                }
            }
        }

        /**
         * Uses observeForeverOnce on the user maps data. When the config is null or no offline map
         * exists for the current location, the callback is never invoked and the loader emits
         * nothing.
         */
        private fun observeMapSources(callback: (Set<RoutingModule.RoutingSource>) -> Unit) {
            UserMapsLiveData.getInstance(application).observeForeverOnce(Observer { serverConfig ->
                if (serverConfig == null) {
                    return@Observer
                }

                val configuration = serverConfig.createOfflineMapForCurrent(application) ?: return@Observer
                callback.invoke(configuration.routingSourcesFor())
            })
        }

    }

    /**
     * The category travels with the geometry so applyTemplate can adopt it as the track category.
     */
    class TemplateData(val featureCollection: GeoJsonFeatureCollection, val category: CategoryTree)

    // -----------------------------------------------------------------------------------------
    // endregion
    // -----------------------------------------------------------------------------------------

    // -----------------------------------------------------------------------------------------
    // region [TrackRecording]
    // -----------------------------------------------------------------------------------------

    private var trackRecording: TrackDetailLoader? = null

    /**
     * Try to attach the image to the current track.
     */
    fun attachImage(image: Image): Boolean {
        // Returns false when no track loader exists or addImage does not report success.
        return trackRecording?.addImage(image) == true
    }

    /**
     * Changes only the loader's value; in this class only saveTrack calls saveChanges.
     */
    fun onTrackUpdated(data: Track) {
        trackRecording?.applyDetailed(data)
    }

    fun isRecording() = trackingSettings.isRecording()

    /**
     * One-shot event emitted after a stop; trackId may be null when the track has no id yet.
     */
    class RecordingState(val action: RecordingAction, val trackId: String?) {
        enum class RecordingAction {
            EDIT_TRACK
        }
    }

    // -----------------------------------------------------------------------------------------
    // endregion
    // -----------------------------------------------------------------------------------------

    // -----------------------------------------------------------------------------------------
    // region [RouteMatcher]
    // -----------------------------------------------------------------------------------------

    private fun applyTemplate(template: TemplateData?) {
        // Does nothing before getTrackRecording. A route matcher is installed only when navigation
        // is enabled and a template exists; otherwise the matcher is cleared.
        val templateLiveData = templateLiveData ?: return

        val appIsNavigationEnabled = isNavigationEnabled(application)
        val newRouteMatcher = if (appIsNavigationEnabled && template != null) RouteMatcher(template.featureCollection) else null

        routeCourseManager.setRouteMatcher(newRouteMatcher)

        val oldValue = templateLiveData.value
        // Replaces only the template half of the pair, keeping the current track.
        templateLiveData.setValue(TrackTemplatePair(oldValue?.track, template?.featureCollection))

        if (template != null) {
            // The template's category is adopted with its type forced to TRACK and applied to the
            // loaded track. A null template keeps the previous category.
            this.currentCategory = template.category.newBuilder().ooiType(OoiType.TRACK).build()
            trackRecording?.getValue()?.let { originalTrack ->
                val updatedTrack = originalTrack.newBuilder().category(currentCategory).build()
                onTrackUpdated(updatedTrack)
            }
        }
    }

    // -----------------------------------------------------------------------------------------
    // endregion
    // -----------------------------------------------------------------------------------------

    // -----------------------------------------------------------------------------------------
    // region [Recording]
    // -----------------------------------------------------------------------------------------

    private var wasSaved = false
    /**
     * Stays true for the controller's lifetime after the first save; wasSaved above only guards
     * the current two-minute second.
     */
    private var initialSaveDone = false

    /**
     * Replaces the end marker of the current path with a new segment at the latest location
     * and adds a new end marker after it.
     */
    fun addSegment(isPauseSegment: Boolean = false): Segment? {
        // Needs at least a segment and its end marker. The end marker is replaced by a new
        // one-point segment at the latest location, and a fresh marker is appended; for example,
        // [A, M] becomes [A, S, M']. The next location update then extends S, because it sits two
        // from the end.
        val track = trackRecording?.getValue() ?: return null
        val segmentCount = track.path?.segments?.size ?: 0
        if (segmentCount < 2) return null

        val latestData = routeCourseManager.latestData
        val latestLocations = routeCourseManager.latestLocations
        // Returns null when the collector has no locations yet, leaving the path unchanged.
        val location = latestLocations.lastOrNull() ?: return null

        val apiLocation = location.toApiLocation()
        val segmentLine = LineString.builder()
                .coordinates(listOf(apiLocation))
                .build()
        val segmentFeatureCollection = GeoJsonFeatureCollection.builder()
                .features(listOf(segmentLine.asFeature(buildTimesJson(listOfNotNull(location.time)))))
                .build()

        val segment = Segment.builder()
                .from(segmentFeatureCollection)
                .meta(Segment.Meta.builder()
                        .point(apiLocation)
                        .inputType(InputType.RECORDED)
                        .isPauseSegment(isPauseSegment)
                        .build())
                .build()

        // The marker shares the same one-point geometry but has no pause flag, so only the real
        // segment is marked as a pause.
        val endMarkerSegment = Segment.builder()
                .from(segmentFeatureCollection)
                .meta(Segment.Meta.builder()
                        .point(apiLocation)
                        .inputType(InputType.RECORDED)
                        .build())
                .build()

        trackRecording?.applyDetailed(track.newBuilder()
                .path(track.path.orNewBuilder()
                        .replace(segmentCount - 1, segment)
                        .add(endMarkerSegment)
                        .build())
                .build())

        // These snapshots become the baseline for the next onLocationsUpdated: its meta deltas are
        // measured from latestData, and its new locations start after this list.
        latestBundle = latestData
        this.latestLocations = latestLocations

        resolveSegmentAddress(segment, location)
        return segment
    }

    /**
     * Produces an object of the form {"times": [...]} in which null entries are kept, so positions
     * still line up with the coordinates.
     */
    private fun buildTimesJson(times: List<Long?>): ObjectNode {
        return ObjectMappers.getSharedMapper().createObjectNode()
                .putPOJO("times", times)
    }

    /**
     * Restore the state of the route course manager from the given track.
     */
    private fun recoverTrackingState(track: Track, state: DataCollector.TrackingState) {
        // Rebuilds a collector bundle from the saved path. Totals, altitude range, max speed and
        // the durations come from the summary; instantaneous values are zeroed. Altitude and
        // bearing come from the last location that has them, and the position from the last
        // location, or 0 when there is none.
        val locations: List<Location> = track.path?.asGeoJson()?.joinedCoordinates()?.map { it.toLocation() }
                ?: mutableListOf()

        val bundle = DataCollectorBundle()
        bundle.totalAscent = track.path.meta.summary.ascent
        bundle.totalDescent = track.path.meta.summary.descent
        bundle.totalDistance = track.path.meta.summary.length
        bundle.minAltitude = track.path.meta.summary.minAltitude ?: 0.0
        bundle.maxAltitude = track.path.meta.summary.maxAltitude ?: 0.0
        bundle.currentAltitude = locations.lastOrNull { it.hasAltitude() }?.altitude ?: 0.0
        bundle.currentSpeed = 0.0
        bundle.maxSpeed = track.path.meta.summary.maxSpeed ?: 0.0
        bundle.averageSpeed = 0.0
        bundle.totalAverageSpeed = 0.0
        bundle.acceleration = 0.0
        bundle.minutesPerMeter = 0.0
        bundle.averageMinutesPerMeter = 0.0
        bundle.metersPerMinute = 0.0
        bundle.averageMetersPerMinute = 0.0
        bundle.climbRate = 0.0
        bundle.bearing = locations.lastOrNull { it.hasBearing() }?.bearing ?: 0.0f
        // The summary stores minutes while the bundle needs milliseconds, so both durations are
        // converted here.
        bundle.trackedMilliseconds = ConverterFactory.durationConverter.minutesToMilliseconds(track.path.meta.summary.duration)
        bundle.movedMilliseconds = ConverterFactory.durationConverter.minutesToMilliseconds(track.path.meta.summary.movingTime)
        bundle.pausedMilliseconds = 0L
        bundle.gpsAccuracy = 0.0f
        bundle.gpsSignalStrength = 0
        bundle.latitude = locations.lastOrNull()?.latitude ?: 0.0
        bundle.longitude = locations.lastOrNull()?.longitude ?: 0.0

        routeCourseManager.recoverState(bundle, locations, state)
    }

    // -----------------------------------------------------------------------------------------
    // endregion
    // -----------------------------------------------------------------------------------------

    // -----------------------------------------------------------------------------------------
    // region [Waypoints]
    // -----------------------------------------------------------------------------------------

    /**
     * Adding a waypoint to the current track, taking the segmentId as base. Note that if a waypoint
     * already exists this will replace that waypoint.
     */
    fun addWaypoint(id: String, title: String, icon: WaypointIcon, description: String?) {
        // The id is a segment id; the waypoint is placed at that segment's point.
        updateWaypoint(id, title, icon, description)
    }

    /**
     * Remove the waypoint from the segment with the given id.
     */
    fun removeWaypoint(id: String) {
        // Passing a null icon means the old waypoint is removed and no new one is added.
        updateWaypoint(id, null, null, null)
    }

    /**
     * Update the waypoint on the index specified.
     */
    private fun updateWaypoint(segmentId: String, title: String?, icon: WaypointIcon?, description: String?) {
        // Looks the segment up by id and rewrites its meta. It then replaces the track waypoint
        // nearest to the segment's point when the segment already had an icon, and adds a new
        // waypoint when an icon is given.
        val oldTrack = trackRecording?.getValue() ?: return
        val oldPath = oldTrack.path ?: return

        val segmentIndex = oldPath.indexOfSegment(segmentId)
        if (segmentIndex < 0 || segmentIndex >= oldPath.segments.size) return

        val oldSegment = oldPath.segments[segmentIndex] ?: return

        var waypointTitle = title
        // A waypoint without a title gets the segment's formatted coordinates, or the
        // manual-waypoint string when the segment has no point.
        if (icon != null && waypointTitle == null) {
            waypointTitle = oldSegment.point?.formatCoordinateString(application)
                    ?: application.getString(R.string.manually_waypoint)
        }

        val newSegment = oldSegment.newBuilder()
                .meta(oldSegment.meta.orNewBuilder()
                        .title(waypointTitle)
                        .waypointIcon(icon?.name)
                        .waypointDescription(description)
                        .build())
                .build()

        val newWaypoints = oldTrack.waypoints.orEmpty().toMutableList()

        if (newSegment.point != null) {
            // Linear search for the waypoint nearest to the segment point. With distances 5, 40
            // and 2, the one at 2 is removed. Because the comparison is strict, the earliest of
            // equally near waypoints wins.
            if (oldSegment.meta?.waypointIcon != null) {
                // Remove the waypoint closest to the segment's point
                var closestWaypoint = newWaypoints.firstOrNull()
                var closestDistance = closestWaypoint?.point?.distanceTo(newSegment.point) ?: Float.MAX_VALUE
                for (waypoint in newWaypoints.drop(1)) {
                    val distance = waypoint.point.distanceTo(newSegment.point)
                    if (closestDistance.compareTo(distance) > 0) {
                        closestDistance = distance
                        closestWaypoint = waypoint
                    }
                }
                closestWaypoint?.let { newWaypoints.remove(it) }
            }

            if (icon != null) {
                newWaypoints.add(Waypoint.builder()
                        .title(waypointTitle)
                        .icon(icon)
                        .description(description)
                        .point(newSegment.point)
                        .build())
            }
        }

        // The updated segment and waypoints are applied together, so the track never holds one
        // change without the other.
        trackRecording?.applyDetailed(oldTrack.newBuilder()
                .path(oldPath.newBuilder().replace(segmentIndex, newSegment).build())
                .waypoints(newWaypoints)
                .build())
    }

    // -----------------------------------------------------------------------------------------
    // endregion
    // -----------------------------------------------------------------------------------------

    // -----------------------------------------------------------------------------------------
    // region [Stats]
    // -----------------------------------------------------------------------------------------

    private var latestLocations: List<Location>? = null
    /**
     * Both snapshots are taken by addSegment and used only by onLocationsUpdated; they are null
     * before the first addSegment and after dispose.
     */
    private var latestBundle: DataCollectorBundle? = null

    /**
     * Create a formatted Stats string using the provided DataCollectorBundle
     */
    private fun buildStatsText(bundle: DataCollectorBundle): String? {
        // Returns null outside developer mode, which leaves the track's short text unset.
        if (developerSettings?.isDeveloperMode != true) {
            return null
        }

        // A ratio that is shown below as a percentage; for example, 150 m of ascent over 3000 m
        // gives 0.05, displayed as 5 %.
        val ascentPerDistance = bundle.totalAscent / bundle.totalDistance

        return ("TotalDistance: " + FormatUtils.roundTo(bundle.totalDistance) + " m"
                + "\nTotalAscent: " + FormatUtils.roundTo(bundle.totalAscent) + " m"
                + "\nTotalDescent: " + FormatUtils.roundTo(bundle.totalDescent) + " m"
                + "\nMinAltitude: " + FormatUtils.roundTo(bundle.minAltitude) + " m"
                + "\nMaxAltitude: " + FormatUtils.roundTo(bundle.maxAltitude) + " m"
                + "\nAverageSpeed: " + FormatUtils.roundTo(ConverterFactory.speedConverter.metersPerSecondToKilometersPerHour(bundle.averageSpeed)) + " km/h"
                + "\nMaxSpeed: " + ConverterFactory.speedConverter.metersPerSecondToKilometersPerHour(bundle.maxSpeed) + " km/h"
                + "\nAscentPerDistance: " + FormatUtils.roundTo(ascentPerDistance * 100.0) + " %"
                )
    }

    // -----------------------------------------------------------------------------------------
    // endregion
    // -----------------------------------------------------------------------------------------

    // -----------------------------------------------------------------------------------------
    // region [Unused]
    // -----------------------------------------------------------------------------------------

    override fun onRouteCourseUpdated(routeCourse: RouteCourse) {
        // Unused
    }

    /**
     * Required by the listener interface; GPS signal changes do not affect the recorded track.
     */
    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {

    }

    /**
     * Required by the listener interface; speed thresholds do not affect the recorded track.
     */
    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {

    }

    // -----------------------------------------------------------------------------------------
    // endregion
    // -----------------------------------------------------------------------------------------

    // -----------------------------------------------------------------------------------------
    // region [Save]
    // -----------------------------------------------------------------------------------------

    private fun saveTrack(preventCollisions: Boolean = false, onMainThread: (() -> Unit)? = null) {
        // Tidies the path, stamps it as RECORDED, applies the current category and bbox, and then
        // saves with sync. The optional callback is passed to saveChanges and is run by it after
        // the save.
        val track = trackRecording?.getValue() ?: return
        val path = track.path ?: return
        val pathBuilder = path.newBuilder()

        val segmentIndex = (path.segments?.size ?: 0) - 1

        val lastCoordinates = path.segments?.getOrNull(segmentIndex)?.asGeoJson()?.joinedCoordinates()
        val secondLastCoordinates = path.segments?.getOrNull(segmentIndex - 1)?.asGeoJson()?.joinedCoordinates()
        // Drops the trailing end marker when it duplicates the previous one-point segment, for
        // example right after addSegment and before any new location. The check needs at least
        // three segments; for example, [A, S, M] with S and M within 0.1 becomes [A, S].
        if(segmentIndex > 1 && lastCoordinates?.size == 1 && secondLastCoordinates?.size == 1 && lastCoordinates.first().distanceTo(secondLastCoordinates.first()) <= 0.1f) {
            pathBuilder.remove(segmentIndex)
        }

        pathBuilder.meta(path.meta.orNewBuilder()
                .inputType(InputType.RECORDED)
                .build())

        // The path's own bbox is preferred, falling back to the track's existing bbox.
        trackRecording?.applyDetailed(track.newBuilder()
                .category(currentCategory)
                .bbox(path.bbox ?: track.bbox)
                .path(pathBuilder.build())
                .build())
        // The keepValue flag takes preventCollisions, which is false for every call in this class.
        trackRecording?.saveChanges(sync = true, keepValue = preventCollisions, callback = onMainThread)
    }

    // -----------------------------------------------------------------------------------------
    // endregion
    // -----------------------------------------------------------------------------------------

    // -----------------------------------------------------------------------------------------
    // region [Segment Resolver]
    // -----------------------------------------------------------------------------------------

    private fun resolveSegmentAddress(segment: Segment, location: Location) {
        // The reverse geocode runs inside an SDK block; a null address falls back to a
        // GeocodedAddress built from the raw location.
        val callback = sdkClient.util().block(Block {
            locationAddressResolver.reverseGeocode(location)
        })

        callback.async { address ->
            val addressToApply = address ?: GeocodedAddress(location)

            val oldTrack = trackRecording?.getValue() ?: return@async
            val oldPath = oldTrack.path ?: return@async

            // The path may have changed while geocoding, so the segment is found again by id, and
            // the result is dropped if the segment no longer exists.
            val segmentIndex = oldPath.indexOfSegment(segment.id)
            if (segmentIndex == -1) {
                return@async
            }
            val segmentToUpdate = oldPath.segments[segmentIndex] ?: return@async

            // An existing title is kept and only filled from the address when missing. The point
            // and address are always overwritten with this location's values.
            val newSegment = segmentToUpdate.newBuilder()
                    .meta(segmentToUpdate.meta.orNewBuilder()
                            .title(segmentToUpdate.meta?.title ?: addressToApply.name)
                            .point(location.toApiLocation())
                            .address(addressToApply.toAddress())
                            .build())
                    .build()

            // The track's point is taken from the first segment only when the track has none,
            // matching the rule used when the first segment is created.
            trackRecording?.applyDetailed(oldTrack.newBuilder()
                    .path(oldPath.newBuilder().replace(segmentIndex, newSegment).build())
                    .point(if (oldTrack.point == null && segmentIndex == 0) newSegment.meta.point else oldTrack.point)
                    .build())
        }
    }

    // -----------------------------------------------------------------------------------------
    // endregion
    // -----------------------------------------------------------------------------------------
}
