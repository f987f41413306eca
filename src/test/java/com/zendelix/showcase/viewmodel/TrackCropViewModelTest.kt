package com.zendelix.showcase.viewmodel

import android.os.Looper
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.showcase.framework.extensions.toMetrics
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/** The crop screen (F3): the time span of a track, which sets its end time label when a track is loaded, and the cropped path. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class TrackCropViewModelTest {

    private fun segment(times: List<Long>?): Segment {
        val line = LineString.builder().coordinates(listOf(ApiLocation(50.42, 12.97), ApiLocation(50.421, 12.97))).build()
        val feature = if (times == null) line.asFeature()
        else line.asFeature(ObjectMappers.getSharedMapper().createObjectNode().apply { putArray("times").apply { times.forEach { add(it) } } })
        return Segment.builder().from(GeoJsonFeatureCollection.builder().features(listOf(feature)).build()).build()
    }

    private fun timeSpan(segments: List<Segment>): Long {
        val method = TrackCropViewModel::class.java.getDeclaredMethod("computeTimeSpan", List::class.java)
        method.isAccessible = true
        return method.invoke(TrackCropViewModel(RuntimeEnvironment.getApplication()), segments) as Long
    }

    @Test
    fun aTrackWithAnEndWithoutTimesHasNoTimeSpan() {
        assertEquals(0L, timeSpan(listOf(segment(null), segment(listOf(1_000L, 61_000L)))))
        assertEquals(0L, timeSpan(listOf(segment(listOf(1_000L, 61_000L)), segment(null))))
        assertEquals(120_000L, timeSpan(listOf(segment(listOf(1_000L, 61_000L)), segment(listOf(61_000L, 121_000L)))))
    }

    /** F3: a crop from the third segment into the fourth leaves nothing of the fifth in the cropped path. */
    @Test
    fun aCropStartingInTheThirdSegmentDropsTheSegmentsAfterItsEnd() {
        val app = RuntimeEnvironment.getApplication()
        // Five segments of five points each, 0.001° apart northwards.
        val path = TourPath.builder().segments((0 until 5).map { s ->
            Segment.builder().from(GeoJsonFeatureCollection.builder().features(listOf(LineString.builder()
                    .coordinates((0..4).map { ApiLocation(50.40 + 0.004 * s + 0.001 * it, 12.97) }).build().asFeature())).build()).build()
        }).build()
        val tracks = RepositoryManager.instance(app).tracks
        val track = tracks.create(tracks.newItem(null).newBuilder().title("Ride").point(path.point).path(path).metrics(path.toMetrics(true)).build()).sync()!!
        val viewModel = TrackCropViewModel(app)
        viewModel.initialize(track.id, null)
        val deadline = System.currentTimeMillis() + 20_000
        while (viewModel.cropData.value == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }

        viewModel.updateCropRange(0.5, 0.7)

        // The rest of the third segment, the start of the fourth and the end point.
        assertEquals(3, viewModel.data.value!!.path.segments.size)
    }
}
