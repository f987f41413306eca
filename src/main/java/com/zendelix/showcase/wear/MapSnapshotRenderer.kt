package com.zendelix.showcase.wear

import android.content.Context
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.snapshotter.MapSnapshot
import com.mapbox.mapboxsdk.snapshotter.MapSnapshotter

/**
 * Renders a map style over the given bounds into a bitmap snapshot of the given size.
 */
object MapSnapshotRenderer {
    @JvmStatic
    fun render(styleUrl: String, bounds: LatLngBounds, width: Int, height: Int, context: Context,
               onReady: (MapSnapshot) -> Unit, onFailed: (String?) -> Unit) {
        val options = MapSnapshotter.Options(width, height).withRegion(bounds).withStyle(styleUrl)
        MapSnapshotter(context, options).start({ onReady(it) }, { onFailed(it) })
    }
}
