/*
 * Builds map features through both builder styles and through newBuilder copies, then checks
 * equals and hashCode. Features with the same id and layer are equal, and a differing id or layer
 * makes them differ. A feature without an id does not even equal its own copy.
 */
package com.zendelix.showcase.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.geojson.Point;
import com.zendelix.showcase.map.icon.LayerSourceType;
import com.zendelix.showcase.map.icon.MapFeature;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

/**
 * Identity of map features, which decides what the map's sources keep or replace.
 */
public class MapFeatureTest {

    private final Point point = Point.builder().coordinates(new ApiLocation(50.6, 12.9)).build();

    @Test
    public void featuresAreTheSameOnlyWithIdAndLayerAlike() {
        MapFeature a = MapFeature.builder().mapFeatureId("t1_0").layer(LayerSourceType.GEOJSON).geoJson(point).build();
        MapFeature renamed = a.newBuilder().setId("t1_1").build();
        MapFeature sameId = MapFeature.builder().setId("t1_0").setLayer(LayerSourceType.GEOJSON).setGeoJson(point).build();
        MapFeature otherLayer = a.newBuilder().setLayer(LayerSourceType.GEOJSON_MY_MAP).build();
        MapFeature noId = MapFeature.builder().layer(LayerSourceType.GEOJSON).geoJson(point).build();
        MapFeature noIdCopy = noId.newBuilder().build();

        assertEquals(a, sameId);
        assertNotEquals(a, renamed);
        assertNotEquals(a, otherLayer);
        // Without an id, even a copy with the same fields is unequal.
        assertNotEquals(noId, noIdCopy);

        Set<MapFeature> set = new HashSet<>();
        set.add(a);
        set.add(sameId);
        set.add(otherLayer);
        // a and sameId collapse into one entry, which requires hashCode to agree with equals, and
        // otherLayer adds the second.
        assertEquals(2, set.size());
    }
}
