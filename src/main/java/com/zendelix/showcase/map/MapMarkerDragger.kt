package com.zendelix.showcase.map

import android.content.Context
import android.graphics.PointF
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.framework.extensions.asLatLng
import com.zendelix.showcase.framework.extensions.toApiLocation
import com.zendelix.showcase.map.icon.MapOverlayFactory
import com.zendelix.showcase.map.icon.OverlayCache

/**
 * Puts a temporary image of a snippet's marker over the map, moves it with the finger and reports
 * where it was dropped. It takes over the map view's touch listener until the finger is lifted.
 */
internal class MapMarkerDragger(
    private val context: Context,
    private val mapboxMap: MapboxMap,
    private val mapView: MapView,
    private val mapInteraction: MapBoxFragment.MapInteraction,
    private val dragListener: DragListener?
) {

    internal interface DragListener {

        fun isDropAllowed(snippet: OoiSnippet, targetPoint: LatLng): Boolean

        fun onSnippetDropped(snippet: OoiSnippet, pointFrom: LatLng, pointTo: LatLng)

    }

    /**
     * Returns true only when a drag has started. Every failed lookup returns false before anything
     * is added to the map.
     */
    fun addSnippetMarker(overlayCache: OverlayCache?, point: LatLng): Boolean {
        val tapQueryResult = overlayCache?.findAtPosition(mapboxMap, point, true)
        if (tapQueryResult == null) {
            return false
        }

        val snippet = tapQueryResult.matchedSnippet
            ?: return false

        // The dragged image is taken from the map style by this property, so features without it
        // cannot be dragged.
        if (!tapQueryResult.matchedFeature.hasProperty("marker-symbol")) {
            return false
        }

        val markerSymbol = tapQueryResult.matchedFeature.getStringProperty("marker-symbol")

        val bitmap = mapboxMap.style?.getImage(markerSymbol)
            ?: return false

        val fromLatLng = snippet.point
        // The check uses the snippet's current point, so a snippet that may not be dropped
        // anywhere is never picked up. A null listener allows the drag.
        if (dragListener?.isDropAllowed(snippet, fromLatLng.asLatLng()) == false) {
            return false
        }

        val bWidth = bitmap.width
        val bHeight = bitmap.height

        val dragImageView = ImageView(context).apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                isForceDarkAllowed = false
            }
            setImageBitmap(bitmap)
        }

        // The overlay is swapped for the dragging variant before the view is added, so the marker
        // is not shown twice while it moves.
        mapInteraction.applyDataSettings(mapInteraction.dataSettings.excludeSnippet(snippet))

        val anchorOffset = DisplayUtils.dpToPixelSize(context, 6f) // offset of the cursor

        val screenPoint = mapboxMap.projection.toScreenLocation(fromLatLng.asLatLng())

        dragImageView.pivotX = 0f
        dragImageView.pivotY = 0f
        // the bottom right corner of the marker sits on the snippet's point
        dragImageView.x = screenPoint.x - bWidth
        dragImageView.y = screenPoint.y - bHeight

        mapView.addView(dragImageView, FrameLayout.LayoutParams(bitmap.width, bitmap.height))

        val onTouchListener = View.OnTouchListener { _: View?, event: MotionEvent ->
            dragImageView.x = event.x - bWidth
            dragImageView.y = event.y - bHeight

            if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                // The touch listener is removed on lift or cancel, so the next touch goes to the map again
                // and no later event can move the marker.
                mapView.setOnTouchListener(null)

                // Allow us to get a visual feedback of where the drop occurred
                mapView.postDelayed({ removeDragView(dragImageView) }, 500)

                // The drop point is the marker's top-left corner moved in by the cursor offset.
                // With a 40x40 px bitmap, an offset of 6 px and a lift at (300, 500), the map is
                // queried at (266, 466).
                val projectionPoint = mapboxMap.projection.fromScreenLocation(
                    PointF(event.x - bWidth + anchorOffset, event.y - bHeight + anchorOffset)
                )

                val moved = snippet.newBuilder()
                    .point(projectionPoint.toApiLocation())
                    .build()

                // An invalid or cancelled drop puts the snippet back at its old point and the
                // listener is not told, but the drag view is still removed.
                val dropped = event.action == MotionEvent.ACTION_UP && moved.isValid
                val shown = if (dropped) moved else snippet
                // Snippets of type OTHER get their overlay built with waypoint overlays. All
                // other types use the default overlay for the shown snippet.
                if (snippet.type == OoiType.OTHER) {
                    mapInteraction.applyDataSettings(
                        mapInteraction.dataSettings.putSnippet(
                            shown,
                            MapOverlayFactory.createWaypointOverlays(context, null, shown)
                        )
                    )
                } else {
                    mapInteraction.applyDataSettings(mapInteraction.dataSettings.putSnippet(shown))
                }
                if (dropped) {
                    dragListener?.onSnippetDropped(snippet, fromLatLng.asLatLng(), projectionPoint)
                }
            }

            // Every event is consumed, so the map does not pan while a marker is being dragged.
            return@OnTouchListener true
        }

        mapView.setOnTouchListener(onTouchListener)

        return true
    }

    private fun removeDragView(dragImageView: ImageView) {
        mapView.removeView(dragImageView)
    }

}
