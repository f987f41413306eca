/*
 * Derives display and statistics data for tour paths. summarizeWayTypes walks every segment's
 * way-type features and turns them into one legend entry per way type plus one element per
 * feature, placed as fractions of the total path length. enrichWithLocationData fills each routed
 * segment with the cached address and elevation, and for manually drawn segments it also patches
 * coordinate altitudes and recomputes statistics where needed. calculateStatistics produces the
 * ascent, descent, length and duration map, which withStatistics and toLineFeatureCollection
 * attach as "meta" to a normalized feature collection.
 */
package com.zendelix.showcase.tourplanner

import android.content.Context

import com.zendelix.erzgebirge.R
import com.zendelix.sdk.api.util.DurationCalculator
import com.zendelix.sdk.modules.RoutingModule
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.MultiPoint
import com.zendelix.sdk.objects.geojson.Point
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.geojson.edit.WayType
import com.zendelix.sdk.objects.ooi.Element
import com.zendelix.sdk.objects.ooi.LegendEntry
import com.zendelix.sdk.objects.ooi.WayTypeInfo
import com.zendelix.sdk.utils.AscentDescent
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.framework.extensions.getTitle
import com.zendelix.showcase.framework.extensions.hasWaypointIcon
import com.zendelix.showcase.framework.extensions.orNewBuilder

/**
 * Stateless holder; every function is exposed as a JVM static so callers can use it without an
 * instance.
 */
object WayTypes {

    /**
     * Returns whether the segment was entered by the user (manual, GPX or recorded).
     * If the input type is unknown, `false` is returned.
     */
    @JvmStatic
    fun isUserInputSegment(segment: Segment): Boolean {
        return isUserInputType(segment.meta?.inputType)
    }

    /**
     * Returns whether the input type belongs to user input (manual, GPX or recorded).
     */
    @JvmStatic
    fun isUserInputType(type: InputType?): Boolean {
        // A null type matches none of the three constants, so a segment without meta counts as not
        // user input.
        return type == InputType.MANUAL ||
            type == InputType.GPX ||
            type == InputType.RECORDED
    }

    @JvmStatic
    fun buildWayTypeInfo(context: Context, geoJson: GeoJson): WayTypeInfo {
        // Wraps the single geometry in a one-segment path so that the fraction logic of
        // summarizeWayTypes applies unchanged.
        val path = TourPath.builder()
            .segments(CollectionUtils.wrap(Segment.builder().from(geoJson).build()))
            .build()

        return summarizeWayTypes(context, path)
    }

    /**
     * Collects a legend entry per way type and an element per way type segment, positioned as
     * fractions of the whole path length.
     */
    @JvmStatic
    fun summarizeWayTypes(context: Context, path: TourPath): WayTypeInfo {
        // mutableMapOf keeps insertion order, so the legend lists way types in the order they
        // first appear along the path.
        val legendEntries = mutableMapOf<WayType, LegendEntry>()
        val elements = mutableListOf<Element>()

        // Two cursors: this one advances by a whole segment's share after the segment is done, and
        // lengthFractionOnPath advances per counted feature and is used only as a fallback
        // position.
        var segmentOffsetOnPath = 0.0
        var lengthFractionOnPath = 0.0

        for (segment in path.segments) {
            // Share of the whole path taken by this segment, for example a 2000 m segment on an
            // 8000 m path gives 0.25.
            val segmentFractionOnPath =
                segment.length / path.meta.summary.length

            val segmentFeatureCollection = segment.asGeoJson()
            for (feature in segmentFeatureCollection.features) {
                // Only features whose "type" property is "segment" carry way-type data; features
                // without properties give null here and are skipped.
                val isWayTypeSegment = feature.properties?.path("type")?.asText() == "segment"
                if (isWayTypeSegment) {
                    // from/to are relative to the segment, so they are scaled by its share and
                    // shifted by its offset: offset 0.25, share 0.5 and from 0.2 give 0.35. A
                    // missing value yields NaN, which triggers the fallback below.
                    var segmentStartFraction = segmentOffsetOnPath +
                        feature.properties.path("from").asDouble(Double.NaN) * segmentFractionOnPath
                    var segmentEndFraction = segmentOffsetOnPath +
                        feature.properties.path("to").asDouble(Double.NaN) * segmentFractionOnPath

                    // An unrecognized way type skips the feature entirely, so it adds neither
                    // legend length nor an element, and it does not advance lengthFractionOnPath.
                    val wayType = WayType.from(feature.properties.path("waytype").asText()) ?: continue

                    val featureLength = GeoJsonUtils.length(feature.geometry.asFeature())
                    val featureFractionOnPath = featureLength / path.meta.summary.length

                    // from/to may be missing; fall back to the accumulated feature lengths
                    if (segmentStartFraction.isNaN() || segmentEndFraction.isNaN()) {
                        // The fallback places the feature after all previously counted features on
                        // the whole path, not relative to this segment's offset.
                        segmentStartFraction = lengthFractionOnPath
                        segmentEndFraction = lengthFractionOnPath + featureFractionOnPath
                    }

                    val wayTypeTitle = context.getString(getWayTypeTitleRes(wayType))
                    val wayTypeColor = getWayTypeColor(wayType)

                    // The first feature of a type fixes title and color; later features of that
                    // type replace the entry with a copy whose length is summed, so PATH features
                    // of 300 m and 200 m give one 500 m entry.
                    val entry = legendEntries[wayType]
                        ?.let { entry ->
                            entry
                                .newBuilder()
                                .length(entry.length + featureLength)
                                .build()
                        }
                        ?: LegendEntry.builder()
                            .type(wayType)
                            .title(wayTypeTitle)
                            .color(wayTypeColor)
                            .length(featureLength)
                            .build()
                    legendEntries[wayType] = entry

                    // One element per feature, so repeated stretches of the same way type stay
                    // separate on the profile.
                    val element = Element.builder()
                        .type(wayType)
                        .from(segmentStartFraction)
                        .to(segmentEndFraction)
                        .title(wayTypeTitle)
                        .build()
                    elements.add(element)

                    lengthFractionOnPath += featureFractionOnPath
                }
            }

            // Advances after all features of the segment, whether or not any of them was counted.
            segmentOffsetOnPath += segmentFractionOnPath
        }

        return WayTypeInfo.builder()
            .legend(legendEntries.values.toList())
            .elements(elements)
            .build()
    }

