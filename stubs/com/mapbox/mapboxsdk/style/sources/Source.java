// Stand-in for the Mapbox SDK 9.2.1 Source. The real source is a peer of a native style source
// and cannot be created on the JVM; this one keeps its id.
package com.mapbox.mapboxsdk.style.sources;

import androidx.annotation.NonNull;

public abstract class Source {

    private final String id;

    protected Source(String id) {
        this.id = id;
    }

    @NonNull
    public String getId() {
        return id;
    }
}
