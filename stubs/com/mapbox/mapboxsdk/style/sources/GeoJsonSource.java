// Stand-in for the Mapbox SDK 9.2.1 GeoJsonSource. The real source passes its data to the native
// renderer, which cannot run on the JVM; this one keeps the GeoJSON text it was given.
package com.mapbox.mapboxsdk.style.sources;

import androidx.annotation.Nullable;

public class GeoJsonSource extends Source {

    private String geoJson;

    public GeoJsonSource(String id) {
        super(id);
    }

    public GeoJsonSource(String id, @Nullable String geoJson) {
        super(id);
        this.geoJson = geoJson;
    }

    public void setGeoJson(@Nullable String json) {
        this.geoJson = json;
    }

    /** The GeoJSON text last set, or null. (Not in the SDK, which hands the data to the engine.) */
    @Nullable
    public String getGeoJson() {
        return geoJson;
    }
}
