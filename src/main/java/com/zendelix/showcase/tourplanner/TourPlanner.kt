/*
 * Keeps the editable state of a planned tour: a path of segments, each starting at a point, plus
 * the selected routing category, profile and speed. Most undoable edits first push a HistoryState
 * through snapshotTour, then build a new TourPath and hand it to applyPath, which merges it into
 * the tour held by the TourDetailLoader. Segments whose line must change are recomputed by
 * RouteTask, which reroutes the given indices one after another in the background and then applies
 * the result on the main thread. Load state, one-shot planner events, the category tree and exit
 * actions reach the UI through LiveData.
 */
package com.zendelix.showcase.tourplanner

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.erzgebirge.R
import com.zendelix.navigation.matching.RouteMatching
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.routing.RoutingQuery
import com.zendelix.sdk.api.sync.ToursRepository
import com.zendelix.sdk.modules.RoutingModule
import com.zendelix.sdk.modules.RoutingModule.RoutingSource
import com.zendelix.sdk.modules.contents.ContentsModule
import com.zendelix.sdk.mutate
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Routing
import com.zendelix.sdk.objects.geojson.edit.RoutingEngine
import com.zendelix.sdk.objects.geojson.edit.RoutingMode
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.Address
import com.zendelix.sdk.objects.ooi.MapOverlayType
import com.zendelix.sdk.objects.ooi.Waypoint
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.snippet.LocationSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.snippet.SegmentPointSnippetData
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.ConnectivityUtils
import com.zendelix.sdk.utils.extensions.findCategory
import com.zendelix.showcase.framework.OoiSnippetFactory as BuddyBeaconSnippetMapper
import com.zendelix.showcase.framework.extensions.applyRouting
import com.zendelix.showcase.framework.extensions.formatCoordinateString
import com.zendelix.showcase.framework.extensions.getTitle
import com.zendelix.showcase.framework.extensions.hasWaypointIcon
import com.zendelix.showcase.framework.extensions.indexOfSegment
import com.zendelix.showcase.framework.extensions.isSyncAllowed
import com.zendelix.showcase.framework.extensions.observeForeverOnce
import com.zendelix.showcase.framework.extensions.orNewBuilder
import com.zendelix.showcase.framework.extensions.routingSourcesFor
import com.zendelix.showcase.framework.extensions.setSyncAllowed
import com.zendelix.showcase.livedata.CompositeLiveData
import com.zendelix.showcase.livedata.GpxImportLoader
import com.zendelix.showcase.livedata.SingleLiveEvent
import com.zendelix.showcase.livedata.TourDetailLoader
import com.zendelix.showcase.livedata.UserMapsLiveData
import com.zendelix.showcase.map.offline.MapLayerPreferences
import com.zendelix.showcase.navigation.NavigationSupport
import com.zendelix.showcase.viewmodel.SnippetViewModel
import com.zendelix.showcase.viewmodel.SnippetViewModel.LoadState
import com.zendelix.showcase.viewmodel.SnippetViewModel.FocusTarget
import com.zendelix.showcase.tourplanner.WayTypes.isUserInputSegment
import com.zendelix.showcase.tourplanner.WayTypes.isUserInputType
import com.zendelix.showcase.tourplanner.WayTypes.toLineFeatureCollection
import com.zendelix.units.PlaceholderBuilder
import java.text.DateFormat
import java.util.Date
import java.util.Stack
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max

/**
 * Also listens to map layer preferences so routingSources follow the current offline map. The
 * listener is registered in init and unregistered in onCleared, so both calls must stay paired.
 */
