package com.zendelix.showcase.geo;

import static org.junit.Assert.assertEquals;

import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * Densifying a track for its elevation profile (job D1); the width of a filter's area, which
 * decides whether a search without results is retried in a padded area (job C1).
 */
public class GeoUtilsTest {

    @Test(timeout = 10000)
    public void aTrackOfOnePointComesBackUnchanged() {
        List<ApiLocation> track = new ArrayList<>();
        track.add(new ApiLocation(50.43, 12.95, 1215));

        assertEquals(1, GeoUtils.densifyTrack(track, 400, 10).size());
    }

    @Test
    public void anElevationProfileSkipsTheGapOfAMissingPoint() {
        List<ApiLocation> track = new ArrayList<>();
        track.add(new ApiLocation(50.43, 12.95, 1215));
        track.add(null);
        track.add(new ApiLocation(50.44, 12.95, 1180));
        track.add(new ApiLocation(50.45, 12.95, 1150));

        GeoUtils.ElevationProfile profile = GeoUtils.buildElevationProfile(track, null);

        assertEquals(1112, profile.getTotalDistance(), 2);
        assertEquals(1150, profile.getMinAltitude(), 0);
    }

    @Test
    public void aDegreeOfLongitudeNarrowsWithTheLatitude() {
        assertEquals(55.5, GeoUtils.getWidthInKm(new BoundingBox(60, 13, 61, 14)), 0.01);
    }
}
