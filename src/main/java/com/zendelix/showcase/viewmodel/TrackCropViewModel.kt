/*
 * Lets the user trim a loaded track to a sub-range of its length and saves the trim as cut times
 * in the path summary. When loadTrack delivers a track, onTrackLoaded rebuilds the uncropped path
 * from the stored original if earlier cut times exist, then builds CropData through the OAX
 * client. updateCropRange maps slider fractions onto those precomputed samples, cuts segments at
 * the chosen points with TourPathEditor and pushes the result through update. commitCrop then
 * writes cutStartTime, cutEndTime and an original copy into the summary before closing.
 * croppedTrack and the two cut offsets are shared between these steps, and updateCropRange does
 * nothing until CropData has been posted.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.zendelix.sdk.OAX
import com.zendelix.sdk.modules.RoutingModule
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.livedata.OoiDetailedEditor
import com.zendelix.showcase.framework.extensions.indexOfSegment
import com.zendelix.showcase.framework.extensions.observeOnce
import com.zendelix.showcase.framework.extensions.orNewBuilder
import com.zendelix.showcase.framework.extensions.toMetrics
import com.zendelix.showcase.tourplanner.LocationDataCache
import com.zendelix.showcase.tourplanner.TourPathEditor

import kotlin.math.roundToInt

class TrackCropViewModel(application: Application) : BaseTrackViewModel(application) {

    /**
     * Sampled crop points for one track: cropLocations holds sampleCount entries, one per equal
     * fraction of the track length, with null where no point reaches that distance;
     * distanceErrorFactor is the summary length divided by the summed coordinate distances.
     */
    class CropData(
            private val track: Track,
            val cropLocations: List<CropLocation?>,
            val distanceErrorFactor: Double,
    )

    /**
     * A point on a segment, where locationNumber is the index of point within that segment's
     * joined main coordinates; computeCutTimes also uses it to index the times array.
     */
    data class CropLocation(val segmentId: String, val point: ApiLocation, val locationNumber: Int)

    /**
     * Runs computeCropData; onCleared calls cancel on it.
     */
    private val oaxClient = OAX(application)

    /**
     * 201 samples give 200 equal steps, so sample i sits at fraction i / 200 of the track length;
     * for example, sample 50 sits at 0.25.
     */
    val sampleCount = 201
    var cutStartTime = 0L // offset from the start of the original track
        private set
    var cutEndTime = 0L // offset from the start of the original track
        private set

    /**
     * Set only by postCropData; until the first CropData arrives, updateCropRange returns without
     * doing anything.
     */
    private val cropDataHolder = MutableLiveData<CropData>()
    val cropData get() = cropDataHolder as LiveData<CropData>
    /**
     * The track as loaded, with any earlier crop undone from its stored original. updateCropRange
     * always starts from it, so each range edit replaces the previous one rather than cutting
     * further.
     */
    var croppedTrack: Track? = null
        private set
    /**
     * Turns true at the first partial-range edit and false again in applyCroppedTrack or
     * commitCrop.
     */
    var isCropping = false
        private set

    override fun onCleared() {
        super.onCleared()
        oaxClient.cancel()
    }

    override fun loadTrack(application: Application, id: String?, args: Bundle?, savedState: Bundle?): OoiDetailedEditor<Track> {
        return super.loadTrack(application, id, args, savedState).also {
            it.observeOnce { track ->
                onTrackLoaded(track)
            }
        }
    }

    private fun onTrackLoaded(track: Track?) {
        // A null track leaves croppedTrack, the cut times and cropData untouched.
        track ?: return

        // The track counts as previously cropped only when original, its meta and both cut times
        // are all present; otherwise the loaded track is used as is.
        croppedTrack = if (track.path?.original == null
                || track.path?.original?.meta == null
                || track.path?.meta?.summary?.cutStartTime == null
                || track.path?.meta?.summary?.cutEndTime == null) track else {
            // Restore the path from the original data
            val original = track.path.original
            // The stored original is kept on the rebuilt path, so a later commit can still reach
            // the full data.
            val newPath: TourPath = track.path.newBuilder()
                    .meta(original.meta)
                    .segments(original.segments)
                    .original(original)
                    .build()
            // Metrics are recomputed for the full path, but the speed is carried over from the
            // loaded track.
            val croppedMetrics = newPath.toMetrics(true)
                    ?.newBuilder()
                    ?.speed(track.metrics.speed)
                    ?.build()

            // Pushes the restored path into the editor so that what is shown matches croppedTrack.
            update {
                point(newPath.point)
                path(newPath)
                bbox(newPath.bbox)
                metrics(croppedMetrics)
            }
            track.newBuilder()
                    .path(newPath)
                    .metrics(croppedMetrics)
                    .point(newPath.point)
                    .build()
        }

        // cutEndTime starts as the whole duration while cutStartTime stays 0, which describes an
        // uncut range.
        cutEndTime = computeTimeSpan(croppedTrack?.path?.segments.orEmpty())

        computeCropData(croppedTrack ?: track)
    }

    /**
     * Time from the first entry of the first feature of the first segment to the last entry of the
     * last feature of the last segment; for example, 1000 and 61000 give 60000.
     */
    private fun computeTimeSpan(segments: List<Segment>): Long {
        if (segments.isEmpty()) return 0L

        val joinedFirstSegment = segments.firstOrNull()?.main?.features?.firstOrNull() ?: return 0L
        val joinedLastSegment = segments.lastOrNull()?.main?.features?.lastOrNull() ?: return 0L

        val firstCoordinateTimes = joinedFirstSegment.properties?.path("times")?.map { it.asLong() } ?: emptyList()
        val lastCoordinateTimes = joinedLastSegment.properties?.path("times")?.map { it.asLong() } ?: emptyList()
        // Returns early when neither end's times line up with its coordinates, or when either end
        // has no times at all.
        if ((firstCoordinateTimes.size != joinedFirstSegment.joinedCoordinates().size &&
                lastCoordinateTimes.size != joinedLastSegment.joinedCoordinates().size) ||
                lastCoordinateTimes.lastOrNull() == null ||
                firstCoordinateTimes.lastOrNull() == null) {
            return 0L
        }

        return lastCoordinateTimes.last() - firstCoordinateTimes.first()
    }

    /**
     * Makes croppedTrack the current track data and ends the cropping state without writing any
     * cut times.
     */
    fun applyCroppedTrack() {
        isCropping = false
        mutableTrackData().value = croppedTrack
    }

    fun isCroppingNow(): Boolean = isCropping

    fun commitCrop() {
        // Without a current path nothing is saved and the screen stays open.
        val track = trackData().value?.path ?: return

        // The summary is written only when croppedTrack has a summary but no cut times, meaning
        // its segments are the full ones; the original built from it therefore keeps those full
        // segments.
        croppedTrack?.path?.let { croppedTrackPath ->
            if (croppedTrackPath.meta?.summary != null &&
                    croppedTrackPath.meta?.summary?.cutStartTime == null &&
                    croppedTrackPath.meta?.summary?.cutEndTime == null) {
                // Update times and distances by copying data from cropped track
                val original = croppedTrackPath.original
                        .orNewBuilder()
                        .from(croppedTrackPath)
                        .build()

                // Uses the offsets left by the last computeCutTimes run or by the full-range
                // shortcut; if the current path has no summary, the old summary is kept.
                val summary = track.meta?.summary
                        ?.newBuilder()
                        ?.cutStartTime(cutStartTime)
                        ?.cutEndTime(cutEndTime)
                        ?.build()
                // The current, cropped path keeps its segments; only its meta and original change,
                // which lets onTrackLoaded undo the crop on the next load.
                val tourPath = track.newBuilder()
                        .meta(track.meta?.newBuilder()
                                ?.summary(summary ?: track.meta?.summary)
                                ?.build()
                                ?: track.meta)
                        .original(original)
                        .build()

                update {
                    path(tourPath)
                    point(tourPath.point)
                    bbox(tourPath.bbox)
                    metrics(tourPath.toMetrics())
                }
            }
        }

        isCropping = false

        close(CloseAction.CLOSE_SAVED)
    }

    /**
     * rangeStart and rangeEnd are fractions of the track length, from 0 to 1.
     */
    fun updateCropRange(rangeStart: Double, rangeEnd: Double) {
        val track = croppedTrack ?: return
        track.path?.meta?.summary ?: return
        val cropDatum = cropDataHolder.value ?: return
        val cropLocations = cropDatum.cropLocations

        // Fractions map to sample indices: a rangeStart of 0.25 gives round(0.25 * 200) = 50.
        val startIndex = (rangeStart * (sampleCount - 1)).roundToInt()
        val endIndex = (rangeEnd * (sampleCount - 1)).roundToInt()
        if (rangeStart < 0 || rangeStart > rangeEnd || rangeEnd > 1.0) return
        if (startIndex > cropLocations.size || endIndex > cropLocations.size) return

        // A range covering the whole track resets the offsets and returns without touching the
        // editor's track or isCropping.
        if (startIndex == 0 && endIndex == sampleCount - 1) {
            cutStartTime = 0

            // Shortcut for the full range
            cutEndTime = computeTimeSpan(track.path.segments)
            return
        }

        isCropping = true

        // A sample index picks the entry one below it, so a startIndex of 50 uses
        // cropLocations[49]; index 0 means no start cut.
        val startCrop = if (startIndex == 0) null else cropLocations[startIndex - 1]
        // There is no end cut when the range reaches the last sample or when endIndex is 0.
        val endCrop = if (endIndex == sampleCount - 1 || endIndex == 0) null else cropLocations[endIndex - 1]

        var updatedTrack: Track = track
        val app = getApplication<Application>()
        val locationDataCache = LocationDataCache(app)
        // The track's average speed, or the routing default when it has none, is passed to each
        // segment update.
        val speed = updatedTrack.metrics?.speed?.average
                ?: RoutingModule.DEFAULT_ROUTING.speed.default
        // Segment ids come from the uncut track, so the end id may need remapping after the start
        // cut.
        val startSegmentId = startCrop?.segmentId
        var endSegmentId = endCrop?.segmentId

        // Cut start
        startCrop?.let { crop ->
            updatedTrack = TourPathEditor
                    .updateTrackSegment(updatedTrack,
                            startSegmentId ?: crop.segmentId,
                            crop.point,
                            0.0,
                            speed,
                            locationDataCache,
                            track.category) ?: return
        }

        // Cut end
        endCrop?.let { crop ->
            val segmentsDelta = updatedTrack.path.segments.size - track.path.segments.size // the previous operation may have shifted the segment positions
            if (segmentsDelta != 0) {
                // Shifts the end segment's index by the change in segment count; for example, 5
                // segments becoming 6 moves index 3 to 4.
                val endSegmentIndex = track.path.indexOfSegment(crop.segmentId) + segmentsDelta

                // If the shifted index is the last segment or beyond it, the call stops before the
                // editor is updated.
                if (endSegmentIndex >= updatedTrack.path.segments.size - 1) return // degenerate case

                endSegmentId = updatedTrack.path.segments[endSegmentIndex].id
            }

            // A null result from either segment update ends the whole call and leaves the editor
            // unchanged.
            updatedTrack = TourPathEditor
                    .updateTrackSegment(updatedTrack,
                            endSegmentId ?: crop.segmentId,
                            crop.point,
                            0.0,
                            speed,
                            locationDataCache,
                            track.category) ?: return
        }

        // Remove before start and after end
        var segmentsRemoved = 0
        // Removals go through a builder, so indices read from updatedTrack.path must be corrected
        // for segments the builder has already dropped.
        val updatedPathBuilder = updatedTrack.path.newBuilder()

        if (startSegmentId != null) {
            val endSegmentIndex = updatedTrack.path.indexOfSegment(startSegmentId)
            if (endSegmentIndex >= 0) {
                // Drops index 0 repeatedly to remove the start segment and everything before it;
                // an index of 2 removes three segments.
                for (i in 0..endSegmentIndex) {
                    updatedPathBuilder.remove(0)
                    ++segmentsRemoved
                }
            }
        }

        if (endSegmentId != null) {
            // Removal begins one past the end crop's segment, whose index in the builder is shifted
            // down by the segments removed at the start.
            val startSegmentIndex = updatedTrack.path.indexOfSegment(endSegmentId) + 1 - segmentsRemoved
            // For example, with 6 segments, 2 removed at the start and the end segment at index 3,
            // removal starts at 3 + 1 - 2 = 2 in a builder of 4 segments.
            if (startSegmentIndex >= 0 && startSegmentIndex < updatedTrack.path.segments.size - segmentsRemoved) {
                for (i in startSegmentIndex until updatedTrack.path.segments.size - segmentsRemoved) {
                    // Each removal shifts later segments down, so the same index is removed until
                    // the tail is gone; in the example above, that is two segments.
                    updatedPathBuilder.remove(startSegmentIndex)
                }
            }
        }

        // Update summary
        computeCutTimes(startCrop, endCrop, rangeStart, rangeEnd)?.let { cutTimes ->
            val summary = updatedTrack.path.meta.summary.newBuilder()
                    .cutEndTime(cutTimes.second)
                    .cutStartTime(cutTimes.first)
                    .length(updatedTrack.path.meta.summary.length * ((this@TrackCropViewModel.cropData.value?.distanceErrorFactor) ?: 1.0))
                    .build()
            // The summary is replaced only when computeCutTimes returns a pair. Its length is also
            // scaled by distanceErrorFactor.
            updatedPathBuilder.meta(updatedTrack.path.meta.newBuilder()
                    .summary(summary)
                    .build())
        }

        // Update path
        val updatedPath = TourPathEditor.appendPointSegment(updatedPathBuilder.build())
        // The trimmed path goes through appendPointSegment before its point, bbox and recomputed
        // metrics reach the editor.
        update {
            point(updatedPath.point)
            path(updatedPath)
            bbox(updatedPath.bbox)
            metrics(updatedPath.toMetrics(true))
        }
    }

    /**
     * Compute the offsets between the start of the original track and the cropped one.
     * This method makes use of the "times" arrays from the geoJSON.
     */
    private fun computeCutTimes(cropStart: CropLocation?, cropEnd: CropLocation?, rangeStart: Double, rangeEnd: Double): Pair<Long, Long>? {
        // Besides returning the pair, this sets cutStartTime and cutEndTime, which commitCrop
        // saves later.
        val croppedTrack = croppedTrack ?: return null

        cutStartTime = 0
        cutEndTime = 0

        // hasTimes turns false at the first feature whose times array does not match its
        // coordinate count, and every remaining feature is then skipped.
        var hasTimes = true
        var startTime = 0L
        var endTime = 0L
        croppedTrack.path.segments.forEach segments@ { segment ->
            if (!hasTimes) return@segments
            segment.main.features.forEach features@ { feature ->
                if (!hasTimes) return@features
                val coordinateTimes = feature.properties?.path("times")?.map { it.asLong() }.orEmpty()
                if (coordinateTimes.size != feature.joinedCoordinates().size) {
                    hasTimes = false
                    return@features
                }
                // Each feature of a segment that holds neither crop point adds its whole duration
                // to cutStartTime.
                if (cropStart?.segmentId != segment.id && cropEnd?.segmentId != segment.id) {
                    cutStartTime += coordinateTimes.last() - coordinateTimes.first()
                    return@features
                }
                // In the start crop's feature, the offset runs from its first time to the time at
                // locationNumber, and a zero there is replaced by the next nonzero time. For
                // example, times [100, 0, 160] with locationNumber 1 give a startTime of 160 and
                // add 60.
                if (cropStart != null && cropStart.segmentId == segment.id && coordinateTimes.size > cropStart.locationNumber) {
                    startTime = coordinateTimes[cropStart.locationNumber]
                    if (startTime == 0L) {
                        for (i in cropStart.locationNumber + 1 until coordinateTimes.size) {
                            if (coordinateTimes[i] != 0L) {
                                startTime = coordinateTimes[i]
                                break
                            }
                        }
                    }
                    cutStartTime += startTime - coordinateTimes.first()
                }
                // cutEndTime receives the same kind of offset from the end crop's feature.
                if (cropEnd != null && cropEnd.segmentId == segment.id && coordinateTimes.size > cropEnd.locationNumber) {
                    endTime = coordinateTimes[cropEnd.locationNumber]
                    if (endTime == 0L) {
                        for (i in cropEnd.locationNumber + 1 until coordinateTimes.size) {
                            if (coordinateTimes[i] != 0L) {
                                endTime = coordinateTimes[i]
                                break
                            }
                        }
                    }
                    cutEndTime += endTime - coordinateTimes.first()
                }

                // With no start point found, startTime falls back to the track's first time, and
                // endTime below falls back to its last time.
                if (startTime == 0L) {
                    startTime = croppedTrack.path.segments.firstOrNull()?.main?.features?.firstOrNull()?.properties?.path("times")?.map { it.asLong() }?.firstOrNull()
                            ?: 0L
                }

                if (endTime == 0L) {
                    endTime = croppedTrack.path.segments.lastOrNull()?.main?.features?.lastOrNull()?.properties?.path("times")?.map { it.asLong() }?.lastOrNull()
                            ?: 0L
                }
            }
        }

        // Without usable times, the offsets and the pair are spread linearly: a 3600000 ms track
        // with a range of 0.25 to 0.75 gives 900000 and 2700000.
        if (!hasTimes) {
            val trackDuration = computeTimeSpan(croppedTrack.path.segments)
            startTime = (rangeStart * trackDuration).toLong()
            endTime = (rangeEnd * trackDuration).toLong()
            cutStartTime = startTime
            cutEndTime = endTime
        }

        // An end offset still at 0, as when there is no end cut, becomes the full duration.
        if (cutEndTime == 0L) {
            cutEndTime = computeTimeSpan(croppedTrack.path.segments)
        }

        // Returns null only when neither time was found, and updateCropRange then leaves the
        // summary unchanged.
        return if (startTime == 0L && endTime == 0L) null else Pair(startTime, endTime)
    }

    /**
     * Skips whole segments by their length, then sums the distances between consecutive
     * coordinates of the segment that holds the target until that distance is reached.
     */
    private fun findCropLocation(track: Track, fraction: Double): CropLocation? {
        val length = track.metrics?.length ?: 0
        // A track without a positive length gets no crop points, so every sample is null.
        if (length <= 0) return null

        val trackDistance = length * fraction
        var crossedDistance = 0.0
        var foundLocation: CropLocation? = null

        track.path.segments.forEach segments@ { segment ->
            if (foundLocation != null) return@segments

            if (trackDistance > crossedDistance + segment.length) {
                // This segment lies completely before the requested distance.
                crossedDistance += segment.length

                return@segments
            }

            // This segment must hold the requested distance:
            // Found our location! Now find the exact segment point.

            val joinedCoordinates = segment.main.joinedCoordinates()
            joinedCoordinates.forEachIndexed { index, location ->
                if (foundLocation != null) return@forEachIndexed

                // Index 0 has no previous coordinate, so the earliest match is index 1; a fraction
                // of 0 therefore yields index 1 of the first segment.
                if (index == 0) return@forEachIndexed
                if (index > joinedCoordinates.size) return@forEachIndexed

                val distance = location.distanceTo(joinedCoordinates[index - 1])
                crossedDistance += distance

                // If this segment's coordinate distances fall short, the search carries the added
                // distance into the next segment; null results if no point reaches the target.
                if (foundLocation == null && crossedDistance >= trackDistance) {
                    foundLocation = CropLocation(segment.id, location, index)
                }
            }
        }

        return foundLocation
    }

    private fun buildCropData(track: Track): CropData {
        // Summary length divided by the summed straight-line distances between consecutive
        // coordinates; a sum of 0 gives Infinity or NaN.
        val averageDistanceErrorFactor = run {
            var sum = 0f
            track.path?.segments?.forEach { segment ->
                var previousDatum: ApiLocation? = null
                segment.main.joinedCoordinates().forEach { point ->
                    sum += if (previousDatum == null) 0f else previousDatum!!.distanceTo(point)
                    previousDatum = point
                }
            }
            (track.path?.meta?.summary?.length ?: 0.0) / sum
        }

        // Sample i is searched at fraction i / 200, so index 100 is the midpoint; each search
        // walks the track again.
        val cropLocations = (0 until sampleCount)
                .map { index ->
                    findCropLocation(track, index / (sampleCount - 1.0))
                }

        return CropData(track, cropLocations, averageDistanceErrorFactor)
    }

    private fun postCropData(cropData: CropData) {
        // Uses value rather than postValue, so LiveData requires this to run on the main thread.
        cropDataHolder.value = cropData
    }

    private fun computeCropData(track: Track) {
        // buildCropData runs inside the client's block helper, and its result reaches postCropData
        // through the async callback.
        oaxClient.util()
                .block<CropData> {
                    buildCropData(track)
                }
                .async { cropData ->
                    postCropData(cropData)
                }
    }
}
