package com.zendelix.showcase.tourplanner

import android.content.Context
import com.zendelix.navigation.matching.RouteMatching
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.Waypoint
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.framework.extensions.orNewBuilder
import com.zendelix.showcase.tourplanner.WayTypes.summarizeWayTypes
import com.zendelix.showcase.framework.extensions.indexOfSegment
import com.zendelix.showcase.framework.extensions.toMetrics

object TourPathEditor {

    private fun splitSegmentAt(
        path: TourPath,
        segmentId: String,
        location: ApiLocation,
        splitCategoryId: Double,
        routingSpeed: Double,
        categoryTree: CategoryTree?
    ): SegmentSplitter? {
        // first throws when no segment matches, so the elvis only covers a null segments list;
        // matching is by segment id or by the id of the attached ooi.
        val segment = path.segments?.first { it.id == segmentId || it.meta?.ooi?.id == segmentId } ?: return null
        val coordinates = segment.main?.joinedCoordinates() ?: return null
        // A line needs at least two coordinates for the plumb to fall on one of its edges.
        if (coordinates.size < 2) return null

        // The plumb's index is the start of the edge nearest to the location; that edge runs from
        // index to index + 1, which both must exist or the split is abandoned.
        val plumb = RouteMatching.calculatePlumb(coordinates, location) ?: return null

        val lineStart = coordinates.getOrNull(plumb.index) ?: return null
        val lineEnd = coordinates.getOrNull(plumb.index + 1) ?: return null

        return SegmentSplitter(splitCategoryId, segment, routingSpeed, plumb, lineStart, lineEnd, categoryTree)
    }

    /**
     * Appends a segment consisting of the last coordinate of the last segment to the path.
     */
    @JvmStatic
    fun appendPointSegment(
            path: TourPath,
            inputType: InputType = InputType.MANUAL
    ): TourPath {
        // An empty path is returned unchanged because there is no last coordinate to repeat.
        if (path.segments.size < 1) return path

        // The new segment repeats the final coordinate of the last segment, e.g. a path ending at
        // (47.5, 10.2) gains a one-point segment at (47.5, 10.2).
        val point = path.segments[path.segments.size - 1].main.joinedCoordinates().last()

        val segment = Segment.builder()
                .from(LineString.builder().coordinates(CollectionUtils.wrap(point)).build())
                .meta(Segment.Meta.builder().inputType(inputType).point(point).build())
                .build()

        return path.newBuilder().add(segment).build()
    }

    private fun findSegmentIndex(path: TourPath?, segmentId: String): Int? {
        if (path == null) return null
        // The index is rejected when it falls outside the current segment list.
        return path.indexOfSegment(segmentId).takeIf { it in path.segments.indices }
    }

    private fun splitPathAt(
        path: TourPath, segmentIndex: Int, location: ApiLocation,
        splitCategoryId: Double, routingSpeed: Double, categoryTree: CategoryTree?
    ): TourPath? {
        // The segment is looked up again by the id found at this index, so the index must refer to
        // the same segment in this path as in the one it was computed from.
        val segmentId = path.segments[segmentIndex].id
        val splitter = splitSegmentAt(path, segmentId, location, splitCategoryId, routingSpeed, categoryTree) ?: return null
        val splitters = splitter.split() ?: return null
        // The first half takes the original segment's slot and the second half is inserted right
        // after it, shifting later segments up by one.
        return path.newBuilder()
            .replace(segmentIndex, splitters.first)
            .add(segmentIndex + 1, splitters.second)
            .build()
    }

    /**
     * Splits a [Segment] at the specific [ApiLocation] and replaces the original one at its index with
     * two remaining segments.
     *
     * @param context Context
     * @param tour Tour to modify
     * @param segmentId Segment to split
     * @param point Split location
     * @param additionalLocationDataCache Internal cache
     * @param updateTour If not `null`, the [Tour] it returns will be used instead of [tour]
     *
     * @return The [Tour] with the modified path or `null` if splitting the [Segment] at the provided
     * [ApiLocation] failed
     */
    fun updateTourSegment(
        context: Context,
        tour: Tour,
        segmentId: String,
        point: ApiLocation,
        splitCategoryId: Double,
        additionalLocationDataCache: LocationDataCache,
        routingSpeed: Double,
        routingCategoryTree: CategoryTree,
        updateTour: (() -> Tour?)?
    ): Tour? {
        // A null from updateTour aborts the whole update.
        val currentTour = (if (updateTour != null) updateTour() else tour) ?: return null
        // The index is taken from currentTour, the same tour the split is applied to.
        val segmentIndex = findSegmentIndex(currentTour.path, segmentId) ?: return null

        val path = splitPathAt(
            currentTour.path, segmentIndex, point,
            splitCategoryId, routingSpeed, routingCategoryTree
        ) ?: return null

        return applyPathToTour(context, currentTour, path, additionalLocationDataCache, routingCategoryTree)
    }