    /**
     * Segments without a routing point pass through unchanged. Each other segment goes through
     * three steps: address, point elevation, and then, for manual input only, a patch of the
     * coordinate altitudes.
     */
    @JvmStatic
    fun enrichWithLocationData(path: TourPath, additionalLocationDataCache: LocationDataCache): TourPath {
        val enrichedSegments = path.segments
            .map { segment ->
                segment.point?.let { routingPoint ->
                    val (address, elevation) = additionalLocationDataCache.lookup(routingPoint)

                    // With an address, a segment that has a waypoint icon keeps its existing meta
                    // title, and any other segment takes a title derived from the address.
                    // orNewBuilder starts from the existing meta or from an empty one.
                    val appendedAddress =
                        address
                            ?.let { addr ->

                                val fallbackTitle =
                                    if (segment.hasWaypointIcon()) {
                                        segment.meta?.title
                                    } else {
                                        addr.getTitle()
                                    }

                                segment
                                    .newBuilder()
                                    .meta(
                                        segment.meta
                                            .orNewBuilder()
                                            .title(fallbackTitle)
                                            .address(addr)
                                            .build()
                                    )
                                    .build()
                            }
                            ?: segment

                    // Elevation becomes the altitude of a copy of the routing point stored in
                    // meta; it builds on appendedAddress so the address step is kept.
                    val appendedMeta =
                        elevation
                            ?.let { elevation ->
                                appendedAddress
                                    .newBuilder()
                                    .meta(
                                        appendedAddress.meta
                                            .orNewBuilder()
                                            .point(routingPoint.newBuilder().altitude(elevation.toDouble()).build())
                                            .build()
                                    )
                                    .build()
                            }
                            ?: appendedAddress

                    // Manually drawn segments get cached altitudes for their coordinates; the statistics are
                    // recalculated when any altitude changed
                    val userEditedAltitudes = segment.meta?.inputType == InputType.MANUAL
                    // The check reads the original segment's input type, so GPX and recorded
                    // segments keep their altitudes.
                    if (userEditedAltitudes) {
                        var updatedAltitude = false
                        // A missing main collection yields an empty feature list.
                        val patchedFeatures = appendedMeta.main?.features.orEmpty()
                            .map { feature ->

                                val locationFeature =
                                    if (feature.geometry.type == GeoJson.Type.LINE_STRING || feature.geometry.type == GeoJson.Type.MULTI_POINT) {
                                        // Each coordinate takes the cached altitude when there is
                                        // one. The flag compares against the current altitude
                                        // truncated to an int, so 412.7 against a cached 412
                                        // counts as unchanged, yet the coordinate is still rebuilt
                                        // with 412.0.
                                        val patchedLocationList =
                                            feature
                                                .joinedCoordinates()
                                                .map { loc ->
                                                    additionalLocationDataCache
                                                        .lookup(loc)
                                                        .second
                                                        ?.let { newAltitude ->
                                                            updatedAltitude = updatedAltitude || newAltitude != loc.altitude.toInt()
                                                            loc.newBuilder().altitude(newAltitude.toDouble()).build()
                                                        }
                                                        ?: loc
                                                }
                                        // Rebuilds the feature with the same geometry kind it had,
                                        // line or multipoint.
                                        if (feature.geometry.type == GeoJson.Type.LINE_STRING) {
                                            feature.newBuilder()
                                                .geometry(LineString.builder().coordinates(patchedLocationList).build())
                                                .build()
                                        } else {
                                            feature.newBuilder()
                                                .geometry(MultiPoint.builder().coordinates(patchedLocationList).build())
                                                .build()
                                        }
                                    } else {
                                        // Geometry kinds other than line and multipoint pass
                                        // through unchanged here.
                                        feature
                                    }

                                // A point feature takes its altitude from the cache entry for the
                                // segment's routing point, not from its own coordinate. The
                                // feature's first coordinate is kept only when the cache has no
                                // altitude.
                                if (feature.geometry.type == GeoJson.Type.POINT) {
                                    locationFeature
                                        .newBuilder()
                                        .geometry(
                                            Point.builder()
                                                .coordinates(
                                                    feature.joinedCoordinates().first().let { firstLocation ->
                                                        additionalLocationDataCache
                                                            .lookup(routingPoint)
                                                            .second
                                                            ?.let { newAltitude ->
                                                                updatedAltitude = updatedAltitude || newAltitude != routingPoint.altitude.toInt()
                                                                routingPoint.newBuilder().altitude(newAltitude.toDouble()).build()
                                                            }
                                                            ?: firstLocation
                                                    }
                                                ).build()
                                        )
                                        .build()
                                } else {
                                    locationFeature
                                }
                            }

                        // When no altitude changed and main exists, only the features are swapped
                        // and main's other properties stay. Otherwise the features are merged and
                        // statistics recomputed, and this also happens when main is null.
                        val patchedMain =
                            if (!updatedAltitude && appendedMeta.main != null) {
                                appendedMeta.main.newBuilder().features(patchedFeatures).build()
                            } else {
                                // Speed falls back from the segment's routing settings to the
                                // module default; if both are null, NaN is passed and
                                // calculateStatistics applies its own fallback.
                                val speed = segment.meta?.routing?.speed ?: RoutingModule.DEFAULT_ROUTING.speed.default
                                GeoJsonUtils.merge(patchedFeatures).withStatistics(speed ?: Double.NaN)
                            }

                        // Rebuilds the segment from the patched collection via the builder's from.
                        appendedMeta.newBuilder().from(patchedMain).build()
                    } else {
                        appendedMeta
                    }
                } ?: segment
            }

        // map keeps the segment order, so the enriched path lines up index by index with the
        // input.
        return path.newBuilder().segments(enrichedSegments).build()
    }