class TourPlanner(application: Application) : SnippetViewModel(application),
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * One undo or redo entry. routingSpeed holds the user override, which may be null, and
     * defaultRoutingSpeed holds the category speed. undo and redo restore them into
     * routingSpeedOverride and routingSpeed respectively.
     */
    class HistoryState(
        val path: TourPath,
        val routingCategory: CategoryTree,
        val routingProfile: String,
        val routingSpeed: Double?,
        val defaultRoutingSpeed: Double
    )

    /**
     * exit picks CLOSE when an existing tour is edited and EDIT_TOUR otherwise. exitForFollowUp
     * picks one of the four remaining values from its two flags.
     */
    enum class ExitAction {
        CLOSE,
        EDIT_TOUR,
        NAVIGATION,
        NAVIGATION_DISCARD,
        USE_AS_TEMPLATE,
        USE_AS_TEMPLATE_DISCARD
    }

    /**
     * RouteTask posts the ROUTING_ERROR values from its background thread with postValue.
     * importGpx sets the GPX values on the main thread.
     */
    enum class PlannerEvent {
        ROUTING_ERROR,
        ROUTING_ERROR_NO_NETWORK,
        GPX_IMPORT_STARTED,
        GPX_IMPORT_FINISHED,
        GPX_IMPORT_ERROR_NOT_LOGGED_IN,
        GPX_IMPORT_ERROR_INVALID_FILE,
        GPX_IMPORT_ERROR_NO_NETWORK,
        GPX_IMPORT_ERROR_UNKNOWN
    }

    /**
     * snapshotTour trims undoStack from its oldest end until no more than this many entries
     * remain. redo pushes onto undoStack without trimming.
     */
    private val MAX_UNDO_STEPS = 25

    /**
     * java.util.Stack extends Vector, so index 0 is the oldest entry while push and pop act on the
     * newest.
     */
    private val undoStack = Stack<HistoryState>()
    private val redoStack = Stack<HistoryState>()

    /**
     * Caches addresses and altitudes for segment points and looks up missing ones. Its callbacks
     * re-apply the current path so applyPath can fold the new data into the tour.
     */
    private val locationDataCache: LocationDataCache

    /**
     * Decides whether new points are routed or drawn as manual lines, and which input type the
     * last segment gets. toggleRouting flips it.
     */
    private var routingEnabled = true

    private var routingMode = RoutingMode.ACTIVITY
    private var routingProfile: String = RoutingModule.DEFAULT_ROUTING.routingProfile
    /**
     * Category default speed. Every travelSpeed in this class resolves as the segment's own
     * routing speed (where one is read), then routingSpeedOverride, then this value.
     */
    private var routingSpeed: Double = RoutingModule.DEFAULT_ROUTING.speed.default
    private var routingSpeedOverride: Double? = null

    /**
     * Assigned in init before loadTour reads its title and id into the new tour's bundle.
     */
    private var routingCategory: CategoryTree

    /**
     * Groups of routing sources that queryRoutes tries in array order; the first group that yields
     * routes wins. observeRoutingSources rebuilds this array.
     */
    var routingSources: Array<Array<RoutingSource>> =
        arrayOf(arrayOf(RoutingSource.OSM))

    /**
     * Exposed read-only as exitActionData. It receives a value only after any pending save has
     * called back.
     */
    private val exitAction = SingleLiveEvent<ExitAction>()

    private val plannerEvents = SingleLiveEvent<PlannerEvent>()

    /**
     * Filled once the asynchronous loadTree call returns. selectCategoryForTour returns early
     * while it is empty.
     */
    private val categoryTreeData = MutableLiveData<CategoryTree>()

    /**
     * Seeded with the placeholder category in init. It is updated when a category is selected, and
     * by undo and redo only when the category actually changed.
     */
    private val categoryData = MutableLiveData<Category>()

    val exitActionData: LiveData<ExitAction> get() = exitAction

    val plannerEventData: LiveData<PlannerEvent> get() = plannerEvents

    val categoryTree: LiveData<CategoryTree> get() = categoryTreeData

    val category: LiveData<Category> get() = categoryData

    val vmRoutingEnabled: Boolean get() = routingEnabled

    val vmUndoAvailable: Boolean get() = undoStack.size > 0

    val vmRedoAvailable: Boolean get() = redoStack.size > 0

    /**
     * Builds one snippet per segment in path order, or an empty list while no tour or path is
     * loaded. A segment linked to an OOI reuses the matching loaded snippet, rebuilt with the
     * segment's id so it maps back to the segment. Every other segment gets a snippet made from
     * its index and its data.
     */
    val vmSnippets: List<OoiSnippet>
        get() {
            val segments = tourHolder?.value?.path?.segments ?: return listOf()

            return segments.mapIndexedNotNull { index, segment ->
                // If it's linked with an OOI, we'll replace it with the snippet
                val linkedSnippet = if (segment.meta?.ooi != null) {
                    // Only snippets added to snippets earlier can match here: from selectOoi,
                    // attachSnippet, or whatever fills snippetSources. Without a match the segment
                    // falls back to the generated snippet.
                    snippets.find { it.id == segment.meta.ooi.id }
                } else null

                if (linkedSnippet != null) {
                    linkedSnippet.newBuilder().id(segment.id).build()
                } else {
                    BuddyBeaconSnippetMapper.toSnippet(
                        getApplication(),
                        index,
                        segment
                    )
                }
            }
        }

    /**
     * The order matters. The cache callbacks read tourHolder only when they fire, and the
     * placeholder category is set first. The tree callback later replaces it with the tour's own
     * category, the last used one, or the first available one.
     */
    init {
        // Both callbacks re-apply the current path, so an address or elevation that arrives later
        // is merged into the tour. They do nothing while no tour is loaded.
        locationDataCache = LocationDataCache(application).apply {
            addressCallback = { tourHolder?.value?.path?.let { applyPath(it) } }
            elevationCallback = { tourHolder?.value?.path?.let { applyPath(it) } }
        }

        // Placeholder category with the default routing. loadTour and applyPath use it until the
        // category tree arrives.
        routingCategory = CategoryTree.builder()
            .id("5143")
            .title("")
            .ooiType(OoiType.TOUR)
            .routing(RoutingModule.DEFAULT_ROUTING)
            .build()

        categoryData.value = routingCategory

        // The callback arrives later. If no tour is loaded by then, selectCategoryForTour returns
        // at once, and loadTourForEditing calls it again after its load.
        oax.routing().loadTree(OoiType.TOUR).async { tree ->
            categoryTreeData.value = tree
            selectCategoryForTour()
        }

        // From now on, preference changes call onSharedPreferenceChanged. observeRoutingSources is
        // also run once right away so routingSources start from the current map.
        MapLayerPreferences.registerListener(application, this)
        observeRoutingSources()
    }

    /**
     * Releases what this view model started: the preference listener, the tour mediator, any
     * pending GPX import, and outstanding oax requests.
     */
    override fun onCleared() {
        super.onCleared()

        MapLayerPreferences.unregisterListener(getApplication(), this)
        tourMediator?.unregister()
        gpxImportTask?.unregister()

        oax.cancel()
    }

    /**
     * True only for a new plan. The loader must have an OOI id, have finished loading, and hold a
     * valid tour. Editing an existing tour always yields false.
     */
    fun vmCanSave(): Boolean {
        val holder = tourHolder ?: return false
        if (holder.ooiId == null) return false
        if (!holder.isLoaded() || editingExistingTour) return false

        return holder.value?.isValid() == true
    }

    /**
     * Whether an existing tour is being edited.
     */
    private var editingExistingTour = false

    private var gpxImportTask: GpxImportLoader? = null

    /**
     * Load an existing tour.
     *
     * @param tourId Used to identify the tour, or `null` to create a new one
     * @param userId Passed on to the load callback
     */
    fun loadTour(tourId: String? = null, userId: String? = null): LiveData<Tour?> {
        // Set before the early return, so a second call updates the editing flag even though it
        // gets the existing mediator back.
        this.editingExistingTour = (tourId != null)

        // Only one loader and mediator are created per view model. Later calls return the first
        // mediator whatever tourId they pass.
        this.tourMediator?.apply { return this }

        // The bundle carries values for a new tour: a title built from the default-title resource
        // with the current date and time, the current routing category's title and id, sync
        // switched off, and the plan flag.
        val editableTourHolder: TourDetailLoader = TourDetailLoader(
            getApplication(),
            tourId,
            Bundle().apply {
                putString(
                    "title", PlaceholderBuilder.ofResource(
                        getApplication(), R.string.default_tour_title
                    ).putFirst(
                        DateFormat.getDateTimeInstance().format(
                            Date()
                        )
                    ).text
                )

                putString("category_title", routingCategory.title)
                putString("category_id", routingCategory.id)

                // exit and exitForFollowUp switch sync on before saving.
                putBoolean("allowed_to_sync", false)

                putBoolean("is_plan", true)
            }).also { tourHolder = it }

        val mediator = CompositeLiveData<Tour?>(getApplication()).apply {
            // TourLoadCallback receives the mediator, this planner and userId. It reaches planner
            // state through the internal members below.
            addSource(editableTourHolder, TourLoadCallback(this, this@TourPlanner, userId))
            register()
        }

        this.tourMediator = mediator

        return mediator
    }

    /**
     * Loads the tour in edit mode and applies its path, waypoints and category.
     */
    private fun loadTourForEditing(tourId: String) {
        (oax.contents().mutate(params = mapOf("edit" to "true")) as ContentsModule)
            .loadTour(tourId).async { result ->
                val path = result?.path ?: return@async

                // Create a snapshot for undo before applying the loaded path
                snapshotTour()

                // The request passes the edit parameter, and a result without a path is ignored.
                // The snapshot means undo can return to the path held before the load. The loaded
                // path, waypoints and category are applied with reroute false. Then the category
                // is matched against the tree, and the last segment's input type is aligned with
                // routingEnabled.
                val category: Category = result.category
                applyPath(path, result.waypoints, category, reroute = false)
                selectCategoryForTour()
                updateLastSegmentInputType()
                // Emits the loaded tour's bounding box so the map can focus on it.
                getMutableBounds().value = FocusTarget(result.bbox)
            }
    }

    /**
     * Appends a new segment at the path's point. It does nothing without a loaded path or point.
     */
    fun continueFromLastPoint() {
        // addPoint creates the snapshot for undo before adding the segment
        val lastPoint = tourHolder?.value?.path?.point ?: return
        addPoint(lastPoint)
    }

    /**
     * Single source of the current tour. Every edit reads tourHolder.value and writes back through
     * applyPath or applyDetailed. It is null until loadTour runs, and most methods return early in
     * that case.
     */
    private var tourHolder: TourDetailLoader? = null

    // The planner state as TourLoadCallback reads and sets it.
    internal val loadStateHolder: MutableLiveData<LoadState?> get() = mutableLoadState
    /**
     * Internal accessors let TourLoadCallback read the load state, the loader and the snippet set
     * without widening their visibility.
     */
    internal val tourDetailLoader: TourDetailLoader? get() = tourHolder
    internal val snippetSources: MutableSet<OoiSnippet> get() = snippets

    /**
     * Drops all undo and redo history; the tour itself is not touched.
     */
    internal fun resetTourState() {
        undoStack.clear()
        redoStack.clear()
    }

    /**
     * Delegates to clearSegmentData.
     */
    internal fun resetRoutes() = clearSegmentData()

    internal fun loadTourById(tourId: String) = loadTourForEditing(tourId)

    fun defaultRoutingMode(): RoutingMode = routingMode

    private var tourMediator: CompositeLiveData<Tour?>? = null

    /**
     * Central write step. TourPathEditor.applyPathToTour builds a new tour from the current one,
     * the path, the location cache, the category and optional waypoints, and reroute is passed
     * through. A null result leaves the tour unchanged. The default category is the current
     * routingCategory. No snapshot is taken here, so callers that want the change undoable must
     * call snapshotTour first.
     */
    private fun applyPath(
        path: TourPath,
        waypoints: List<Waypoint>? = null,
        category: Category = routingCategory,
        title: String? = null,
        reroute: Boolean = true
    ) {
        val tour = tourHolder?.value ?: return
        val newTour = TourPathEditor.applyPathToTour(
            getApplication(),
            tour,
            path,
            locationDataCache,
            category,
            waypoints,
            reroute
        ) ?: return

        // Update the title, if provided
        val finalTour = title?.let { newTour.newBuilder().title(it).build() } ?: newTour

        // An optional title replaces the built tour's title before the loader receives the result.
        tourHolder?.applyDetailed(finalTour)
    }

    /**
     * Only the last segment's input type is adjusted: ROUTING when routing is on, GPX otherwise.
     * An imported tour without segments returns after the snapshot and applies nothing.
     */
    private fun applyImportedTour(tour: Tour) {
        var path = tour.path

        // Create a snapshot for undo before importing
        snapshotTour()

        // Only the input type of the last segment is adjusted
        val lastSegment = path.segments?.lastOrNull() ?: return
        val inputType = if (routingEnabled) InputType.ROUTING else InputType.GPX
        if (inputType != lastSegment.meta?.inputType) {
            val updatedSegment = lastSegment.newBuilder()
                .meta(
                    lastSegment.meta.orNewBuilder()
                        .inputType(inputType)
                        .build()
                )
                .build()

            // Replacing at lastIndex keeps the segment order. The rest of the imported path is
            // used as it is.
            path = path.newBuilder()
                .replace(path.segments.lastIndex, updatedSegment)
                .build()
        }

        // The imported title and waypoints are taken over, but the current routingCategory is kept
        // rather than the imported category. reroute is true here.
        applyPath(
            path,
            waypoints = tour.waypoints,
            category = routingCategory,
            title = tour.title,
            reroute = true
        )
    }

    /**
     * With restoring true, no undo entry is made: the routing settings change but the path does
     * not. With restoring false, a snapshot is pushed first. Then the path gets the new routing,
     * the choice is saved to preferences, and segments that are not user input are rerouted. Any
     * speed override is dropped in both cases.
     */
    fun selectCategory(category: CategoryTree, restoring: Boolean = false) {
        val tour: Tour = (if (restoring) tourHolder?.value else snapshotTour())
            ?: return

        routingCategory = category
        routingSpeedOverride = null
        // A category without routing or speed falls back to the default routing's default speed. A
        // missing profile falls back the same way.
        routingSpeed = category.routing?.speed?.default
            ?: RoutingModule.DEFAULT_ROUTING.speed.default
        routingProfile = category.routing?.routingProfile
            ?: RoutingModule.DEFAULT_ROUTING.routingProfile

        // Emitted before the early return, so the UI shows restored categories too.
        categoryData.value = routingCategory

        // When restoring, the tour data stays unchanged
        if (restoring) return

        // Update the travel mode of the current segments
        applyPath(
            path = tour.path.applyRouting(
                category,
                routingSpeed
            )
        )

        // Save category ID
        val prefs = getApplication<Application>()
            .getSharedPreferences("tour_planner_preferences", Context.MODE_PRIVATE)?.edit()
        // selectCategoryForTour reads this back when a loaded tour's category is not found in the
        // tree.
        prefs?.putString(
            "preference_last_category", category.id
        )
        prefs?.apply()

        // Re-route all non-user-input segments
        routeUnroutedSegments()
    }

    /**
     * Needs both a loaded tour and the category tree, so it runs in the tree callback and after an
     * edit load. Priority: the tour's own category, then the last saved category, then the first
     * child of the first top-level category, then the first top-level category itself. Every
     * choice uses restoring true, so this never snapshots or reroutes.
     */
    private fun selectCategoryForTour() {
        val tour = tourHolder?.value ?: return
        val treeRoot = categoryTreeData.value ?: return

        val tourCategoryId: String = tour.category.id
        val selectedCategory: CategoryTree? =
            treeRoot.findCategory(tourCategoryId)
        if (selectedCategory != null) {
            selectCategory(selectedCategory, true)
        } else {
            // Select the last used category or any category
            var category: CategoryTree?

            val categoryId = getApplication<Application>()
                .getSharedPreferences("tour_planner_preferences", Context.MODE_PRIVATE)
                .getString("preference_last_category", null)
            if (categoryId != null) {
                category = treeRoot.findCategory(categoryId)
                if (category != null) {
                    selectCategory(category, true)
                    return
                }
            }

            // Select the first sub-category of the first category, or the first category itself
            category = treeRoot.categories.firstOrNull()?.categories?.firstOrNull()
                ?: treeRoot.categories.firstOrNull()

            // With an empty tree nothing is selected and the placeholder category stays.
            if (category != null) selectCategory(category, true)
        }
    }

    /**
     * Sets the input type of the last segment to match the routing setting.
     */
    private fun updateLastSegmentInputType() {
        val path = tourHolder?.value?.path ?: return

        val segments = path.segments
        if (segments.isNullOrEmpty()) return

        val lastSegment = segments.lastOrNull() ?: return
        // Uses MANUAL for the off state, whereas applyImportedTour uses GPX. No snapshot is
        // pushed.
        val inputType = if (routingEnabled) InputType.ROUTING else InputType.MANUAL
        if (inputType != lastSegment.meta?.inputType) {
            val updatedPath = path.newBuilder()
                .replace(
                    segments.lastIndex,
                    lastSegment.newBuilder()
                        .meta(lastSegment.meta.orNewBuilder().inputType(inputType).build())
                        .build()
                )
                .build()
            applyPath(updatedPath)
        }
    }

    // MARK: User input

    /**
     * Adds the OOI's point to the path and links the loaded snippet with the new segment.
     */
    fun selectOoi(ooiSuggestion: OoiSuggestion) {
        // Suggestions without a point are ignored.
        val coordinate = ooiSuggestion.point ?: return

        // The segment is inserted and applied before the snippet request. The asynchronous
        // callback then links the snippet by segment id. If that segment was removed in the
        // meantime, attachSnippet finds no index and returns IDLE.
        val segment = insertPoint(coordinate) ?: return

        // BUSY covers the snippet request. The callback replaces it with attachSnippet's result.
        mutableLoadState.value = LoadState.BUSY

        val contentsModule: ContentsModule = oax.contents()
        contentsModule.loadOoiSnippet(ooiSuggestion.id).async { snippet ->
            if (snippet != null) {
                // Stored so vmSnippets can show the loaded snippet for the linked segment. A null
                // snippet still goes through attachSnippet, which then only looks up location data
                // and starts routing.
                snippets.add(snippet)
            }

            mutableLoadState.value = attachSnippet(segment.id, snippet)
        }
    }

    /**
     * Same flow as selectOoi, but the snippet is built locally, so attachSnippet runs at once.
     */
    fun selectLocation(locationSuggestion: LocationSuggestion) {
        val coordinate: ApiLocation = locationSuggestion.point
        val segment = insertPoint(coordinate) ?: return
        mutableLoadState.value =
            attachSnippet(segment.id, BuddyBeaconSnippetMapper.toSnippet(locationSuggestion))
    }

    /**
     * Same flow as selectLocation, with a snippet built from the coordinate suggestion.
     */
    fun selectCoordinate(coordinateSuggestion: CoordinateSuggestion) {
        val point: ApiLocation = coordinateSuggestion.point
        val segment = insertPoint(point) ?: return
        mutableLoadState.value =
            attachSnippet(segment.id, BuddyBeaconSnippetMapper.toSnippet(coordinateSuggestion))
    }

    /**
     * Add the given coordinate to the path.
     *
     * @param coordinate The coordinate to place
     */
    fun addPoint(
        coordinate: ApiLocation,
        snippet: OoiSnippet? = null,
        index: Int? = null,
        routing: Boolean = routingEnabled
    ) {
        // routing defaults to routingEnabled. dragSegmentPoint forces it to true for points
        // dropped beside routed segments.
        val currentPath = tourHolder?.value?.path

        // When adding a point at the end of a manual route, the last user-input segment is
        // extended instead of creating a new one
        if (index == null && !routing && currentPath != null) {
            // The last segment is extended only when there are at least two segments, both the
            // last one and the one before it are user input, and the last one has no waypoint
            // icon. updateSegmentEnd then moves the last segment's point to the coordinate with
            // commitPrevPoint false, so the previous segment keeps its last coordinate. Its
            // reroute appends the new point after its existing coordinates, and the snapshot still
            // happens there.
            if (currentPath.segments.size > 1 &&
                isUserInputSegment(currentPath.segments[currentPath.segments.lastIndex - 1]) &&
                isUserInputSegment(currentPath.segments.last()) &&
                !currentPath.segments.last().hasWaypointIcon()
            ) {
                // Update the active segment instead of creating a new one
                val currentSegmentId: String = currentPath.segments.last().id
                updateSegmentEnd(currentSegmentId, coordinate, false, true)
                return
            }
        }

        // Otherwise a new one-point segment is inserted at index, or appended when index is null.
        val segment = insertPoint(coordinate, index, routing) ?: return

        mutableLoadState.value = attachSnippet(segment.id, snippet)
    }

    private fun insertPoint(
        location: ApiLocation,
        index: Int? = null,
        routing: Boolean = routingEnabled
    ): Segment? {
        // Create a snapshot for undo before adding the segment
        val tour: Tour = snapshotTour() ?: return null
        // snapshotTour applies an empty path to a tour without one, so this check normally passes
        // once a tour is loaded.
        val path = tour.path ?: return null

        val inputType: InputType = if (routing) InputType.ROUTING else InputType.MANUAL

        // A new segment starts as a single-coordinate line at the location, which is also stored
        // as its meta point. Its line to the next point is computed later by RouteTask.
        val line = LineString.builder().coordinates(CollectionUtils.wrap(location)).build()

        val newSegment = Segment.builder()
            .from(line)
            .meta(
                Segment.Meta.builder()
                    .inputType(inputType)
                    .point(location)
                    .build()
            )
            .build()

        // index is passed straight to the builder's add, so callers must supply a position the
        // builder accepts.
        val newPath = if (index != null) {
            // Add it at the specified index
            path.newBuilder().add(index, newSegment).build()
        } else {
            // Add it at the end
            path.newBuilder().add(newSegment).build()
        }
        applyPath(newPath)
        // Returns the segment built here, not the one inside the applied tour. Callers only use
        // its id.
        return newSegment
    }

    /**
     * Link a snippet with the segment identified by [segmentId] and start routing the
     * segments around it.
     *
     * @param segmentId Identifies the segment to be attached to the snippet
     * @param receivedSnippet The snippet to link, if any
     */
    private fun attachSnippet(segmentId: String, receivedSnippet: OoiSnippet?): LoadState {
        val holder = tourHolder ?: return LoadState.IDLE
        val currentPath = holder.value?.path ?: return LoadState.IDLE

        // The segment is looked up again by id, because the path may have changed while a snippet
        // was loading.
        val segmentIndex = currentPath.indexOfSegment(segmentId)
        if (segmentIndex < 0 || segmentIndex >= currentPath.segments.size) return LoadState.IDLE

        // OOIs are linked by their ID, snippets of type OTHER may carry an address instead
        val ooi: IdObject? =
            if (receivedSnippet != null && receivedSnippet.type != OoiType.OTHER && receivedSnippet.id != null) {
                // Only snippets that are not OTHER and have an id get here. They are stored for
                // vmSnippets, and the segment is linked through an IdObject that carries just that
                // id.
                snippets.add(receivedSnippet)
                IdObject.builder()
                    .id(receivedSnippet.id)
                    .build() as? IdObject
            } else null

        // Only OTHER snippets whose data is LocationSnippetData can provide an address.
        val address: Address? =
            if (receivedSnippet?.type == OoiType.OTHER) {
                (receivedSnippet as? OtherSnippet)?.data?.let { (it as? LocationSnippetData)?.address }
            } else null

        if (address != null) {
            // The address is cached under the snippet's point.
            locationDataCache.cacheAddress(receivedSnippet?.point, address)
        }

        receivedSnippet?.point?.also { point ->
            if (point.hasAltitude()) {
                // The altitude is truncated by toInt, so 512.9 is cached as 512.
                locationDataCache.cacheAltitude(point, point.altitude.toInt())
            }
        }

        // Linking keeps the segment's point and input type. It sets the OOI reference and the
        // address; the title becomes the address title when there is an address, and null
        // otherwise.
        if (ooi != null || address != null) {
            val oldSegment = currentPath.segments[segmentIndex]
            val path = currentPath.newBuilder()
                .replace(
                    segmentIndex, oldSegment
                        .newBuilder()
                        .meta(
                            oldSegment.meta.orNewBuilder()
                                .ooi(ooi)
                                .title(if (address != null) address.getTitle() else null)
                                .address(address)
                                .build()
                        )
                        .build()
                )
                .build()
            applyPath(path)
        }

        // Read from currentPath, which was captured before the link was applied. Only the point
        // and input type are used, and the link does not change either.
        val attachedSegment = currentPath.segments[segmentIndex]
        locationDataCache.lookup(attachedSegment.point, oax, true, isUserInputSegment(attachedSegment))

        // A single segment has nothing to route to, so no task starts and the state stays IDLE.
        if (currentPath.segments.size < 2) return LoadState.IDLE

        // Route from the previous segment on, always with at least 2 points
        if (segmentIndex < currentPath.segments.lastIndex) {
            // A middle segment reroutes the leg arriving at it (index - 1) and its own leg
            // (index), and max stops index 0 from giving -1. Example: index 3 of 5 reroutes 2 then
            // 3; index 0 reroutes 0 twice. The last segment, such as index 4 of 5, reroutes only
            // index 3, since it has no following point.
            RouteTask(oax).execute(max(0, segmentIndex - 1), segmentIndex)
        } else {
            RouteTask(oax).execute(max(0, segmentIndex - 1))
        }
        return LoadState.BUSY
    }

    /**
     * Drag a point of a segment from [from] to [to]. Routed or imported segments get a new
     * point after them instead.
     */
    fun dragSegmentPoint(id: String, from: ApiLocation, to: ApiLocation, zoomLevel: Double) {
        val currentPath = tourHolder?.value?.path ?: return

        val segmentIndex: Int = currentPath.indexOfSegment(id)
        if (segmentIndex < 0 || segmentIndex >= currentPath.segments.size) return

        // A line with fewer than two coordinates has no span for the splitter to match.
        val coordinates = currentPath.segments[segmentIndex].main?.joinedCoordinates()
        if (coordinates == null || coordinates.size < 2) return

        val currentSegment = currentPath.segments[segmentIndex]
        // For a routed or imported segment, the drop location becomes a new routed point inserted
        // after it. addPoint pushes its own snapshot.
        if (!isUserInputSegment(currentSegment)) {
            addPoint(to, index = segmentIndex + 1, routing = true)
            return
        }

        // Create a snapshot for undo before changing the segment
        val path = snapshotTour()?.path ?: return

        // The match runs against the drag start on the tour as it was after the snapshot.
        val splitter = matchPointOnSegment(currentSegment.id, from, zoomLevel) ?: return

        // replaceLocation builds the updated segment from the matched position and the drop
        // location.
        val updatedSegment = splitter.replaceLocation(to)
        val updatedPath = path.newBuilder().replace(segmentIndex, updatedSegment).build()
        applyPath(updatedPath)

        // No RouteTask is started here. Only the point's location data is looked up.
        locationDataCache.lookup(to, oax, true, isUserInputSegment(updatedSegment))
    }

    /**
     * Remove the point of a user-input segment that matches [point].
     */
    fun removeSegmentPoint(id: String, point: ApiLocation, zoomLevel: Double) {
        // Unlike dragSegmentPoint, the input type is not checked here. matchPointOnSegment and
        // removeLocation decide whether anything is removed, and the snapshot is pushed only after
        // a removal result exists.
        val segmentIndex = tourHolder?.value?.path?.indexOfSegment(id) ?: return
        if (segmentIndex < 0) return
        val updatedSegment = matchPointOnSegment(id, point, zoomLevel)?.removeLocation() ?: return

        // Create a snapshot for undo before changing the segment
        val path = snapshotTour()?.path ?: return
        applyPath(path.newBuilder().replace(segmentIndex, updatedSegment).build())
    }

    /**
     * Move the point of an existing segment and re-route the affected segments.
     *
     * @param id Identifies the segment
     * @param coordinate The new coordinates of the segment point
     * @param commitPrevPoint Whether the last coordinate of a previous user-input segment is removed
     * @param createSnapshot Whether a snapshot for undo is created first
     */
    fun updateSegmentEnd(
        id: String,
        coordinate: ApiLocation,
        commitPrevPoint: Boolean = true,
        createSnapshot: Boolean = true
    ) {
        // Two phases. placeSegmentPoint edits and applies the path at once, then
        // computeSegmentState starts the lookups and rerouting and reports BUSY or IDLE.
        if (!placeSegmentPoint(id, coordinate, commitPrevPoint, createSnapshot)) return

        mutableLoadState.value = computeSegmentState(id)
    }

    fun moveSegment(fromIndex: Int, toIndex: Int) {
        if (fromIndex == toIndex) return

        val oldPath = tourHolder?.value?.path ?: return
        // An out-of-range fromIndex aborts before any snapshot. toIndex is clamped below instead.
        if (fromIndex >= oldPath.segments.size || fromIndex < 0) return

        val segment = oldPath.segments[fromIndex]

        // Create a snapshot for undo before move
        val path = snapshotTour()?.path ?: return

        mutableLoadState.value = LoadState.BUSY
        // A target past the end is clamped to the last index. Example: moving to 10 in a
        // four-segment path places the segment at index 3.
        val toNewIndex = if (toIndex >= path.segments.size) {
            path.segments.size - 1
        } else {
            toIndex
        }

        // remove(segment) removes by value. The routes are emptied so the moved segment shows no
        // stale line until it is rerouted.
        val newPath = path.newBuilder().apply {
            // Remove the segment and re-insert it without routes at the new index
            remove(segment)
            add(toNewIndex, segment.newBuilder().routes(emptyList()).build())
        }.build()
        applyPath(newPath)

        // Re-route the moved segment and its neighbours at the old and new position
        val indices: Array<Int> = if (toNewIndex > fromIndex) {
            // Moving down, for example A B C D E with 1 to 3, gives A C D B E. It reroutes 3 (B to
            // E), 2 (D to B) and 0 (A to C). Moving up, for example 3 to 1, gives A D B C E. It
            // reroutes 3 (C to E), 1 (D to B) and 0 (A to D). Indices of -1 are skipped by
            // rerouteAt.
            arrayOf(toNewIndex, toNewIndex - 1, fromIndex - 1)
        } else {
            arrayOf(fromIndex, toNewIndex, toNewIndex - 1)
        }
        RouteTask(oax).execute(*indices)
    }

    fun importGpx(uri: Uri) {
        // Discard a previous import, only the last one matters
        gpxImportTask?.unregister()

        // STARTED is emitted before the loader runs. FINISHED or an error follows from the
        // observer below.
        mutableLoadState.value = LoadState.BUSY
        plannerEvents.value = PlannerEvent.GPX_IMPORT_STARTED

        val task = GpxImportLoader(getApplication(), uri, false).also { gpxImportTask = it }
        task.register()

        // observeForeverOnce handles a single result. The state returns to IDLE first. Then comes
        // either the finished event followed by the import, or an error event matched to the
        // repository error, with null treated as unknown.
        task.observeForeverOnce { result ->
            mutableLoadState.value = LoadState.IDLE

            val tour = result.data
            if (tour != null) {
                // Let the activity know
                plannerEvents.value = PlannerEvent.GPX_IMPORT_FINISHED

                applyImportedTour(tour)
            } else {
                when (result.error) {
                    ToursRepository.GPXImport.Error.NOT_LOGGED_IN ->
                        plannerEvents.value = PlannerEvent.GPX_IMPORT_ERROR_NOT_LOGGED_IN
                    ToursRepository.GPXImport.Error.INVALID_FILE ->
                        plannerEvents.value = PlannerEvent.GPX_IMPORT_ERROR_INVALID_FILE
                    ToursRepository.GPXImport.Error.NETWORK_ERROR ->
                        plannerEvents.value = PlannerEvent.GPX_IMPORT_ERROR_NO_NETWORK
                    ToursRepository.GPXImport.Error.UNKNOWN, null ->
                        plannerEvents.value = PlannerEvent.GPX_IMPORT_ERROR_UNKNOWN
                }
            }
        }
    }

    /**
     * Insert a point into a user-input segment at the position matching [point].
     */
    fun insertSegmentPoint(id: String, point: ApiLocation, zoomLevel: Double) {
        // Only user-input segments with at least two coordinates take a new point, and only if the
        // splitter's canInsertPoint agrees. No RouteTask is started.
        val currentPath = tourHolder?.value?.path ?: return

        val segmentIndex: Int = currentPath.indexOfSegment(id)
        if (segmentIndex < 0 || segmentIndex >= currentPath.segments.size) return

        val currentSegment = currentPath.segments[segmentIndex]
        val coordinates = currentSegment.main?.joinedCoordinates()
        if (coordinates == null || coordinates.size < 2) return

        if (!isUserInputSegment(currentSegment)) return

        val splitter = matchPointOnSegment(currentSegment.id, point, zoomLevel) ?: return
        if (!splitter.canInsertPoint()) return

        // Create a snapshot for undo before changing the segment
        val path = snapshotTour()?.path ?: return

        val updatedSegment = splitter.segmentWithInsertedPoint()
        val updatedPath = path.newBuilder().replace(segmentIndex, updatedSegment).build()
        applyPath(updatedPath)
    }

    /**
     * Set up routing for all non-user-input (thus, for example imported) segments
     */
    private fun routeUnroutedSegments() {
        // Without a tour, an empty path is built and applyPath returns early. With zero or one
        // segment there is nothing to route between, so the path is only re-applied to pick up the
        // category and input type.
        val path = tourHolder?.value?.path ?: TourPath.builder().build()
        if (path.segments.size <= 1) {
            // Only few points or no points: Update the category and/or input type
            applyPath(path)
            return
        }

        // Collects every segment that is not user input, in index order. If none qualify, the task
        // still runs and applies the unchanged snapshot path, which resets the state to IDLE.
        val segmentIndices = mutableListOf<Int>()
        path.segments.forEachIndexed { index, segment ->
            if (!isUserInputSegment(segment)) {
                segmentIndices.add(index)
            }
        }

        mutableLoadState.value = LoadState.BUSY
        RouteTask(oax).execute(*segmentIndices.toTypedArray())
    }

    /**
     * Append the reversed route to the existing one, back to the start.
     */
    fun continueRoundTrip() {
        // Create a snapshot for undo before adding the segment
        snapshotTour()

        // The reversed copy is appended to the path and then its segments are rerouted. The
        // snapshot taken first makes the whole round trip a single undo step.
        appendReversedSegments(true)
        routeUnroutedSegments()
    }

    /**
     * Reverse the whole route.
     */
    fun reverseTour() {
        // Create a snapshot for undo before reversing
        snapshotTour()

        // Same steps as continueRoundTrip, but the reversed segments replace the path instead of
        // extending it.
        appendReversedSegments()
        routeUnroutedSegments()
    }

    /**
     * The loader receives the tour directly with path, metrics, bounding box, client edit and
     * point all reset. It is undoable because snapshotTour ran first.
     */
    fun clearRoute() {
        val tour = snapshotTour() ?: return

        tourHolder?.applyDetailed(
            tour.newBuilder()
                .path(TourPath.builder().build())
                .metrics(null)
                .bbox(null)
                .clientEdit(null)
                .point(null)
                .build()
        )
    }

    private fun appendReversedSegments(roundTrip: Boolean = false) {
        val tour = tourHolder?.value ?: return
        val initialPath = tour.path ?: return

        // Round trip only: a path whose first and last segment points are equal already returns to
        // its start, so nothing is appended.
        if (roundTrip &&
            initialPath.segments.firstOrNull()?.point == initialPath.segments.lastOrNull()?.point
        ) {
            // The route already ends at its start
            return
        }

        // Zero or one segment cannot be reversed into a route.
        if (initialPath.segments.size <= 1) {
            return
        }

        // Example with segment points P0, P1, P2: reversing gives S2, S1, S0. S2 is dropped
        // because the last segment holds no leg of its own. S1 and S0 are reversed, and each takes
        // as its point the first coordinate of its reversed geometry, so a line from P1 to P2
        // yields P2. A new segment at P0 closes the path.
        val reversedSegments = initialPath.segments.reversed().toMutableList()

        // The closing segment takes ROUTING or MANUAL from the original first segment.
        val wasRouted = reversedSegments.last().meta.inputType == InputType.ROUTING
        val connectingPoint = reversedSegments.last().point

        reversedSegments.removeAt(0)
        reversedSegments.forEachIndexed { index, segment ->
            reversedSegments[index] = segment.reversed()

            // Update point
            reversedSegments[index] = reversedSegments[index].newBuilder()
                .meta(
                    reversedSegments[index].meta.orNewBuilder()
                        .point(reversedSegments[index].asGeoJson().joinedCoordinates().first())
                        .build()
                )
                .build()
        }

        // Add a new segment ending the route at the connecting point
        val connectingSegment = Segment.builder()
            .from(
                LineString.builder()
                    .coordinates(CollectionUtils.wrap(connectingPoint))
                    .build()
            )
            .meta(
                Segment.Meta.builder()
                    .inputType(if (wasRouted) InputType.ROUTING else InputType.MANUAL)
                    .point(connectingPoint)
                    .build()
            )
            .build()
        // Adding at size appends, so the connecting segment becomes the new last segment.
        reversedSegments.add(reversedSegments.size, connectingSegment)

        // For a round trip, we continue the existing route, otherwise simply deliver the reversed route
        val finalSegments: List<Segment> = if (roundTrip) {
            // A round trip keeps the original segments and continues with the reversed ones.
            val segments = initialPath.segments.toMutableList()
            segments.addAll(reversedSegments)
            segments
        } else {
            reversedSegments
        }

        // The loader receives the tour directly, bypassing TourPathEditor. The caller's
        // routeUnroutedSegments then goes through applyPath.
        tourHolder?.applyDetailed(
            tour.newBuilder().path(
                initialPath.newBuilder().segments(finalSegments).build()
            ).build()
        )
    }

    /**
     * Remove the given segment.
     * If there was a previous segment, that segment needs to be rerouted.
     *
     * @param id The segment ID
     */
    fun removeSegment(id: String) {
        // Bounds are checked on the live path before the snapshot, so an unknown id pushes no undo
        // entry.
        var path = tourHolder?.value?.path ?: return

        val index: Int = path.indexOfSegment(id)
        if (index < 0 || index >= path.segments.size) return

        // Create a snapshot for undo
        path = snapshotTour()?.path ?: return

        // If the previous segment is a user-input segment, its last two coordinates are removed
        // and the removed segment's point is moved to the remaining end instead
        if (path.segments.size > 1 && index > 0) {
            val previousSegment = path.segments[index - 1]
            if (isUserInputSegment(previousSegment)) {
                val previousCoordinates = previousSegment.main?.joinedCoordinates() ?: listOf()
                // Example: previous coordinates [a, b, c, d] are cut to [a, b], and the removed
                // segment's point moves to c. The segment keeps its id and is rerouted by
                // updateSegmentEnd, without another snapshot and without cutting the previous line
                // again.
                if (previousCoordinates.size > 2) {
                    val updatedCoordinates = previousCoordinates.take(previousCoordinates.size - 2)

                    val travelSpeed = previousSegment.meta?.routing?.speed
                        ?: routingSpeedOverride
                        ?: routingSpeed

                    val affectedPrev = previousSegment.newBuilder()
                        .from(
                            toLineFeatureCollection(
                                updatedCoordinates, travelSpeed
                            )
                        )
                        .build()

                    path = path.newBuilder().replace(index - 1, affectedPrev).build()
                    applyPath(path)

                    val lastCoordinate: ApiLocation =
                        previousCoordinates[previousCoordinates.size - 2]
                    updateSegmentEnd(id, lastCoordinate, false, false)
                    return
                }
            }
        }

        // Plain removal whenever the trimming case above does not apply.
        path = path.newBuilder().remove(index).build()

        // Clear the routes of the previous segment, since its end point changed
        val affectedSegment = path.segments.getOrNull(index - 1)

        // The previous segment's geometry is emptied because its target changed. For index 0,
        // getOrNull(-1) returns null and nothing is cleared.
        if (affectedSegment != null) {
            path = path.newBuilder()
                .replace(
                    index - 1, affectedSegment
                        .newBuilder()
                        .from(emptyList())
                        .build()
                )
                .build()
        }

        applyPath(path)

        // After removing index i, segment i - 1 now leads to the segment that moved into i, so
        // both are rerouted. Removing the first segment, or leaving fewer than two segments, needs
        // no routing, and the state goes straight to IDLE.
        if (index != 0 && path.segments.size >= 2) {
            mutableLoadState.value = LoadState.BUSY

            // Recalc routes of previous and next segment, which have now a new start or end point
            RouteTask(oax).execute(index - 1, index)
        } else {
            mutableLoadState.value = LoadState.IDLE
        }
    }

    /**
     * Change the point of an existing segment.
     *
     * @param id The segment ID
     * @param point The new coordinates of the segment point
     * @param commitPrevPoint Whether the last coordinate of a previous user-input segment is removed
     * @param createSnapshot Whether a snapshot for undo is created first
     */
    private fun placeSegmentPoint(
        id: String,
        point: ApiLocation,
        commitPrevPoint: Boolean,
        createSnapshot: Boolean
    ): Boolean {
        var updatedPath = tourHolder?.value?.path ?: return false

        val index: Int = updatedPath.indexOfSegment(id)
        if (index < 0 || index >= updatedPath.segments.size) return false

        // Captured before the snapshot. snapshotTour returns the same tour, so this segment and
        // updatedPath describe the same state.
        val routeToSegment = updatedPath.segments[index]

        if (createSnapshot) {
            // Create a snapshot for undo before changing the segment
            updatedPath = snapshotTour()?.path ?: return false
        }

        // Get the speed, default being the one from time estimation
        val travelSpeed = routeToSegment.meta?.routing?.speed
            ?: routingSpeedOverride
            ?: routingSpeed

        // Remove the last coordinate of a previous user-input segment
        if (commitPrevPoint &&
            updatedPath.segments.size > 1 &&
            index > 0
        ) {
            // With commitPrevPoint, a previous user-input line of more than one coordinate loses
            // its last one, for example [a, b, c] becomes [a, b]. The reroute started by
            // computeSegmentState later appends the new target after it.
            val previousSegment = updatedPath.segments[index - 1]

            if (isUserInputSegment(previousSegment)) {
                val coordinates = previousSegment.main?.joinedCoordinates()
                if (coordinates != null && coordinates.size > 1) {
                    updatedPath = updatedPath.newBuilder()
                        .replace(
                            index - 1,
                            previousSegment.newBuilder()
                                .from(
                                    toLineFeatureCollection(
                                        coordinates.take(coordinates.size - 1), travelSpeed
                                    )
                                )
                                .build()
                        )
                        .build()
                }
            }
        }

        // For a user-input segment, the first coordinate is replaced: [p] plus all but the first
        // old coordinate, so [a, b, c] becomes [p, b, c], and an empty line becomes [p]. Any other
        // segment collapses to the single point until it is rerouted. Both kinds drop their OOI
        // link, and their meta point becomes p.
        val updatedSegment = if (isUserInputSegment(routeToSegment)) {
            // Replace the first coordinate with the new point
            val coordinates = routeToSegment.main?.joinedCoordinates() ?: listOf()

            val updatedCoordinates = listOf(point) + coordinates.takeLast(max(coordinates.size - 1, 0))

            routeToSegment.newBuilder()
                .from(
                    toLineFeatureCollection(updatedCoordinates, travelSpeed)
                )
                .meta(
                    routeToSegment.meta.orNewBuilder().ooi(null)
                        .point(updatedCoordinates.first())
                        .build()
                )
                .build()
        } else {
            routeToSegment.newBuilder()
                .from(
                    toLineFeatureCollection(listOf(point), travelSpeed)
                )
                .meta(
                    routeToSegment.meta.orNewBuilder().ooi(null).point(point).build()
                )
                .build()
        }

        // The segment keeps its index, so the ids and indices used later by computeSegmentState
        // still match.
        updatedPath = updatedPath.newBuilder()
            .replace(index, updatedSegment)
            .build()

        applyPath(updatedPath)

        return true
    }

    /**
     * Look up the segment point and start routing the segment and its predecessor.
     */
    private fun computeSegmentState(id: String): LoadState {
        val holder = tourHolder ?: return LoadState.IDLE
        val path = holder.value?.path ?: return LoadState.IDLE

        val index: Int = path.indexOfSegment(id)
        if (index < 0 || index >= path.segments.size) return LoadState.IDLE

        val routeToSegment = path.segments[index]

        // The location lookup starts even for a single segment. Only routing needs a neighbour.
        locationDataCache.lookup(routeToSegment.point, oax, true, isUserInputSegment(routeToSegment))

        if (path.segments.size < 2) return LoadState.IDLE

        // The first segment has no predecessor, so only its own leg is rerouted. Otherwise the
        // arriving leg and the own leg are rerouted, in that order.
        if (index == 0) {
            RouteTask(oax).execute(index)
        } else {
            RouteTask(oax).execute(index - 1, index)
        }

        return LoadState.BUSY
    }

    /**
     * Move a waypoint segment to a new position.
     *
     * @param id The waypoint segment ID
     * @param point The new coordinates
     */
    fun placeWaypoint(id: String, point: ApiLocation, zoomLevel: Double) {
        val tour = tourHolder?.value ?: return

        // snapshotTour is passed as a lambda, so updateTourSegment decides whether and when an
        // undo entry is pushed. A null result leaves the tour untouched.
        val updatedTour = TourPathEditor.updateTourSegment(
            getApplication(),
            tour,
            id,
            point,
            zoomLevel,
            locationDataCache,
            routingSpeedOverride ?: routingSpeed,
            routingCategory
        ) {
            snapshotTour()
        } ?: return

        tourHolder?.applyDetailed(updatedTour)
    }

    fun matchPointOnSegment(
        segmentId: String,
        point: ApiLocation,
        zoomLevel: Double
    ): SegmentSplitter? {
        // Returns null when no segment matches; the id may also match a linked OOI id.
        val segment = tourHolder?.value?.path?.segments?.firstOrNull {
            it.id == segmentId || it.meta?.ooi?.id == segmentId
        } ?: return null

        // The segment's line needs two coordinates for a match to fall between.
        val routingCoordinates = segment.main?.joinedCoordinates() ?: return null
        if (routingCoordinates.size < 2) return null

        // calculatePlumb returns an index into the coordinates. That coordinate and the one after
        // it must both exist, otherwise the result is null.
        val plumb = RouteMatching.calculatePlumb(routingCoordinates, point) ?: return null

        val plumbPoint = routingCoordinates.getOrNull(plumb.index) ?: return null
        val nextPoint = routingCoordinates.getOrNull(plumb.index + 1) ?: return null

        // Uses the planner speed, not a speed stored on the segment.
        val travelSpeed = routingSpeedOverride ?: routingSpeed

        return SegmentSplitter(
            zoomLevel,
            segment,
            travelSpeed,
            plumb,
            plumbPoint,
            nextPoint
        )
    }

    /**
     * Split the segment at the given point. Non-user-input segments are merged with
     * neighbouring user-input segments into a manual segment instead.
     *
     * @param point The coordinates to split the segment at
     */
    fun splitSegmentAt(segmentId: String, point: ApiLocation, zoomLevel: Double) {
        val path = tourHolder?.value?.path ?: return
        val segmentIndex = path.indexOfSegment(segmentId)
        // indexOfSegment may return -1, in which case nothing is split.
        val segment = path.segments.getOrNull(segmentIndex) ?: return

        // Lines with fewer than two coordinates cannot be split, and they return before any
        // snapshot.
        val geometry = segment.main?.joinedCoordinates() ?: return
        if (geometry.size < 2) return

        // Create a snapshot for undo before the segment
        val tour = snapshotTour()
        val currentPath = tour?.path ?: return

        // A user-input segment is split by splitIntoThree into main and optional prev and next
        // pieces. main replaces the segment, prev goes before it and next after it, and each
        // touched index is rerouted. Example at index 2 with all three pieces: prev at 2, main at
        // 3, next at 4, rerouted in the order 2, 3, 4. Without prev, main stays at 2 and next goes
        // to 3.
        if (isUserInputSegment(segment)) {
            val newSegments = matchPointOnSegment(
                segmentId,
                point,
                zoomLevel
            )?.splitIntoThree() ?: return

            val prev = newSegments.first
            val main = newSegments.second
            val next = newSegments.third

            var updatedPath = currentPath.newBuilder()
                .replace(segmentIndex, main)
                .build()

            val affectedIndices = mutableListOf(segmentIndex)

            // No previous if the modified point was already the starting point
            if (prev != null) {
                affectedIndices.add(segmentIndex + 1)
                updatedPath = updatedPath.newBuilder().add(segmentIndex, prev).build()
            }

            // Only append if it isn't already the end
            if (next != null) {
                val index = if (prev != null) segmentIndex + 2 else segmentIndex + 1
                affectedIndices.add(index)
                updatedPath = updatedPath.newBuilder().add(index, next).build()
            }

            applyPath(updatedPath)
            mutableLoadState.value = LoadState.BUSY
            RouteTask(oax).execute(*affectedIndices.toTypedArray())
            return
        }

        // A routed or imported segment is turned into a MANUAL straight line. It merges with a
        // user-input predecessor, and its user-input successor is absorbed. No RouteTask starts in
        // these branches.
        val prevSegment = currentPath.segments.getOrNull(segmentIndex - 1)
        val nextSegment = currentPath.segments.getOrNull(segmentIndex + 1)

        // Combine the previous user-input segment with this one
        if (
            prevSegment != null &&
            isUserInputSegment(prevSegment)
        ) {
            // Merging into the previous segment uses its point and coordinates, then the next
            // point, then the next segment's coordinates if that segment is user input. The
            // current segment's own line is dropped. Example: with 3 and 5 user input, splitting 4
            // leaves one MANUAL segment at 3, because index 4 is removed twice.
            val coordinates = mutableListOf<ApiLocation>()

            prevSegment.point?.let { coordinates.add(it) }
            prevSegment.main?.joinedCoordinates()?.let { coordinates.addAll(it) }
            nextSegment?.point?.let { coordinates.add(it) }

            if (
                nextSegment != null &&
                isUserInputSegment(nextSegment)
            ) {
                nextSegment.main?.joinedCoordinates()?.let { coordinates.addAll(it) }
            }

            // The previous segment's own speed is preferred for the merged line.
            val travelSpeed = prevSegment.meta?.routing?.speed
                ?: routingSpeedOverride
                ?: routingSpeed

            val fusedSegment = prevSegment.newBuilder()
                .from(
                    toLineFeatureCollection(
                        coordinates,
                        travelSpeed
                    )
                )
                .meta(
                    prevSegment.meta.orNewBuilder().inputType(InputType.MANUAL).build()
                )
                .build()

            // Replace the previous segment and remove the current one
            var updatedPath = currentPath.newBuilder()
                .replace(segmentIndex - 1, fusedSegment)
                .remove(segmentIndex)
                .build()
            if (
                nextSegment != null &&
                isUserInputSegment(nextSegment)
            ) {
                // Remove the next as well
                updatedPath = updatedPath.newBuilder().remove(segmentIndex).build()
            }

            applyPath(updatedPath)
        } else {
            // Without a user-input predecessor, this segment itself becomes MANUAL. Its line is
            // its point, then the next point, then the next segment's coordinates if that segment
            // is user input.
            val coordinates = mutableListOf<ApiLocation>()

            segment.point?.let { coordinates.add(it) }
            nextSegment?.point?.let { coordinates.add(it) }

            if (
                nextSegment != null &&
                isUserInputSegment(nextSegment)
            ) {
                nextSegment.main?.joinedCoordinates()?.let { coordinates.addAll(it) }
            }

            val travelSpeed = segment.meta?.routing?.speed
                ?: routingSpeedOverride
                ?: routingSpeed

            val connectedSegment = segment.newBuilder()
                .from(
                    toLineFeatureCollection(
                        coordinates,
                        travelSpeed
                    )
                )
                .meta(
                    segment.meta.orNewBuilder().inputType(InputType.MANUAL).build()
                )
                .build()

            var updatedPath = currentPath.newBuilder()
                .replace(segmentIndex, connectedSegment)
                .build()

            // Remove the next user-input segment, unless it is the last one
            if (nextSegment != null && isUserInputSegment(nextSegment)) {
                // That next segment is removed only if it is not the last one. Example: in five
                // segments (lastIndex 4), splitting at 2 removes 3, while splitting at 3 keeps
                // segment 4.
                if (segmentIndex + 1 < updatedPath.segments.lastIndex) {
                    updatedPath = updatedPath.newBuilder().remove(segmentIndex + 1).build()
                }
            }

            applyPath(updatedPath)
        }
    }

    /**
     * Add a waypoint to the segment.
     *
     * @param id The segment ID
     * @param title The waypoint title
     */
    fun selectCoordinateForWaypoint(id: String, title: String, icon: WaypointIcon, description: String?) {
        // A non-null icon means applyWaypointUpdate adds a waypoint.
        applyWaypointUpdate(id, title, icon, description)
    }

    /**
     * Remove a waypoint from a segment.
     *
     * @param id The segment ID
     */
    fun removeWaypoint(id: String) {
        // All nulls clear the title, icon and description, and the icon's absence triggers
        // removal.
        applyWaypointUpdate(id, null, null, null)
    }

    /**
     * Add or remove the waypoint of the segment matching the given segment ID.
     * The waypoint is removed if the icon is `null`.
     */
    private fun applyWaypointUpdate(
        id: String,
        title: String?,
        icon: WaypointIcon?,
        description: String?
    ) {
        val currentPath = tourHolder?.value?.path ?: return

        val index: Int = currentPath.indexOfSegment(id)
        if (index < 0 || index >= currentPath.segments.size) {
            return
        }

        // Index and segment are validated before the snapshot, so invalid ids push no undo entry.
        val affectedSegment: Segment? = currentPath.segments[index]
        if (affectedSegment == null) {
            return
        }

        val path = snapshotTour()?.path ?: return

        // Without a title, a new waypoint is named after its coordinates
        var waypointTitle: String?
        if (icon != null && title == null) {
            // Adding without a title names the waypoint after the formatted coordinates of the
            // segment point. Without a point or formatted string, the manual waypoint string is
            // used. Removal passes a null title, which clears the segment title.
            waypointTitle =
                affectedSegment.point?.formatCoordinateString(getApplication())

            if (waypointTitle == null) {
                waypointTitle = getApplication<Application>().getString(R.string.manually_waypoint)
            }
        } else {
            waypointTitle = title
        }

        // The icon is stored in the meta by its enum name, and null clears it.
        val segmentMeta = affectedSegment.meta.orNewBuilder()
            .title(waypointTitle)
            .waypointIcon(icon?.name)
            .waypointDescription(description)
            .build()

        val segmentReplace = affectedSegment.newBuilder().meta(segmentMeta).build()

        // Remove an existing waypoint, preferring the closest one
        val waypoints = tourHolder?.value?.waypoints?.toMutableList() ?: mutableListOf()
        // Waypoints are matched to the segment by distance alone. If the segment already had an
        // icon, the waypoint nearest to its point is removed, and a new icon then adds a fresh
        // waypoint there. A segment without a point changes only its meta.
        val segmentPoint = segmentReplace.point
        segmentPoint?.also { point ->
            if (affectedSegment.meta?.waypointIcon != null) {
                waypoints.minByOrNull { it.point.distanceTo(point) }?.also {
                    waypoints.remove(it)
                }
            }

            if (icon != null) {
                val waypoint: Waypoint = Waypoint.builder()
                    .title(waypointTitle)
                    .icon(icon)
                    .description(description)
                    .point(point)
                    .build()

                waypoints.add(waypoint)
            }
        }

        // When a waypoint is removed between two user-input segments, both are merged
        if (icon == null) {
            // Removing the waypoint of a user-input segment that follows a user-input segment
            // merges the two. The previous point and coordinates, then this point and coordinates,
            // become the previous segment's line, and this segment is removed. Every other case
            // just replaces the segment and applies the new waypoint list.
            val previousSegment = path.segments.getOrNull(index - 1)
            if (previousSegment?.let { isUserInputSegment(it) } == true) {
                if (isUserInputSegment(segmentReplace)) {
                    val entireCoordinates = mutableListOf<ApiLocation>()

                    previousSegment.point?.let { entireCoordinates.add(it) }
                    previousSegment.main?.joinedCoordinates()?.let { entireCoordinates.addAll(it) }
                    segmentReplace.point?.let  { entireCoordinates.add(it) }
                    segmentReplace.main?.joinedCoordinates()?.let { entireCoordinates.addAll(it) }

                    val travelSpeed = previousSegment.meta?.routing?.speed
                        ?: routingSpeedOverride
                        ?: routingSpeed

                    val affectedPrev = previousSegment.newBuilder()
                        .from(
                            toLineFeatureCollection(
                                entireCoordinates, travelSpeed
                            )
                        )
                        .build()

                    // Entire segment merged into single segment
                    val updatedPath = path.newBuilder()
                        .replace(index - 1, affectedPrev)
                        .remove(index)
                        .build()

                    applyPath(updatedPath, waypoints)
                } else {
                    applyPath(path.newBuilder().replace(index, segmentReplace).build(), waypoints)
                }
            } else {
                applyPath(path.newBuilder().replace(index, segmentReplace).build(), waypoints)
            }
        } else {
            applyPath(path.newBuilder().replace(index, segmentReplace).build(), waypoints)
        }

        // No RouteTask is started, so the state goes straight to IDLE.
        mutableLoadState.value = LoadState.IDLE
    }

    // Tools ===========================================================================================

    /**
     * Detect the allowed actions for this segment
     */
    fun getSegmentActions(snippet: OoiSnippet): List<SegmentAction> {
        // A segment-point snippet, meaning a point on a segment line, gets exactly one action:
        // SPLIT_SEGMENT for routed or imported segments, or insert or delete depending on whether
        // the point exists. Any other snippet is resolved to a segment by its id.
        val dataType: OtherSnippetData.Type? = (snippet as? OtherSnippet)?.data?.type

        return if (dataType == OtherSnippetData.Type.SEGMENT_POINT) {
            val segmentPointSnippetData = (snippet as OtherSnippet).data as SegmentPointSnippetData

            if (!isUserInputType(segmentPointSnippetData.segmentInputType)) {
                // Imported or routed point clicked
                return listOf(SegmentAction.SPLIT_SEGMENT)
            } else {
                return if (!segmentPointSnippetData.exists()) {
                    listOf(SegmentAction.INSERT_SEGMENT_POINT)
                } else {
                    listOf(SegmentAction.DELETE_SEGMENT_POINT)
                }
            }
        } else {
            val path = tourHolder?.value?.path ?: return listOf(SegmentAction.AS_START_SEGMENT)
            val segmentIndex =
                path.indexOfSegment(snippet.id)

            val segment = path.segments.getOrNull(segmentIndex)
            val hasWaypointIcon = segment?.hasWaypointIcon() ?: false

            // Base actions are EDIT_WAYPOINT for a segment with an icon, otherwise DELETE_SEGMENT
            // and CREATE_WAYPOINT.
            var res = if (hasWaypointIcon) {
                listOf(SegmentAction.EDIT_WAYPOINT)
            } else {
                listOf(SegmentAction.DELETE_SEGMENT, SegmentAction.CREATE_WAYPOINT)
            }

            // An unknown id gives AS_START_SEGMENT in an empty path and AS_NEXT_SEGMENT otherwise.
            // Any segment before the last gets AS_NEXT_SEGMENT prepended to the base actions. The
            // last segment, including the only one of a one-segment path, keeps just the base
            // actions.
            if (segmentIndex == -1 && path.segments.isEmpty()) {
                res = listOf(SegmentAction.AS_START_SEGMENT)
            } else if (segmentIndex == -1) {
                // The OOI is not part of the route yet
                res = listOf(SegmentAction.AS_NEXT_SEGMENT)
            } else if (segmentIndex == 0 && path.segments.size > 1) {
                // Prepend
                res = listOf(SegmentAction.AS_NEXT_SEGMENT) + res
            } else if (segmentIndex != path.segments.size - 1) {
                // Prepend - for no last point, allow another segment to begin
                res = listOf(SegmentAction.AS_NEXT_SEGMENT) + res
            }

            return res
        }
    }

    /**
     * Toggle routing and set the input type of the last segment accordingly.
     */
    fun toggleRouting() {
        // The flag flips even without a tour, so it still governs the next point. Only the last
        // segment's input type is rewritten, and no snapshot is pushed.
        routingEnabled = !routingEnabled

        val currentPath = tourHolder?.value?.path ?: return

        val segments = currentPath.segments
        if (segments.isNullOrEmpty()) return

        val lastSegment = segments.lastOrNull() ?: return
        val inputType = if (routingEnabled) InputType.ROUTING else InputType.MANUAL
        if (inputType != lastSegment.meta?.inputType) {
            val updatedPath = currentPath.newBuilder()
                .replace(
                    segments.lastIndex,
                    lastSegment.newBuilder()
                        .meta(lastSegment.meta.orNewBuilder().inputType(inputType).build())
                        .build()
                )
                .build()
            applyPath(updatedPath)
        }
    }

    /**
     * Only called from RouteTask's background step, since every group is queried with sync(). The
     * first group returning a non-empty list is returned together with its routes, and null means
     * no group gave a route. Example: with [[offline sources], [OSM]], OSM is asked only when the
     * offline group returns nothing.
     */
    private fun queryRoutes(
        sources: Array<Array<RoutingSource>>,
        routingQuery: RoutingQuery
    ): Pair<Array<RoutingSource>, List<GeoJsonFeatureCollection>>? {
        for (sourceList in sources) {
            val routes = oax.routing().loadRoutes(
                sourceList.asList(),
                routingQuery
            ).sync()

            if (routes != null && routes.isNotEmpty()) {
                return Pair(sourceList, routes)
            }
        }
        return null
    }

    enum class SegmentAction {
        DELETE_SEGMENT_POINT,
        INSERT_SEGMENT_POINT,
        DELETE_SEGMENT,
        AS_NEXT_SEGMENT,
        SPLIT_SEGMENT,
        AS_START_SEGMENT,
        CREATE_WAYPOINT,
        EDIT_WAYPOINT,
        DELETE_WAYPOINT
    }

    // MARK: Undo / Redo

    fun isChanged(): Boolean {
        // exit and exitForFollowUp save only when this is true. It needs at least one undo entry
        // and the loader's modified flag.
        return undoStack.size > 0 && tourHolder?.isModified == true
    }

    /**
     * The current path and routing settings go onto redoStack before the popped entry is restored,
     * so redo can return to them. That redo entry is skipped while no path is loaded. No rerouting
     * happens, because the stored path already carries its lines.
     */
    fun undo() {
        if (!vmUndoAvailable) {
            return
        }

        val lastStep = undoStack.pop()

        tourHolder?.value?.path?.let {
            redoStack.push(
                HistoryState(
                    it,
                    routingCategory,
                    routingProfile,
                    routingSpeedOverride,
                    routingSpeed
                )
            )
        }

        // Compared before routingCategory is overwritten.
        val categoryChanged = routingCategory != lastStep.routingCategory

        routingCategory = lastStep.routingCategory
        routingProfile = lastStep.routingProfile
        routingSpeedOverride = lastStep.routingSpeed
        routingSpeed = lastStep.defaultRoutingSpeed

        // Runs after the fields are restored, so applyPath's default category is the restored one.
        applyPath(lastStep.path)

        if (categoryChanged) {
            // Also update the UI for the selected category
            categoryData.value = routingCategory
        }
    }

    /**
     * Mirrors undo. The push onto undoStack here bypasses snapshotTour, so it neither trims the
     * stack nor clears the remaining redo entries.
     */
    fun redo() {
        if (!vmRedoAvailable) {
            return
        }

        val nextStep = redoStack.pop()

        tourHolder?.value?.path?.let {
            undoStack.push(
                HistoryState(
                    it,
                    routingCategory,
                    routingProfile,
                    routingSpeedOverride,
                    routingSpeed
                )
            )
        }

        val categoryChanged = routingCategory != nextStep.routingCategory

        routingCategory = nextStep.routingCategory
        routingProfile = nextStep.routingProfile
        routingSpeedOverride = nextStep.routingSpeed
        routingSpeed = nextStep.defaultRoutingSpeed

        applyPath(nextStep.path)

        if (categoryChanged) {
            // Also update the UI for the selected category
            categoryData.value = routingCategory
        }
    }

    fun clearHistory() {
        undoStack.clear()
        redoStack.clear()

        // After the history is dropped, the loader is asked to discard its changes and refresh.
        tourHolder?.discardChanges()
        tourHolder?.refreshData()
    }

    /**
     * Push the current state onto the undo stack and clear the redo stack.
     * The undo stack keeps at most [MAX_UNDO_STEPS] entries.
     */
    private fun snapshotTour(): Tour? {
        // Without a tour, nothing is pushed and null is returned. A tour without a path first gets
        // an empty path applied, and the entry records that empty path. Pushing clears redoStack,
        // so any new edit after undo ends redo. The returned tour is the one callers then edit.
        val tour: Tour = tourHolder?.value ?: return null
        val path: TourPath = tour.path ?: TourPath.builder().build()

        if (tour.path == null) {
            applyPath(path)
        }

        undoStack.push(
            HistoryState(
                path,
                routingCategory,
                routingProfile,
                routingSpeedOverride,
                routingSpeed
            )
        )

        redoStack.clear()

        // Example: with 25 entries, a push makes 26, and removeAt(0) drops the oldest, leaving 25.
        while (undoStack.size > MAX_UNDO_STEPS) {
            undoStack.removeAt(0)
        }

        // Read again after the push, because applyPath above may have replaced the tour.
        return tourHolder?.value
    }

    /**
     * Save the tour if it changed, then emit the exit action.
     */
    fun exit() {
        val current = tourHolder?.value ?: return

        // Sync is switched on before saving, so a plan created with allowed_to_sync false becomes
        // syncable on exit.
        if (!current.isSyncAllowed) {
            tourHolder?.applyDetailed(current.newBuilder().setSyncAllowed(true).build())
        }

        val action = if (editingExistingTour) ExitAction.CLOSE else ExitAction.EDIT_TOUR

        // Unchanged tours emit the action at once. Changed ones show BUSY and emit after
        // saveChanges calls back.
        if (isChanged()) {
            mutableLoadState.value = LoadState.BUSY
            tourHolder?.saveChanges(callback = {
                mutableLoadState.value = LoadState.IDLE
                exitAction.value = action
            })
        } else {
            exitAction.value = action
        }
    }

    /**
     * Save the tour if it changed, then emit the navigation or template exit action.
     */
    fun exitForFollowUp(discard: Boolean, navigation: Boolean) {
        val current = tourHolder?.value ?: return

        if (!current.isSyncAllowed) {
            tourHolder?.applyDetailed(current.newBuilder().setSyncAllowed(true).build())
        }

        // navigation chooses between NAVIGATION and USE_AS_TEMPLATE, and discard picks the DISCARD
        // variant. The save below still happens for a changed tour whatever discard says.
        val action = if (navigation) {
            if (discard) ExitAction.NAVIGATION_DISCARD else ExitAction.NAVIGATION
        } else if (discard) {
            ExitAction.USE_AS_TEMPLATE_DISCARD
        } else {
            ExitAction.USE_AS_TEMPLATE
        }

        if (isChanged()) {
            mutableLoadState.value = LoadState.BUSY
            tourHolder?.saveChanges(callback = {
                mutableLoadState.value = LoadState.IDLE
                exitAction.value = action
            })
        } else {
            exitAction.value = action
        }
    }

    /**
     * Reroutes a list of segment indices in the background. onPreExecute captures the current path
     * on the main thread. doInBackground reroutes each index in the given order, each step working
     * on the previous step's output. onPostExecute sets IDLE and applies the result. If any step
     * fails, nothing is applied.
     */
    inner class RouteTask(
        private val oax: OAX,
        private val onDone: (() -> Unit)? = null
    ) : AsyncTask<Int, Void?, TourPath?>() {

        /**
         * Written in onPreExecute on the main thread and read in doInBackground.
         */
        private var pathSnapshot: TourPath? = null

        override fun doInBackground(vararg params: Int?): TourPath? {
            return computeRoutes(*params)
        }

        override fun onPostExecute(result: TourPath?) {
            onRoutesComputed(result)
        }

        override fun onPreExecute() {
            super.onPreExecute()
            pathSnapshot = tourHolder?.value?.path
        }

        /**
         * Null entries of the vararg are skipped. One null step result aborts the whole batch.
         */
        protected fun computeRoutes(vararg indices: Int?): TourPath? {
            var path = pathSnapshot ?: return null

            for (index in indices.filterNotNull()) {
                path = rerouteAt(path, index) ?: return null
            }

            return path
        }

        /**
         * Runs on the main thread. A null path leaves the tour as it is but still clears BUSY
         * before onDone runs.
         */
        protected fun onRoutesComputed(path: TourPath?) {
            mutableLoadState.value = LoadState.IDLE
            path?.let {
                applyPath(it)
            }

            onDone?.invoke()
        }

        /**
         * @param path the path to reroute
         * @param idx the index of the segment we reroute
         */
        private fun rerouteAt(path: TourPath?, idx: Int): TourPath? {
            // pathRef is a mutable holder shared with the two helper lambdas, so they read the
            // path as it stands after earlier steps of this call.
            val pathRef = Ref.ObjectRef<TourPath>()
            if (path == null) return null
            pathRef.element = path
            // Out-of-range indices return the path unchanged, so callers may pass -1 or indices
            // past the end.
            if (idx < 0 || idx >= pathRef.element.segments.size) return pathRef.element

            // Input type and routing of the whole path, used when the path meta has none
            val dominantInputType: () -> InputType = PathInputTypeFinder(pathRef)
            val defaultRouting: () -> Routing = PathRoutingBuilder(pathRef, this@TourPlanner)

            var segment = pathRef.element.segments[idx]

            // The last segment has no following point to route to
            if (idx == pathRef.element.segments.size - 1) {
                // The last segment's line is reduced to its own point, and its routing is cleared.
                // Its input type follows vmRoutingEnabled at the moment of routing.
                val line = if (segment.point != null) {
                    LineString.builder().coordinates(CollectionUtils.wrap(segment.point)).build()
                } else null

                val inputType =
                    if (this@TourPlanner.vmRoutingEnabled) InputType.ROUTING else InputType.MANUAL

                val lastSegment = segment.newBuilder()
                    .from(listOfNotNull(line?.let { GeoJsonUtils.normalize(it) }))
                    .meta(
                        segment.meta.orNewBuilder()
                            .inputType(inputType)
                            .routing(null)
                            .build()
                    )
                    .build()

                // Path meta uses its explicit input type or else the dominant one. Routing is kept
                // only for ROUTING paths, falling back to defaultRouting, and is null otherwise.
                val pathInputType = pathRef.element.meta?.inputType ?: dominantInputType()
                var routing: Routing? = null
                if (pathInputType == InputType.ROUTING) {
                    routing = pathRef.element.meta?.routing ?: defaultRouting()
                }

                return pathRef.element.newBuilder()
                    .replace(idx, lastSegment)
                    .meta(
                        pathRef.element.meta.orNewBuilder()
                            .inputType(pathInputType)
                            .routing(routing)
                            .build()
                    )
                    .build()
            }

            val nextSegment = pathRef.element.segments[idx + 1]
            // A missing start or target point fails this step, and with it the whole task.
            val start = segment.point ?: return null
            val target = nextSegment.point ?: return null

            // Uses the planner speed even when the segment stores its own.
            val travelSpeed = routingSpeedOverride
                ?: routingSpeed

            // The segment's input type wins over the path's. Routing is attempted unless
            // isUserInputType accepts it.
            val inputType = segment.meta?.inputType ?: pathRef.element.meta?.inputType
            var useRouting = !isUserInputType(inputType)

            if (useRouting) {
                // WAYTYPE is always requested. CROSSING is added only when navigation is enabled,
                // and CARRY only when the category has cycling or MTB overlays.
                val properties = mutableSetOf(RoutingQuery.Property.WAYTYPE)

                if (NavigationSupport.isNavigationEnabled(getApplication())) {
                    properties.add(RoutingQuery.Property.CROSSING)
                }
                if (this@TourPlanner.routingCategory.mapOverlays.contains(MapOverlayType.CYCLING) ||
                    this@TourPlanner.routingCategory.mapOverlays.contains(MapOverlayType.MTB)
                ) {
                    properties.add(RoutingQuery.Property.CARRY)
                }

                val routingQuery: RoutingQuery = RoutingQuery.builder()
                    .properties(properties)
                    .from(start)
                    .to(target)
                    .mode(this@TourPlanner.routingMode)
                    .profile(this@TourPlanner.routingProfile)
                    .speed(travelSpeed)
                    .build()

                val queryRes = this@TourPlanner.queryRoutes(routingSources, routingQuery)
                if (queryRes != null) {
                    val routingSource = queryRes.first
                    val routingData = queryRes.second

                    // The engine is recorded as OSRM only when the winning group is exactly the
                    // single OSM source; any other group counts as the zendelix engine.
                    val routingEngine = if (routingSource.size == 1 &&
                        routingSource[0] == RoutingSource.OSM
                    ) {
                        RoutingEngine.OSRM
                    } else {
                        RoutingEngine.ZENDELIX
                    }

                    // A found route replaces the segment's lines, and the segment is marked
                    // ROUTING. Its routing gets the planner mode, speed, category name (or the
                    // default name) and engine, while other routing fields are kept.
                    segment = segment.newBuilder()
                        .from(routingData)
                        .meta(segment.meta.orNewBuilder()
                            .inputType(InputType.ROUTING)
                            .routing(
                                segment.meta?.routing.orNewBuilder()
                                    .mode(this@TourPlanner.routingMode)
                                    .speed(travelSpeed)
                                    .categoryName(
                                        this@TourPlanner.routingCategory.routing?.categoryName
                                            ?: RoutingModule.DEFAULT_ROUTING.categoryName
                                    )
                                    .engine(routingEngine)
                                    .build()
                            )
                            .build())
                        .build()
                } else {
                    // postValue is used because this runs on the background thread. The network
                    // check only decides which error the UI sees.
                    if (ConnectivityUtils.isNetworkAvailable(getApplication<Application>().applicationContext)) {
                        this@TourPlanner.plannerEvents.postValue(PlannerEvent.ROUTING_ERROR)
                    } else {
                        this@TourPlanner.plannerEvents.postValue(PlannerEvent.ROUTING_ERROR_NO_NETWORK)
                    }

                    // After a failed query, the segment falls back to the manual line below.
                    useRouting = false
                }
            }

            if (!useRouting) {
                // For a user-input segment the existing coordinates sit between start and target:
                // start S, coordinates [a, b] and target T give [S, a, b, T]. Any other segment
                // becomes the straight pair [S, T].
                val line = if (isUserInputSegment(segment)) {
                    val initialCoordinates = mutableListOf(start)
                    segment.main?.joinedCoordinates()?.let { initialCoordinates.addAll(it) }
                    initialCoordinates.add(target)
                    initialCoordinates
                } else {
                    mutableListOf(start, target)
                }

                segment = segment.newBuilder()
                    .from(toLineFeatureCollection(line, travelSpeed))
                    .meta(
                        segment.meta.orNewBuilder()
                            // Engine is not applied because the routes belong to a manual segment
                            .routing(segment.meta?.routing?.newBuilder()?.engine(null)?.build())
                            .inputType(InputType.MANUAL)
                            .build()
                    ).build()
            }

            // Close a gap between the previous segment and this one
            if (idx > 0) {
                // If the previous line ends more than 1.0 (in distanceTo's units) from where this
                // line starts, a connecting line closes the gap.
                val previousSegment = pathRef.element.segments[idx - 1]
                val prevCoordinate = previousSegment.main.joinedCoordinates().lastOrNull()
                val nextCoordinate = segment.main.joinedCoordinates().firstOrNull()
                if (
                    prevCoordinate != null
                    && nextCoordinate != null
                    && nextCoordinate.distanceTo(prevCoordinate) > 1.0
                ) {
                    // The connector is appended to the previous segment's routes when that segment
                    // is routed or imported. Otherwise it is prepended to this segment's routes.
                    if (!isUserInputSegment(previousSegment)) {
                        // Append the connecting line to the routes of the previous segment
                        val prevRoutes = previousSegment.routes
                            .map { collection ->
                                collection
                                    .newBuilder()
                                    .features(
                                        collection.features + listOf(
                                            LineString.builder().coordinates(
                                                listOf(prevCoordinate, nextCoordinate)
                                            ).build().asFeature()
                                        )
                                    )
                                    .build()
                            }

                        pathRef.element = pathRef.element.newBuilder()
                            .replace(
                                idx - 1,
                                previousSegment.newBuilder()
                                    .routes(prevRoutes)
                                    .build()
                            )
                            .build()
                    } else {
                        // Prepend the connecting line to the routes of this segment
                        val segRoutes = segment.routes
                            .map { collection ->
                                collection
                                    .newBuilder()
                                    .features(
                                        listOf(
                                            LineString.builder().coordinates(
                                                listOf(prevCoordinate, nextCoordinate)
                                            ).build().asFeature()
                                        ) + collection.features
                                    )
                                    .build()
                            }

                        segment = segment.newBuilder()
                            .routes(segRoutes)
                            .build()
                    }
                }
            }

            // Path meta is recomputed after every step, so it reflects the segment just replaced.
            val pathInputType = pathRef.element.meta?.inputType ?: dominantInputType()
            val routing: Routing? = if (pathInputType == InputType.ROUTING) {
                pathRef.element.meta?.routing ?: defaultRouting()
            } else null

            return pathRef.element
                .newBuilder()
                .replace(idx, segment)
                .meta(
                    pathRef.element.meta.orNewBuilder()
                        .inputType(pathInputType)
                        .routing(routing)
                        .build()
                )
                .build()
        }
    }

    companion object {

        /**
         * Letter for the given index
         */
        @JvmStatic
        fun letterFor(index: Int): String {
            // Loop A to Z and then a to z
            val adjustedIndex = (abs(index) % 52) + 65
            // index modulo 52 plus 65 lands in 65..116. Values 65..90 are 'A'..'Z' unchanged, and
            // 91..116 are shifted by 6 to 97..122, 'a'..'z'. Example: 0 gives A, 25 gives Z, 26
            // gives a, 51 gives z, and 52 wraps to A. Negative indices use their absolute value,
            // so -1 gives B.
            val shifted: Int = if (adjustedIndex in 65..90) {
                adjustedIndex
            } else {
                adjustedIndex + 6
            }

            val result = shifted.toChar()
            return result.toString()
        }
    }

    /**
     * Any change in the registered preferences, whatever the key, rebuilds routingSources.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        observeRoutingSources()
    }

    /**
     * Reads the user maps once. Without a map list, or when createOfflineMapForCurrent returns
     * null, routingSources stays as it was.
     */
    private fun observeRoutingSources() {
        UserMapsLiveData.getInstance(getApplication<Application>())
            .observeForeverOnce { offlineMaps ->

                if (offlineMaps == null) return@observeForeverOnce
                val offlineMap = offlineMaps.createOfflineMapForCurrent(getApplication()) ?: return@observeForeverOnce

                val sources = offlineMap.routingSourcesFor()
                    .filter { it != RoutingSource.OSM }

                // The offline map's non-OSM sources form the first group and OSM alone the second,
                // so queryRoutes tries them before OSM. With no such sources, only the OSM group
                // remains.
                routingSources = if (sources.isNotEmpty()) {
                    arrayOf(
                        sources.toTypedArray(),
                        arrayOf(RoutingSource.OSM)
                    )
                } else {
                    arrayOf(
                        arrayOf(RoutingSource.OSM)
                    )
                }
            }
    }
}
