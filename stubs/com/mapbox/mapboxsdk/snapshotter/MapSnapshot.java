// Stand-in for the Mapbox SDK 9.2.1 MapSnapshot, which only the native renderer creates: the
// MapSnapshotter stand-in makes it with its bitmap.
package com.mapbox.mapboxsdk.snapshotter;

import android.graphics.Bitmap;

public class MapSnapshot {

    private final Bitmap bitmap;

    MapSnapshot(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
