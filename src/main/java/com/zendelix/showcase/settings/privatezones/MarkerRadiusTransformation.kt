/*
 * Glide bitmap transformation that draws a private zone onto a map snapshot. It copies the
 * snapshot into a pooled bitmap, then paints a translucent filled circle sized from the zone
 * radius in metres relative to the map bounds. The zone marker icon goes centred on top. The cache
 * key is built from the bounds' north-east corner and the radius.
 */
package com.zendelix.showcase.settings.privatezones

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import androidx.core.content.ContextCompat
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.erzgebirge.R
import java.security.MessageDigest

class MarkerRadiusTransformation(private val context: Context, private val bounds: LatLngBounds, private val radiusInMeter: Float) : BitmapTransformation() {

    /**
     * The key has the class id bytes followed by the north-east corner and the radius, so the
     * cached output changes whenever either value changes.
     */
    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID_BYTES)
        val data = "${bounds.northEast}-$radiusInMeter"
        val idBytes = data.toByteArray(Key.CHARSET)
        messageDigest.update(idBytes)
    }

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {

        val cx = outWidth / 2f
        val cy = outHeight / 2f

        val mapWidth = bounds.longitudeSpan
        // The top edge's midpoint; its distance to the centre point is half the map's north-south
        // extent in metres.
        val mapHeight = LatLng(bounds.latNorth, bounds.lonWest + mapWidth / 2)

        val center = LatLng(bounds.center.latitude, bounds.lonWest + mapWidth / 2)
        // The fraction is the radius relative to the span returned by mapHeight.distanceTo(center). It is
        // scaled by half the bitmap height, so the circle's size follows the map scale.
        val fraction = radiusInMeter / mapHeight.distanceTo(center)
        // With EditPrivateZoneFragment's bounds, half the height is about 1.1 × radius, so
        // fraction ≈ 0.91; for a 300 px high snapshot the circle radius is about 150 × 0.91 ≈ 136
        // px.
        val radius = (toTransform.height / 2f) * fraction.toFloat()

        val bg =
                pool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bg)
        canvas.drawBitmap(toTransform, 0f, 0f, null)

        // An alpha of 60 out of 255 leaves the circle about 24% opaque, so the map stays visible
        // beneath it.
        val paint = Paint().apply {
            style = Paint.Style.FILL
            color = androidx.core.graphics.ColorUtils.setAlphaComponent(ContextCompat.getColor(context, R.color.private_zone_radius), 60) // radius color mixed with transparency
        }

        canvas.drawCircle(cx, cy, radius, paint)

        val marker = BitmapFactory.decodeResource(context.resources, R.drawable.ic_private_zone, null)

        // Offsetting by half the icon size centres the marker on the same point as the circle.
        canvas.drawBitmap(marker, cx - (marker.width / 2f), cy - (marker.height / 2f), null)

        return bg
    }

    companion object {
        /**
         * A fixed class identifier that prefixes every disk cache key from this transformation.
         */
        private val ID_BYTES = "com.zendelix.showcase.settings.privatezones.EditPrivateZonesPreferenceModuleFragment.MarkerRadiusTransformation".toByteArray(Key.CHARSET)
    }
}
