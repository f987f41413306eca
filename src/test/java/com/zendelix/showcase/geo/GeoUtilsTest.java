package com.zendelix.showcase.geo;

import static org.junit.Assert.assertEquals;

import com.zendelix.sdk.objects.ApiLocation;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Densifying a track for its elevation profile (job D1). */
public class GeoUtilsTest {

    @Test(timeout = 10000)
    public void aTrackOfOnePointComesBackUnchanged() {
        List<ApiLocation> track = new ArrayList<>();
        track.add(new ApiLocation(50.43, 12.95, 1215));

        assertEquals(1, GeoUtils.densifyTrack(track, 400, 10).size());
    }
}