    /**
     * Calculates ascent, descent, length and duration of the given geometry.
     */
    @JvmStatic
    fun calculateStatistics(geoJson: GeoJson, averageSpeedKmh: Double, categoryTree: CategoryTree?): Map<String, Double> {
        // Length and ascent/descent both read the joined coordinates of all features.
        val distanceMeters = GeoJsonUtils.length(geoJson)
        val (up, down) = AscentDescent.calculateFor(geoJson.joinedCoordinates())

        // A zero result switches to a speed estimate, which yields minutes: meters divided by
        // meters per second gives seconds, then /60. For example, 3000 m at 4 km/h (about 1.11
        // m/s) gives 2700 s, which is 45 min.
        var duration = DurationCalculator.calculateDuration(geoJson.joinedCoordinates(), categoryTree) / 60.0
        if (duration == 0.0) {
            var speed = averageSpeedKmh
            // Converts km/h to m/s while keeping NaN as NaN.
            speed = speed.takeIf { !it.isNaN() }?.let { it / 3.6 } ?: Double.NaN
            // NaN or zero speed falls back to the default routing speed, also converted from km/h.
            speed = speed.takeIf { !it.isNaN() && it != 0.0 } ?: (RoutingModule.DEFAULT_ROUTING.speed.default / 3.6)
            // A negative speed yields a duration of 0 instead of a negative value.
            duration = if (speed <= 0.0) 0.0 else (distanceMeters / speed / 60.0)
        }

        // These key names are what the "meta" property of the returned collections carries.
        return mapOf(
            "ascent" to up,
            "descent" to down,
            "length" to distanceMeters,
            "duration" to duration
        )
    }

