/*
 * Checks that SyncUtils.preparePathForUpload drops the segments built without geometry from a tour
 * path and keeps the segment that has a line.
 */
package com.zendelix.sdk.api.sync;

import static org.junit.Assert.assertEquals;

import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.geojson.LineString;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.geojson.edit.TourPath;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SyncUtilsTest {

    @Test
    public void preparingAPathForUploadDropsOnlyTheSegmentsWithoutGeometry() {
        Segment line = Segment.builder().from(LineString.builder().coordinates(Arrays.asList(
                ApiLocation.create(new double[]{13.05, 50.51}), ApiLocation.create(new double[]{13.06, 50.52}))).build()).build();
        // Two empty segments come before the line. A result of size 1 that carries the line's id
        // shows that both empty segments were dropped and the line was kept.
        TourPath path = TourPath.builder()
                .segments(Arrays.asList(Segment.builder().build(), Segment.builder().build(), line))
                .build();

        List<Segment> uploaded = SyncUtils.preparePathForUpload(RuntimeEnvironment.getApplication(), path).getSegments();

        assertEquals(1, uploaded.size());
        assertEquals(line.getId(), uploaded.get(0).getId());
    }
}
