/*
 * Splits, edits and trims one route segment made of GeoJSON line features at a location matched
 * onto it. Each operation first maps the matched coordinate index to a feature, and to an index
 * within that feature, by summing feature coordinate counts. It then picks one of three cases:
 * snapped to the coordinate before, snapped to the coordinate after, or strictly between them,
 * with the before case tested first. split cuts the containing feature, reinterpolates and
 * rescales the from/to offsets and times, and rebuilds two segments with statistics;
 * replaceLocation and removeLocation edit one coordinate, and splitIntoThree cuts the whole
 * coordinate list at the two neighbours. The instance holds only vals, so its methods can be
 * called in any order.
 */
package com.zendelix.showcase.tourplanner

import com.zendelix.navigation.matching.RouteMatching
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.showcase.framework.extensions.orNewBuilder
import com.zendelix.showcase.framework.extensions.toApiLocation
import com.zendelix.showcase.tourplanner.WayTypes.isUserInputSegment
import com.zendelix.showcase.tourplanner.WayTypes.toLineFeatureCollection
import com.zendelix.showcase.tourplanner.WayTypes.withStatistics

/**
 * Holds one segment and the match result for one location on it. tolerance is compared against
 * distanceTo results to decide snapping, and routingSpeed is used only when the segment's own
 * routing metadata has no speed. pointBefore and pointAfter are looked up among the segment's
 * coordinates by equality, so they must equal those coordinates exactly.
 */