    // Removes consecutive duplicate coordinates
    @JvmStatic
    private fun List<ApiLocation>.removeConsecutiveDuplicates(): List<ApiLocation> {
        // Only adjacent equal locations are dropped, as decided by ApiLocation equality: A, A, B,
        // A becomes A, B, A.
        val result = this.toMutableList()
        var last: ApiLocation? = null
        val it = result.iterator()
        while (it.hasNext()) {
            val next = it.next()
            if (last == next) {
                it.remove()
            }
            last = next
        }
        // Returns a read-only copy; the receiver list is left untouched.
        return result.toList()
    }

    @JvmStatic
    fun List<ApiLocation>.toLineFeatureCollection(averageSpeedKmh: Double = Double.NaN, categoryTree: CategoryTree? = null): GeoJsonFeatureCollection {
        // Dedupes before building the line, so repeated points do not enter the geometry or its
        // statistics.
        return LineString.builder()
            .coordinates(this.removeConsecutiveDuplicates())
            .build()
            .let { geoJson ->
                val statistics = calculateStatistics(geoJson, averageSpeedKmh, categoryTree)
                // Statistics are computed on the raw line, and the normalized collection then
                // carries them under "meta".
                GeoJsonUtils.normalize(geoJson).newBuilder()
                    .set("meta", statistics)
                    .build()
            }
    }

    @JvmStatic
    fun GeoJson.withStatistics(averageSpeedKmh: Double = Double.NaN, categoryTree: CategoryTree? = null): GeoJsonFeatureCollection {
        // Same as toLineFeatureCollection but for any geometry and without removing duplicates.
        return calculateStatistics(this, averageSpeedKmh, categoryTree)
            .let { statistics ->
                GeoJsonUtils.normalize(this).newBuilder()
                    .set("meta", statistics)
                    .build()
            }
    }

    /** [toLineFeatureCollection] in the form the planner calls it. */
    @JvmStatic
    @JvmName("lineFeatureCollectionOf")
    fun toLineFeatureCollection(coordinates: List<ApiLocation>, averageSpeedKmh: Double = Double.NaN, categoryTree: CategoryTree? = null): GeoJsonFeatureCollection =
        coordinates.toLineFeatureCollection(averageSpeedKmh, categoryTree)

    /** [withStatistics] in the form its callers use. */
    @JvmStatic
    @JvmName("statisticsOf")
    fun withStatistics(geoJson: GeoJson, averageSpeedKmh: Double = Double.NaN, categoryTree: CategoryTree? = null): GeoJsonFeatureCollection =
        geoJson.withStatistics(averageSpeedKmh, categoryTree)

    /**
     * when is used as an expression, so it must cover every WayType; adding a constant without a
     * color here fails to compile.
     */
    private fun getWayTypeColor(wayType: WayType): String {
        return when (wayType) {
            WayType.UNKNOWN -> "#ababab"
            WayType.ASPHALT -> "#7b7b7b"
            WayType.WAY -> "#6dbf56"
            WayType.PATH -> "#ff6060"
            WayType.GRAVEL -> "#5a88ca"
            WayType.WITHOUT_WAY -> "#cc5cae"
            WayType.CARRY -> "#5cccc5"
            WayType.STREET -> "#3f3f3f"
            WayType.FERRY -> "#56a6bf"
            WayType.LIFT -> "#9456bf"
            WayType.FERRATA -> "#eda247"
            WayType.MOUNTAINEERING -> "#dcd46e"
            WayType.CHAIN -> "#996a53"
        }
    }

    /**
     * Exhaustive like getWayTypeColor, so each way type needs a string resource here.
     */
    private fun getWayTypeTitleRes(wayType: WayType): Int {
        return when (wayType) {
            WayType.UNKNOWN -> R.string.roadSurface_unknown
            WayType.ASPHALT -> R.string.roadSurface_asphalt
            WayType.WAY -> R.string.roadSurface_way
            WayType.PATH -> R.string.roadSurface_path
            WayType.GRAVEL -> R.string.roadSurface_gravel
            WayType.WITHOUT_WAY -> R.string.roadSurface_withoutWay
            WayType.CARRY -> R.string.roadSurface_push
            WayType.STREET -> R.string.roadSurface_street
            WayType.FERRY -> R.string.roadSurface_ferry
            WayType.LIFT -> R.string.roadSurface_lift
            WayType.FERRATA -> R.string.roadSurface_ferrata
            WayType.MOUNTAINEERING -> R.string.roadSurface_mountaineering
            WayType.CHAIN -> R.string.roadSurface_chain
        }
    }
}
