package com.zendelix.showcase.viewmodel

import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.Segment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/** The crop screen's time span of a track (F3), which sets its end time label when a track is loaded. */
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
}