class SegmentSplitter(
    val tolerance: Double,
    val segment: Segment,
    private val routingSpeed: Double,
    private val plumbLocation: RouteMatching.PlumbLocation,
    private val pointBefore: ApiLocation,
    private val pointAfter: ApiLocation,
    private val routingCategoryTree: CategoryTree? = null,
) {

    /**
     * The location of the split.
     */
    private val splitPoint = plumbLocation.location.toApiLocation()

    /**
     * The split location, placed on an endpoint if it's close enough to one of them.
     */
    val nearestLocation: ApiLocation
        get() = when {
            // pointBefore is tested first, so when both neighbours lie within tolerance the
            // location snaps to pointBefore. split, replaceLocation and removeLocation test in the
            // same order, so their branches agree with this getter.
            pointBefore.distanceTo(splitPoint) < tolerance -> pointBefore
            pointAfter.distanceTo(splitPoint) < tolerance -> pointAfter
            else -> splitPoint
        }

    /**
     * Compares by equality, so this is also true when the unsnapped split point happens to equal
     * one of the neighbours.
     */
    internal fun isOnEndpoint(): Boolean = nearestLocation == pointBefore || nearestLocation == pointAfter

    /**
     * A point can only be inserted between two coordinates, not on one of them.
     */
    internal fun canInsertPoint(): Boolean = !isOnEndpoint()

    /**
     * The segment with the split location added as a new coordinate.
     */
    internal fun segmentWithInsertedPoint(): Segment = replaceLocation(nearestLocation)

    /**
     * Cuts one feature into two. The first part keeps the leading firstPartEndIndex coordinates
     * and the second keeps the trailing secondPartStartIndex coordinates; both are counts, not
     * positions. With closeSegment the split point is appended to the first part and prepended to
     * the second, so the lines meet. For from 0.2 and to 0.6 with a first part covering a quarter
     * of the length, breakAt is 0.2 + 0.4 × 0.25 = 0.3. The original properties are copied only
     * when both from and to are numeric.
     */
    private fun splitFeature(
        feature: GeoJsonFeature,
        firstPartEndIndex: Int,
        secondPartStartIndex: Int,
        closeSegment: Boolean = false
    ): Pair<GeoJsonFeature, GeoJsonFeature> {
        val featureCoordinates = feature.joinedCoordinates()
        val firstPartCoordinates = featureCoordinates.take(firstPartEndIndex).toMutableList()
        val secondPartCoordinates = featureCoordinates.takeLast(secondPartStartIndex).toMutableList()
        val times: List<Long> =
            feature.properties?.get("times")?.map { it.asLong() } ?: listOf()

        if (closeSegment) {
            firstPartCoordinates.add(splitPoint)
            secondPartCoordinates.add(0, splitPoint)
        }

        val lineString = LineString.builder().coordinates(featureCoordinates).build()
        val firstPartLineString = LineString.builder().coordinates(firstPartCoordinates).build()
        val secondPartLineString = LineString.builder().coordinates(secondPartCoordinates).build()

        // This is a ratio of lengths, not of coordinate counts, so breakAt follows distance along
        // the line.
        val offset = GeoJsonUtils.length(firstPartLineString) / GeoJsonUtils.length(lineString)

        // A missing or non-numeric property yields NaN, which the check below treats as absent.
        val from = feature.properties?.get("from")?.asDouble(Double.NaN) ?: Double.NaN
        val to = feature.properties?.get("to")?.asDouble(Double.NaN) ?: Double.NaN

        var firstPartFeature = firstPartLineString.asFeature()
        var secondPartFeature = secondPartLineString.asFeature()

        if (!from.isNaN() && !to.isNaN()) {
            val breakAt = from + (to - from) * offset
            firstPartFeature = firstPartFeature.newBuilder()
                .properties(feature.properties)
                .removeProperty("to")
                .addProperty("to", breakAt)
                .build()
            secondPartFeature = secondPartFeature.newBuilder()
                .properties(feature.properties)
                .removeProperty("from")
                .removeProperty("to")
                .addProperty("from", breakAt)
                .addProperty("to", to)
                .build()
        }

        // Timestamps are cut with the same counts as the coordinates; in the closed case the split
        // point reuses the neighbouring timestamp on each side. They are written only if each list
        // ends up as long as its coordinates; otherwise the times property stays as built above.
        if (times.isNotEmpty()) {
            val firstPartTimes = times.take(firstPartEndIndex).toMutableList()
            val secondPartTimes = times.takeLast(secondPartStartIndex).toMutableList()
            if (closeSegment) {
                firstPartTimes.add(firstPartTimes.last())
                secondPartTimes.add(0, secondPartTimes.first())
            }
            if (firstPartTimes.size == firstPartCoordinates.size && secondPartTimes.size == secondPartCoordinates.size) {
                firstPartFeature = firstPartFeature.newBuilder()
                    .removeProperty("times")
                    .addProperty("times", ObjectMappers.getSharedMapper().createArrayNode().apply {
                        firstPartTimes.forEach { add(it) }
                    })
                    .build()
                secondPartFeature = secondPartFeature.newBuilder()
                    .removeProperty("times")
                    .addProperty("times", ObjectMappers.getSharedMapper().createArrayNode().apply {
                        secondPartTimes.forEach { add(it) }
                    })
                    .build()
            }
        }

        return firstPartFeature to secondPartFeature
    }

    /**
     * Returns the segments before and after the split location. For one feature of five
     * coordinates and plumbLocation.index 2, the middle case gives coordinates 0–2 plus the split
     * point, then the split point plus 3–4. Snapped to pointBefore it gives 0–2 and 2–4, and
     * snapped to pointAfter it gives 0–3 and 3–4. The first segment keeps the original metadata.
     */
    internal fun split(): Pair<Segment, Segment> {

        val originalFeatures = segment.main.features

        val currentFeatures = originalFeatures.toMutableList()

        // Find the (feature) start index of the split point & the coordinates index within this line string

        var splitAtIndexRelativeToFeature = 0
        var firstPartFeaturesSliceIndex = 0

        run {
            var coordinatesSum = 0

            // Accumulates coordinate counts until the running sum passes plumbLocation.index. For
            // example, features of 3 and 4 coordinates with index 5 give feature 1 and relative
            // index 2. If the index lies past every feature, both values stay 0.
            for ((index, feature) in originalFeatures.withIndex()) {
                val featureCoordinates = feature.joinedCoordinates()
                val indexWithinFeaturesList = plumbLocation.index - coordinatesSum
                coordinatesSum += featureCoordinates.size
                if (plumbLocation.index < coordinatesSum) {
                    firstPartFeaturesSliceIndex = index
                    splitAtIndexRelativeToFeature = indexWithinFeaturesList
                    break
                }
            }
        }

        val firstPartFeatures = currentFeatures.take(firstPartFeaturesSliceIndex).toMutableList()
        // These are the features after the split feature: with four features and the split in
        // feature 1, lastIndex 3 − 1 = 2 keeps features 2 and 3. The split feature itself goes to
        // neither list; its two halves are added below.
        val secondPartFeatures = currentFeatures.takeLast(currentFeatures.lastIndex - firstPartFeaturesSliceIndex).toMutableList()

        val splitFeatureCoordinates = currentFeatures[firstPartFeaturesSliceIndex].joinedCoordinates()
        val splitAtFeature = currentFeatures[firstPartFeaturesSliceIndex]

        if (pointBefore.distanceTo(splitPoint) < tolerance) {
            // Split point is near point before split

            val splitAt = splitAtIndexRelativeToFeature + 1
            // splitFrom counts the coordinates from the relative index to the end, so the
            // coordinate at pointBefore ends the first part and also starts the second.
            val splitFrom = splitFeatureCoordinates.lastIndex - splitAtIndexRelativeToFeature + 1

            // Assuming break point is at `pointBefore`
            val splitFeature = splitFeature(splitAtFeature, splitAt, splitFrom)

            firstPartFeatures.add(splitFeature.first)
            secondPartFeatures.add(0, splitFeature.second)
        } else if (pointAfter.distanceTo(splitPoint) < tolerance) {
            // Split point is near point after split

            val splitAt = splitAtIndexRelativeToFeature + 2
            // The first part runs through the coordinate after the relative index and the second
            // part starts at it, so pointAfter is shared by both halves.
            val splitFrom = splitFeatureCoordinates.lastIndex - splitAtIndexRelativeToFeature

            // Assuming break point is at `pointAfter`
            val splitFeature = splitFeature(splitAtFeature, splitAt, splitFrom)

            firstPartFeatures.add(splitFeature.first)
            secondPartFeatures.add(0, splitFeature.second)
        } else {
            // Close the split path by adding a final point and a restarting point
            val splitAt = splitAtIndexRelativeToFeature + 1
            // Neither neighbour is shared here; the closeSegment flag adds the split point to both
            // halves instead.
            val splitFrom = splitFeatureCoordinates.lastIndex - splitAtIndexRelativeToFeature
            val splitFeature = splitFeature(splitAtFeature, splitAt, splitFrom, true)
            firstPartFeatures.add(splitFeature.first)
            secondPartFeatures.add(0, splitFeature.second)
        }

        // A speed in the segment's metadata takes precedence over the constructor value; each
        // method that builds statistics repeats this rule.
        val routingSpeed = segment.meta?.routing?.speed ?: routingSpeed

        // This must run after both halves are in the lists, because the offset of the second
        // list's first segment feature sets the scale factors.
        rescaleSegments(firstPartFeatures, secondPartFeatures)

        val firstSegment = segment.newBuilder()
            .from(withStatistics(GeoJsonUtils.merge(firstPartFeatures), routingSpeed, routingCategoryTree))
            .build()

        // The second segment gets fresh metadata: routing is copied, the input type defaults to
        // MANUAL, and its point comes from the first feature of the second part.
        val secondSegment = Segment.builder()
            .from(withStatistics(GeoJsonUtils.merge(secondPartFeatures), routingSpeed, routingCategoryTree))
            .meta(
                Segment.Meta.builder()
                    .routing(segment.meta?.routing)
                    .inputType(segment.meta?.inputType ?: InputType.MANUAL)
                    .point(secondPartFeatures.first().point)
                    .build()
            )
            .build()

        return Pair(firstSegment, secondSegment)
    }

    /**
     * Takes the from offset of the first feature of type segment with a numeric from in the second
     * list as the split offset. It then stretches each list back to the range 0–1: with offset 0.3
     * the first list is scaled by 1/0.3 and the second by 1/0.7, so 0.3–0.6 becomes 0 to about
     * 0.43. If no such feature exists, nothing is rescaled.
     */
    private fun rescaleSegments(firstSegmentFeatures: MutableList<GeoJsonFeature>, secondSegmentFeatures: MutableList<GeoJsonFeature>) {
        // Get new offset of split point for rescaling

        val firstSegmentSegmentFeature =
            secondSegmentFeatures.find { feature -> feature.properties?.let { properties -> properties.path("type").asText() == "segment" && !properties.path("from").asDouble(Double.NaN).isNaN() } ?: false }

        firstSegmentSegmentFeature?.properties?.path("from")?.asDouble()?.let { splitAtOffset ->
            rescaleSegment(firstSegmentFeatures, 1.0 / splitAtOffset)
            rescaleSegment(secondSegmentFeatures, 1.0 / (1.0 - splitAtOffset))
        }
    }

    /**
     * Rebuilds from/to of each segment-type feature as a running sum of scaled lengths starting at
     * 0, so gaps between features close up and each to is capped at 1.0. Features of other types,
     * or without numeric offsets, are left untouched and do not advance the sum.
     */
    private fun rescaleSegment(firstSegmentFeatures: MutableList<GeoJsonFeature>, scale: Double) {
        var lastOffset = 0.0
        val iter = firstSegmentFeatures.listIterator()
        // A for loop over the ListIterator advances that same iterator, which is what lets
        // iter.set replace the element just returned.
        for (feature in iter) {
            val type = feature.properties?.path("type")?.asText()
            if (type != "segment") {
                continue
            }

            val from = feature.properties.path("from").asDouble(Double.NaN)
            val to = feature.properties.path("to").asDouble(Double.NaN)
            if (from.isNaN() || to.isNaN()) {
                continue
            }

            val newOffset = (lastOffset + (to - from) * scale).coerceAtMost(1.0)
            iter.set(feature.newBuilder()
                .removeProperty("from")
                .removeProperty("to")
                .addProperty("from", lastOffset)
                .addProperty("to", newOffset).build()
            )
            lastOffset = newOffset
        }
    }

    /**
     * Puts to into the segment at the match. Snapped to pointBefore, it overwrites that
     * coordinate; snapped to pointAfter, it overwrites that one, which may be the next feature's
     * first coordinate; otherwise it is inserted after the relative index.
     * segmentWithInsertedPoint passes nearestLocation, so in the snapped cases a coordinate is
     * rewritten with its own value. The original metadata is kept.
     */
    internal fun replaceLocation(to: ApiLocation): Segment {
        val originalFeatures = segment.main.features

        val splitFeatures = originalFeatures.toMutableList()

        var coordinatesSum = 0
        var indexWithinFeaturesList = 0
        var featureIndex = 0
        for ((index, feature) in originalFeatures.withIndex()) {
            val featureCoordinates = feature.joinedCoordinates()
            val indexWithinFeature = plumbLocation.index - coordinatesSum
            coordinatesSum += featureCoordinates.size
            if (plumbLocation.index < coordinatesSum) {
                indexWithinFeaturesList = indexWithinFeature
                featureIndex = index
                break
            }
        }

        val splitFeature = splitFeatures[featureIndex]
        val splitFeatureCoordinates = splitFeature.joinedCoordinates().toMutableList()

        if (pointBefore.distanceTo(splitPoint) < tolerance) {
            // The coordinate is found by equality rather than by index, so the first matching
            // coordinate in the feature is the one replaced.
            val index = splitFeatureCoordinates.indexOf(pointBefore)
            splitFeatureCoordinates.removeAt(index)
            splitFeatureCoordinates.add(index, to)

            splitFeatures.removeAt(featureIndex)
            splitFeatures.add(featureIndex, LineString.builder().coordinates(splitFeatureCoordinates).build().asFeature())
        } else if (pointAfter.distanceTo(splitPoint) < tolerance) {
            val index = indexWithinFeaturesList + 1
            // A relative index at the feature's last coordinate means pointAfter is the next
            // feature's first coordinate.
            if (index > splitFeatureCoordinates.lastIndex) {
                val nextFeatureCoordinates = splitFeatures[featureIndex + 1].joinedCoordinates().toMutableList()
                nextFeatureCoordinates[0] = to
                splitFeatures[featureIndex + 1] = LineString.builder().coordinates(nextFeatureCoordinates).build().asFeature()
            } else {
                splitFeatureCoordinates.removeAt(index)
                splitFeatureCoordinates.add(index, to)

                splitFeatures.removeAt(featureIndex)
                splitFeatures.add(featureIndex, LineString.builder().coordinates(splitFeatureCoordinates).build().asFeature())
            }
        } else {
            // Insert the new location right after the coordinate at the split index
            indexWithinFeaturesList++
            splitFeatureCoordinates.add(indexWithinFeaturesList, to)

            splitFeatures.removeAt(featureIndex)
            splitFeatures.add(featureIndex, LineString.builder().coordinates(splitFeatureCoordinates).build().asFeature())
        }

        val routingSpeed = segment.meta?.routing?.speed ?: routingSpeed

        val updatedSegment: Segment = segment.newBuilder()
            .from(withStatistics(GeoJsonUtils.merge(splitFeatures), routingSpeed, routingCategoryTree))
            .build()
        return updatedSegment
    }

    /**
     * Deletes the neighbour coordinate that the location snaps to and returns null when it snaps
     * to neither. A feature left with no coordinates is dropped from the list rather than rebuilt
     * empty.
     */
    internal fun removeLocation(): Segment? {

        val isOnStartOrEndOfPath = isOnEndpoint()
        if (!isOnStartOrEndOfPath) {
            return null
        }

        val originalFeatures = segment.main.features

        val splitFeatures = originalFeatures.toMutableList()

        var coordinatesSum = 0
        var indexWithinFeaturesList = 0
        var featureIndex = 0
        for ((index, feature) in originalFeatures.withIndex()) {
            val indexWithinFeature = plumbLocation.index - coordinatesSum
            coordinatesSum += feature.joinedCoordinates().size
            if (plumbLocation.index < coordinatesSum) {
                indexWithinFeaturesList = indexWithinFeature
                featureIndex = index
                break
            }
        }

        val splitFeature = splitFeatures[featureIndex]

        val splitFeatureCoordinates = splitFeature.joinedCoordinates().toMutableList()
        if (pointBefore.distanceTo(splitPoint) < tolerance) {
            val index = splitFeatureCoordinates.indexOf(pointBefore)

            splitFeatureCoordinates.removeAt(index)

            splitFeatures.removeAt(featureIndex)

            if (splitFeatureCoordinates.isNotEmpty()) {
                splitFeatures.add(featureIndex, LineString.builder().coordinates(splitFeatureCoordinates).build().asFeature())
            }
        } else if (pointAfter.distanceTo(splitPoint) < tolerance) {
            val index = indexWithinFeaturesList + 1
            // pointAfter may be the first coordinate of the following feature
            val afterFeatureIndex = if (index > splitFeatureCoordinates.lastIndex) featureIndex + 1 else featureIndex
            // In the same-feature case this is the very list held in splitFeatureCoordinates, so
            // the removal below edits it directly.
            val afterFeatureCoordinates = if (afterFeatureIndex == featureIndex) splitFeatureCoordinates else splitFeatures[afterFeatureIndex].joinedCoordinates().toMutableList()

            // Removes position index within the split feature, or position 0 of the following
            // feature.
            afterFeatureCoordinates.removeAt(if (afterFeatureIndex == featureIndex) index else 0)

            splitFeatures.removeAt(afterFeatureIndex)

            if (afterFeatureCoordinates.isNotEmpty()) {
                splitFeatures.add(afterFeatureIndex, LineString.builder().coordinates(afterFeatureCoordinates).build().asFeature())
            }
        } else {
            // It must be somewhere in the middle
            return null
        }

        val routingSpeed = segment.meta?.routing?.speed ?: routingSpeed

        val updatedSegment = segment.newBuilder()
            .from(withStatistics(GeoJsonUtils.merge(splitFeatures), routingSpeed))
            .build()

        return updatedSegment
    }

    /**
     * Works only for segments that isUserInputSegment accepts and whose coordinates contain both
     * neighbours; otherwise it returns null. It cuts the joined coordinates into a manual start
     * ending at pointBefore, a routing middle holding only pointBefore, and a manual end starting
     * at pointAfter. For six coordinates with pointBefore at 2 and pointAfter at 3, the start is
     * 0–2 and the end, takeLast(6 − 3), is 3–5.
     */
    internal fun splitIntoThree(): Triple<Segment?, Segment, Segment?>? {
        if (!isUserInputSegment(segment)) {
            return null
        }

        val allCoordinates = segment.main?.joinedCoordinates() ?: listOf()
        // indexOf returns the first equal coordinate, so a repeated coordinate resolves to its
        // first occurrence.
        val pointBeforeIndex = allCoordinates.indexOf(pointBefore)
        val pointAfterIndex = allCoordinates.indexOf(pointAfter)

        if (pointBeforeIndex == -1 || pointAfterIndex == -1) {
            return null
        }

        // A part is made only when it would hold coordinates beyond the neighbour itself.
        // pointBefore at index 0, or pointAfter at the last index, leaves that part null.
        val startWithNoStyle = pointBeforeIndex > 0
        val endWithNoStyle = pointAfterIndex < allCoordinates.lastIndex

        val routingSpeed = segment.meta?.routing?.speed ?: routingSpeed

        // Start
        val startSegment: Segment? =
            if (startWithNoStyle) {
                val startFeatures = allCoordinates.take(pointBeforeIndex + 1)
                Segment.builder()
                    .from(startFeatures.toLineFeatureCollection(routingSpeed))
                    .meta(segment.meta.orNewBuilder()
                        .point(startFeatures.last())
                        .inputType(InputType.MANUAL).build()
                    )
                    .build()
            } else {
                null
            }

        // The original metadata goes to the first segment that exists: the start segment if there
        // is one, otherwise the middle one.
        val meta = if (startWithNoStyle) Segment.Meta.builder() else segment.meta.orNewBuilder()
        val middleSegment = segment.newBuilder()
            .from(listOf(pointBefore).toLineFeatureCollection(routingSpeed))
            .meta(meta
                .point(pointBefore)
                .inputType(InputType.ROUTING).build()
            )
            .build()

        // End
        val endSegment: Segment? =
            if (endWithNoStyle) {
                val endFeatures = allCoordinates.takeLast(allCoordinates.size - pointAfterIndex)
                Segment.builder()
                    .from(endFeatures.toLineFeatureCollection(routingSpeed))
                    .meta(Segment.Meta.builder()
                        .point(pointAfter)
                        .inputType(InputType.MANUAL)
                        .build()
                    )
                    .build()
            } else {
                null
            }

        return Triple(startSegment, middleSegment, endSegment)
    }
}