    /**
     * Splits a [Segment] at the specific [ApiLocation] and replaces the original one at its index with
     * two remaining segments.
     *
     * @param track [Track] to modify
     * @param segmentId Segment to split
     * @param point Split location
     * @param additionalLocationDataCache Internal cache
     * @param updateTrack If not `null`, the [Track] it returns will be used instead of [track]
     *
     * @return The [Track] with the modified path or `null` if splitting the [Segment] at the provided
     * [ApiLocation] failed
     */
    fun updateTrackSegment(
        track: Track,
        segmentId: String,
        point: ApiLocation,
        splitCategoryId: Double,
        routingSpeed: Double,
        additionalLocationDataCache: LocationDataCache,
        routingCategory: Category,
        updateTrack: (() -> Track?)? = null
    ): Track? {
        val segmentIndex = findSegmentIndex(track.path, segmentId) ?: return null
        val currentTrack = (if (updateTrack != null) updateTrack() else track) ?: return null

        // No category tree is passed when splitting a track.
        val path = splitPathAt(
            currentTrack.path, segmentIndex, point,
            splitCategoryId, routingSpeed, null
        ) ?: return null

        return applyPathToTrack(currentTrack, path, additionalLocationDataCache, routingCategory)
    }

    /**
     * Applies the provided [TourPath] to a new [Tour]. The location (cache) metadata will be applied
     * to the path if [loadLocationData] is set. The new [Tour] will be based on the current [Tour].
     * Waypoints will be replaced with the provided [Waypoint]s, if any.
     */
    fun applyPathToTour(
        context: Context,
        current: Tour,
        path: TourPath,
        additionalLocationDataCache: LocationDataCache,
        routingCategory: Category,
        waypoints: List<Waypoint>? = null,
        loadLocationData: Boolean = true
    ): Tour {
        // Location data from the cache is merged into the path before metrics are computed, so the
        // metrics reflect the cached altitudes.
        val pathWithData = if (loadLocationData) {
            WayTypes.enrichWithLocationData(path, additionalLocationDataCache)
        } else {
            path
        }

        val metrics = pathWithData.toMetrics()

        return current.newBuilder()
            .path(pathWithData)
            .wayTypeInfo(summarizeWayTypes(context, pathWithData))
            .waypoints(waypoints ?: current.waypoints)
            .category(routingCategory)
            // Fall back to the point of the last segment
            .point(current.point ?: pathWithData.segments.lastOrNull()?.point)
            // Update bounding box
            .bbox(pathWithData.bbox ?: current.bbox)
            // Update metrics
            .metrics(metrics)
            // Update the client edit metrics as well
            .clientEdit(current.clientEdit.orNewBuilder().metrics(metrics).build())
            .build()
    }

    /**
     * Applies the provided [TourPath] to a new [Track]. The location (cache) metadata will be applied
     * to the path. The new [Track] will be based on the current [Track].
     * Waypoints will be replaced with the provided [Waypoint]s, if any.
     */
    fun applyPathToTrack(
        current: Track,
        path: TourPath,
        additionalLocationDataCache: LocationDataCache,
        routingCategory: Category,
        waypoints: List<Waypoint>? = null
    ): Track {
        // Unlike tours, tracks always merge cached location data.
        val pathWithData = WayTypes.enrichWithLocationData(path, additionalLocationDataCache)

        val metrics = pathWithData.toMetrics()

        return current.newBuilder()
                .path(pathWithData)
                .waypoints(waypoints ?: current.waypoints)
                .category(routingCategory)
                // Fall back to the point of the last segment
                .point(current.point ?: pathWithData.segments.lastOrNull()?.point)
                // Update bounding box
                .bbox(pathWithData.bbox ?: current.bbox)
                // Update metrics
                .metrics(metrics)
                .build()
    }
}
