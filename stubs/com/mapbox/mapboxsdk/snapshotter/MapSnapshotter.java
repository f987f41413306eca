// Stand-in for the Mapbox SDK 9.2.1 MapSnapshotter. The real one draws the style through the native
// renderer (libmapbox-gl), which cannot be loaded on the JVM. This one draws nothing: it answers on
// the main thread with a bitmap of the asked size in one plain colour.
package com.mapbox.mapboxsdk.snapshotter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public class MapSnapshotter {

    private final Options options;

    public MapSnapshotter(@NonNull Context context, @NonNull Options options) {
        this.options = options;
    }

    public void start(@NonNull SnapshotReadyCallback callback, ErrorHandler errorHandler) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Bitmap bitmap = Bitmap.createBitmap(options.width, options.height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.LTGRAY);
            callback.onSnapshotReady(new MapSnapshot(bitmap));
        });
    }

    public static class Options {
        private final int width;
        private final int height;

        public Options(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /** Nothing is drawn, so the region is not kept. */
        public Options withRegion(LatLngBounds region) {
            return this;
        }

        /** Nothing is drawn, so the style is not loaded. */
        public Options withStyle(String uri) {
            return this;
        }
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(MapSnapshot snapshot);
    }

    public interface ErrorHandler {
        void onError(String error);
    }
}
