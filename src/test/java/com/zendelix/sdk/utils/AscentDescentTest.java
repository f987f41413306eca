/*
 * Checks that calculateFor returns {ascent, descent} from altitude changes alone, giving the same
 * result for a track shifted 100 below zero.
 */
package com.zendelix.sdk.utils;

import static org.junit.Assert.assertArrayEquals;

import com.zendelix.sdk.objects.ApiLocation;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AscentDescentTest {

    @Test
    public void aTrackBelowSeaLevelCountsLikeTheSameTrackAboveIt() {
        // 80→60→80→40 goes down 20, up 20 and down 40, so ascent is 20 and descent is 60.
        assertArrayEquals(new double[] {20, 60}, AscentDescent.calculateFor(track(80, 60, 80, 40)), 1e-9);
        assertArrayEquals(new double[] {20, 60}, AscentDescent.calculateFor(track(-20, -40, -20, -60)), 1e-9);
    }

    private static List<ApiLocation> track(double... altitudes) {
        List<ApiLocation> track = new ArrayList<>();
        for (int i = 0; i < altitudes.length; i++) {
            // Points step 0.01 east at a fixed latitude.
            track.add(ApiLocation.builder().latitude(50.5).longitude(12.9 + i * 0.01).altitude(altitudes[i]).build());
        }
        return track;
    }
}
