/*
 * Builds tour snippets with and without a point and checks the box from
 * BoundingBoxes.boundsOfSnippets. North-east takes the largest latitude and longitude, south-west
 * takes the smallest, and an empty list gives null.
 */
package com.zendelix.showcase.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet;
import com.zendelix.showcase.map.icon.BoundingBoxes;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/**
 * Tapping a cluster (job B4) zooms to the box around its snippets; snippets without a point don't
 * widen it.
 */
public class ClusterBoundsTest {

    @Test
    public void clusterBoxEnclosesTheSnippetsWithAPoint() {
        OoiSnippet west = TourSnippet.builder().id("1").point(new ApiLocation(50.5, 12.7)).build();
        OoiSnippet east = TourSnippet.builder().id("2").point(new ApiLocation(50.7, 13.1)).build();
        // This snippet without a point sits mid-list, and the expected corners come only from the
        // other two, so it must contribute nothing.
        OoiSnippet nowhere = TourSnippet.builder().id("3").build();

        BoundingBox box = BoundingBoxes.boundsOfSnippets(Arrays.asList(west, nowhere, east));

        // West at (50.5, 12.7) and east at (50.7, 13.1) give north-east (50.7, 13.1) and
        // south-west (50.5, 12.7).
        assertEquals(50.7, box.getNorthEast().getLatitude(), 1e-9);
        assertEquals(13.1, box.getNorthEast().getLongitude(), 1e-9);
        assertEquals(50.5, box.getSouthWest().getLatitude(), 1e-9);
        assertEquals(12.7, box.getSouthWest().getLongitude(), 1e-9);
        assertNull(BoundingBoxes.boundsOfSnippets(Collections.emptyList()));
    }
}
