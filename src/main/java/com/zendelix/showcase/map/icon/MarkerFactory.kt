/*
 * Paints map marker bitmaps onto blank ARGB_8888 bitmaps taken from Glide's bitmap pool, drawing
 * circles, rounded squares, pins and text with Canvas and Paint. The simple markers (circle, sign,
 * ring) are built straight from dp sizes and color resources. Richer icons go through
 * createBitmap, which picks a drawing routine by MapIcon subtype and sizes it with getIconSize.
 * MarkerTransformation runs that same dispatch inside a Glide load, compositing the loaded image
 * into the icon, while createMapIcon runs it with no source image. getIconOffset combines
 * getIconSize with the anchor data of a snippet's overlay layer to get a vertical pixel offset.
 */
package com.zendelix.showcase.map.icon

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.TypedValue
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.buddybeacon.Freshness
import com.zendelix.showcase.framework.ColorUtils
import com.zendelix.showcase.framework.extensions.fitTextSize
import com.zendelix.showcase.framework.extensions.scale
import com.zendelix.showcase.framework.extensions.tint
import java.security.MessageDigest
import kotlin.math.round

/**
 * Static factory to create bitmaps for markers.
 */
@Suppress("unused")
object MarkerFactory {

    /**
     * Delegates to createCircleMarker, so the default marker is the gray circle.
     */
    @JvmStatic
    @JvmOverloads
    fun createDefaultMarker(context: Context): Bitmap {
        return createCircleMarker(context)
    }

    /**
     * Draws a 25dp square marker: a faint disc filling the bitmap, then a solid inner disc of half
     * the radius with a 2dp white outline. If 25dp comes to 75 px, radius = round(37.5) = 38 (ties
     * go to even) and circleRadius = 19.
     */
    @JvmStatic
    fun createCircleMarker(context: Context, @ColorRes colorRes: Int = R.color.oa_gray_3f): Bitmap {
        val markerSize = DisplayUtils.dpToPixelSize(context, 25f)
        val radius = round(markerSize.toFloat() / 2f)
        val circleRadius = round(radius / 2f)

        val glide = OAGlide.get(context)
        val pool = glide.bitmapPool
        // The bitmap comes from Glide's shared pool instead of a fresh allocation, and ownership
        // passes to the caller.
        val bitmap = pool.get(markerSize, markerSize, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bitmap)
        val paint = Paint()
        paint.color = ContextCompat.getColor(context, colorRes)
        paint.style = Paint.Style.FILL
        paint.isAntiAlias = true
        // Alpha is set after the color because assigning a color also replaces its alpha; 50 of
        // 255 leaves the outer disc about 20% opaque.
        paint.alpha = 50
        canvas.drawCircle(radius, radius, radius, paint)

        // Back to full opacity so the inner disc is drawn solid over the faint halo.
        paint.alpha = 255
        canvas.drawCircle(radius, radius, circleRadius, paint)

        // The same inner circle is drawn again as a stroke, and the stroke is centered on the
        // circle's edge, so half its width falls outside the disc.
        paint.style = Paint.Style.STROKE
        paint.color = ContextCompat.getColor(context, R.color.oa_white)
        paint.strokeWidth = DisplayUtils.dpToPixelSize(context, 2f).toFloat()

        canvas.drawCircle(radius, radius, circleRadius, paint)
        return bitmap
    }

    /**
     * Uses every createSignMarker default: the finish icon on a gray disc.
     */
    @JvmStatic
    @JvmOverloads
    fun createPlainMarker(context: Context): Bitmap {
        return createSignMarker(context)
    }

    /**
     * isTarget chooses between the letter marker and the finish icon marker.
     */
    @JvmStatic
    @JvmOverloads
    fun createMarker(context: Context, isTarget: Boolean = false): Bitmap {
        return createSignMarker(context, isTarget)
    }

    /**
     * Fills a 20dp circle with bgColorRes, then draws either a centered "S" or the tinted finish
     * drawable in iconColorRes.
     */
    @JvmStatic
    @JvmOverloads
    fun createSignMarker(
        context: Context,
        isTarget: Boolean = false,
        @ColorRes bgColorRes: Int = R.color.oa_gray_3f,
        @ColorRes iconColorRes: Int = R.color.oa_white
    ): Bitmap {
        val markerSize = DisplayUtils.dpToPixelSize(context, 20f)
        val radius = round(markerSize.toFloat() / 2f)

        val glide = OAGlide.get(context)
        val pool = glide.bitmapPool
        val bitmap = pool.get(markerSize, markerSize, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bitmap)
        val bgPaint = Paint()
        bgPaint.color = ContextCompat.getColor(context, bgColorRes)
        bgPaint.style = Paint.Style.FILL
        bgPaint.isAntiAlias = true
        bgPaint.alpha = 255

        val iconColor = ContextCompat.getColor(context, iconColorRes)

        canvas.drawCircle(radius, radius, radius, bgPaint)

        if (isTarget) {
            val paint = Paint().apply {
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                color = iconColor
                textAlign = Paint.Align.CENTER
                isAntiAlias = true
            }

            val bounds = Rect()

            // fitTextSize is applied with radius before the size is reduced by one, so the glyph
            // is sized against half the marker.
            paint.fitTextSize("S", radius)

            // shrink the fitted font size by one
            paint.textSize = paint.textSize - 1

            // drawText takes the baseline as y, and CENTER alignment handles x; putting the
            // baseline half the glyph's measured height below the center centers the letter
            // vertically. bounds.height() / 2 is integer division.
            paint.getTextBounds("S", 0, 1, bounds)
            canvas.drawText("S", radius, radius + bounds.height() / 2, paint)
        } else {
            val icon = BitmapFactory.decodeResource(context.resources, R.drawable.ic_sign_finish)
                .tint(iconColor)

            // The icon gets 1.5 times the radius, which is three quarters of the marker's width.
            // For a 60 px marker: radius 30, icon 45 px, left edge at 30 - 45/2 = 30 - 22 = 8.
            val iconSize = (radius * 1.5).toInt()
            val scaledIcon = icon.scale(iconSize, iconSize)

            canvas.drawBitmap(scaledIcon, radius - scaledIcon.width / 2, radius - scaledIcon.height / 2, null)
        }

        return bitmap
    }

    /**
     * size is in pixels. Draws a white disc, then a gray 1dp ring. The bitmap side uses
     * size.toInt(), which truncates, while the radius uses round. For size 30 and 3 px per dp, the
     * ring is centered at 15 - 3 = 12 and spans 10.5 to 13.5.
     */
    @JvmStatic
    fun createRingMarker(context: Context, size: Float): Bitmap {
        val strokeWidth = DisplayUtils.dpToPixelSize(context, 1F)
        val radius = round(size / 2f)
        val pool = OAGlide.get(context).bitmapPool
        val bitmap = pool.get(size.toInt(), size.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint().apply {
            color = ContextCompat.getColor(context, R.color.oa_white)
            style = Paint.Style.FILL
            isAntiAlias = true
        }
        canvas.drawCircle(radius, radius, radius, paint)
        paint.style = Paint.Style.STROKE
        paint.color = ContextCompat.getColor(context, R.color.oa_gray_3f)
        paint.strokeWidth = strokeWidth.toFloat()
        canvas.drawCircle(radius, radius, radius - strokeWidth, paint)
        return bitmap
    }

    /**
     * Glide transformation that turns a loaded image into a styled map icon. Only the application
     * context is kept, so a transformation that outlives a screen does not hold that screen's
     * context.
     */
    class MarkerTransformation(context: Context, private val mapIcon: MapIcon) : BitmapTransformation() {

        private val appContext: Context = context.applicationContext

        /**
         * outWidth and outHeight are ignored, because the result size comes from getIconSize.
         * DrawableIcon and AvalancheReportIcon pass through unchanged, and every other type is
         * redrawn into a new pool bitmap.
         */
        override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap? {
            return when (mapIcon) {
                is DrawableIcon -> toTransform
                is AvalancheReportIcon -> toTransform
                else -> {
                    createBitmap(appContext, mapIcon, pool, toTransform)
                }
            }
        }

        /**
         * The disk cache key is this class's fixed ID bytes followed by the icon's cacheKey plus a
         * constant suffix. Changing the suffix changes every key, so results cached under the old
         * keys are not reused.
         */
        override fun updateDiskCacheKey(messageDigest: MessageDigest) {
            messageDigest.update(ID_BYTES)
            val key = mapIcon.cacheKey(appContext) + "-2585602"
            messageDigest.update(key.toByteArray(Key.CHARSET))
        }

        /**
         * Equality depends on mapIcon alone, matching hashCode and the disk key, so two
         * transformations for equal icons are interchangeable in Glide's caches.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as MarkerTransformation

            if (mapIcon != other.mapIcon) return false

            return true
        }

        override fun hashCode(): Int {
            return mapIcon.hashCode()
        }

        companion object {
            /**
             * Fixed prefix that keeps this transformation's cache keys apart from keys of other
             * transformations.
             */
            private val ID_BYTES =
                "com.zendelix.showcase.map.content.MarkerFactory.MarkerTransformation".toByteArray(Key.CHARSET)
        }

    }

    // region ---- many kinds of maps icons ----

    private fun createBitmap(
        context: Context,
        mapIcon: MapIcon,
        pool: BitmapPool,
        bitmap: Bitmap?
    ): Bitmap? {
        // The when is used as an expression and has no else branch, so it compiles only while
        // these six subtypes cover every MapIcon. A new subtype must be added here. Avalanche and
        // drawable icons produce null.
        return when (mapIcon) {
            is OoiMapIcon -> createRoundedIcon(context, mapIcon, pool, mapIcon.iconColor, bitmap)
            is TourMapIcon -> createSquareIcon(context, mapIcon, pool, mapIcon.getIconColor(), bitmap)
            is BuddyBeaconMapIcon -> createPinIcon(context, mapIcon, pool, mapIcon.iconColor, mapIcon.dotColor, bitmap)
            is ImageMapIcon -> createInsetRoundedIcon(context, mapIcon, pool, mapIcon.iconColor, bitmap)
            is WaypointMapIcon -> createLabeledIcon(context, mapIcon, pool, mapIcon.getText(), bitmap)
            is AvalancheReportIcon -> {
                // do nothing
                null
            }
            is DrawableIcon -> null
        }
    }

    /**
     * Returns null when there is no source image. This is the only branch that sizes its output
     * from the source rather than from getIconSize.
     */
    private fun createLabeledIcon(
        context: Context,
        mapIcon: MapIcon,
        pool: BitmapPool,
        text: String,
        bitmap: Bitmap?
    ): Bitmap? {
        if (bitmap == null) return null

        val iconSize = getIconSize(context, mapIcon)
        // An image larger than iconSize in either dimension is squashed to an iconSize square,
        // without keeping its aspect ratio and without filtering. Smaller images keep their own
        // size.
        val localBitmap =
            if (bitmap.width > iconSize || bitmap.height > iconSize) {
                Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, false)
            } else {
                bitmap
            }

        val newBitmap = pool.get(localBitmap.width, localBitmap.height, Bitmap.Config.ARGB_8888)

        val bitmapPaint = Paint().apply {
            isAntiAlias = true
        }

        val canvas = Canvas(newBitmap)
        canvas.drawBitmap(localBitmap, 0F, 0F, bitmapPaint)

        bitmapPaint.run {
            color = Color.WHITE
            textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20F, context.resources.displayMetrics)
        }
        // The baseline sits at height / 1.3, about 77% down. On a 150 px canvas that is about 115
        // px. The text is white at 20sp.
        canvas.drawText(
            text,
            canvas.width / 2f,
            canvas.height / 1.3f,
            bitmapPaint
        )
        return newBitmap
    }

    /**
     * Draws a size-by-size rounded rectangle with 3dp corners, in the parsed color with
     * colorAccent as the fallback. The image is then stretched into the central 70% square. For
     * 120 px the image rect is 18..102 on both axes.
     */
    private fun createRoundedIcon(
        context: Context,
        mapIcon: MapIcon,
        pool: BitmapPool,
        color: String?,
        bitmap: Bitmap?
    ): Bitmap {

        val size = getIconSize(context, mapIcon)
        val parsedColor = ColorUtils.parseColorOrDefault(color, ContextCompat.getColor(context, R.color.colorAccent))
        val cornerRadius = DisplayUtils.dpToPixelSize(context, 3F).toFloat()

        val iconBitmap = pool.get(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(iconBitmap)
        val paint = Paint().apply {
            isAntiAlias = true
            this.color = parsedColor
        }

        val bgRect = RectF(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat())
        canvas.drawRoundRect(bgRect, cornerRadius, cornerRadius, paint)
        if (bitmap != null) {
            val icCropBounds = RectF(
                canvas.width * 0.15f,
                canvas.height * 0.15f,
                canvas.width * 0.85f,
                canvas.height * 0.85f
            )

            canvas.drawBitmap(bitmap, null, icCropBounds, paint)
        }
        return iconBitmap
    }

    /**
     * Same steps and proportions as createRoundedIcon. Only the MapIcon type dispatched to it
     * differs.
     */
    private fun createSquareIcon(
        context: Context,
        mapIcon: MapIcon,
        pool: BitmapPool,
        color: String?,
        bitmap: Bitmap?
    ): Bitmap {

        val size = getIconSize(context, mapIcon)
        val parsedColor = ColorUtils.parseColorOrDefault(color, ContextCompat.getColor(context, R.color.colorAccent))
        val cornerRadius = DisplayUtils.dpToPixelSize(context, 3F).toFloat()

        val iconBitmap = pool.get(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(iconBitmap)
        val paint = Paint().apply {
            isAntiAlias = true
            this.color = parsedColor
        }

        val bgRect = RectF(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat())
        canvas.drawRoundRect(bgRect, cornerRadius, cornerRadius, paint)
        if (bitmap != null) {
            val icCropBounds = RectF(
                canvas.width * 0.15f,
                canvas.height * 0.15f,
                canvas.width * 0.85f,
                canvas.height * 0.85f
            )

            canvas.drawBitmap(bitmap, null, icCropBounds, paint)
        }
        return iconBitmap
    }

    /**
     * Builds a pin within a size-by-size square. A circle fills the top 70% of the height, the
     * image is clipped into it, a small triangle points down from it, and a freshness dot with a
     * white rim sits at the bottom. For 180 px at 3 px per dp: drawArea 126, arcRadius 63 - 4.5 =
     * 58.5, triangle from y 126 to 130.5, dot radius 22.5 centered at y 157.5.
     */
    private fun createPinIcon(
        context: Context,
        mapIcon: MapIcon,
        pool: BitmapPool,
        color: String?,
        dotColor: String?,
        bitmap: Bitmap?
    ): Bitmap {

        val size = getIconSize(context, mapIcon)
        val parsedColor = ColorUtils.parseColorOrDefault(color, ContextCompat.getColor(context, R.color.colorAccent))
        val strokeWidth = DisplayUtils.dpToPixelSize(context, 3F).toFloat()

        val iconBitmap = pool.get(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(iconBitmap)
        val markerPaint = Paint().apply {
            isAntiAlias = true
            this.color = parsedColor
        }

        val pointMidX = canvas.width / 2f
        val drawAreaHeight = canvas.height * 0.7f

        // Half the stroke is taken off so the outline drawn later stays inside the 70% area.
        val arcRadius = drawAreaHeight / 2f - strokeWidth / 2f
        canvas.drawCircle(pointMidX, drawAreaHeight / 2f, arcRadius, markerPaint)

        if (bitmap != null) {
            // SRC_IN keeps image pixels only where the circle was already painted, which clips the
            // image to the circle. That is why the circle must be drawn first.
            markerPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(
                bitmap,
                null,
                RectF(
                    pointMidX - arcRadius,
                    drawAreaHeight / 2 - arcRadius,
                    pointMidX + arcRadius,
                    drawAreaHeight / 2 + arcRadius
                ),
                markerPaint
            )
        }
        val borderPaint = Paint().apply {
            this.color = parsedColor
            isAntiAlias = true
            style = Paint.Style.STROKE
            this.strokeWidth = strokeWidth
        }
        val triangleSize = canvas.height * 0.05f
        val p1 = PointF(pointMidX - triangleSize / 2f, drawAreaHeight)
        val p2 = PointF(pointMidX + triangleSize / 2f, drawAreaHeight)
        val p3 = PointF(pointMidX, drawAreaHeight + triangleSize - strokeWidth / 2f)
        val path = Path()
        path.moveTo(p1.x, p1.y)
        path.lineTo(p2.x, p2.y)
        path.lineTo(p3.x, p3.y)
        path.lineTo(p1.x, p1.y)
        path.close()

        // The triangle and the outline are drawn after the image, so they sit on top of its edges.
        canvas.drawPath(path, borderPaint)
        canvas.drawCircle(pointMidX, drawAreaHeight / 2f, arcRadius, borderPaint)

        val freshnessDotPaint = Paint().apply {
            // When dotColor gives no color, the dot uses the color resource of Freshness.OLD.
            this.color = ColorUtils.parseColorOrDefault(dotColor, ContextCompat.getColor(context, Freshness.OLD.colorRes))
            this.style = Paint.Style.FILL
            this.isAntiAlias = true
        }
        val dotSize = canvas.height * 0.25f
        val dotRadius = dotSize / 2f
        canvas.drawCircle(canvas.width / 2f, canvas.height - dotRadius, dotRadius, freshnessDotPaint)

        freshnessDotPaint.style = Paint.Style.STROKE
        freshnessDotPaint.color = ContextCompat.getColor(context, R.color.oa_white)
        freshnessDotPaint.strokeWidth = DisplayUtils.dpToPixelSize(context, 2F).toFloat()
        // The rim radius is reduced by half the stroke width so the whole white ring stays inside
        // the dot's edge.
        canvas.drawCircle(canvas.width / 2f, canvas.height - dotRadius, dotRadius - freshnessDotPaint.strokeWidth / 2f, freshnessDotPaint)
        return iconBitmap
    }

    /**
     * Like createRoundedIcon, but the image covers 90% with a 5% margin on each side. For 120 px
     * the image rect is 6..114.
     */
    private fun createInsetRoundedIcon(
        context: Context,
        mapIcon: MapIcon,
        pool: BitmapPool,
        color: String?,
        bitmap: Bitmap?
    ): Bitmap {

        val size = getIconSize(context, mapIcon)
        val parsedColor = ColorUtils.parseColorOrDefault(color, ContextCompat.getColor(context, R.color.colorAccent))
        val cornerRadius = DisplayUtils.dpToPixelSize(context, 3F).toFloat()

        val iconBitmap = pool.get(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(iconBitmap)
        val paint = Paint()
        paint.isAntiAlias = true
        paint.color = parsedColor

        val bgRect = RectF(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat())
        canvas.drawRoundRect(bgRect, cornerRadius, cornerRadius, paint)
        if (bitmap != null) {
            val icCropBounds = RectF(
                canvas.width * 0.05f,
                canvas.height * 0.05f,
                canvas.width * 0.95f,
                canvas.height * 0.95f
            )

            canvas.drawBitmap(bitmap, null, icCropBounds, paint)
        }
        return iconBitmap
    }

    /**
     * Runs the dispatch without a source image. Rounded, square, pin and inset icons come back as
     * bare shapes, while labeled, avalanche and drawable icons give null.
     */
    @JvmStatic
    fun createMapIcon(
        context: Context, mapIcon: MapIcon
    ): Bitmap? {
        return createBitmap(context, mapIcon, OAGlide.get(context).bitmapPool, null)
    }

    /**
     * Returns pixels. OoiMapIcon previews use half of 40dp, which is 20dp, and types reaching the
     * else branch, such as TourMapIcon and ImageMapIcon, use 40dp.
     */
    @JvmStatic
    fun getIconSize(context: Context, mapIcon: MapIcon): Int {
        return when (mapIcon) {
            is DrawableIcon -> mapIcon.intrinsicHeight
            is AvalancheReportIcon -> DisplayUtils.dpToPixelSize(context, 60F)
            is BuddyBeaconMapIcon -> DisplayUtils.dpToPixelSize(context, 60F)
            is WaypointMapIcon -> DisplayUtils.dpToPixelSize(context, 50F)
            is OoiMapIcon -> {
                DisplayUtils.dpToPixelSize(context, if (mapIcon.preview) 40 / 2f else 40F)
            }
            else -> DisplayUtils.dpToPixelSize(context, 40F)
        }
    }

    /**
     * Builds the snippet's overlays and takes the icon and layer of the first overlay whose first
     * style layer and layer are both present. It then turns the layer's anchor and offset into a
     * pixel distance.
     */
    @JvmStatic
    fun getIconOffset(context: Context, snippet: OoiSnippet): Int {
        var mapIcon: MapIcon? = null
        var layerSourceType: LayerSourceType? = null
        val overlays = MapOverlayFactory.createSnippetOverlays(context, snippet)
            .orEmpty()

        // look for the main style layer
        for (mapOverlay in overlays) {
            // Overlays with no style layers, or an empty list, are skipped. An overlay with an
            // icon but a null layer still replaces mapIcon, and the loop goes on.
            val foundMapIcon = mapOverlay.styleLayers?.toList()?.firstOrNull() ?: continue
            mapIcon = foundMapIcon
            layerSourceType = mapOverlay.layer

            // if we found a valid layer: break
            if (layerSourceType != null) {
                break
            }
        }

        // if we couldn't find any map-icon, we simply assume a default one
        if (mapIcon == null || layerSourceType == null) {
            // Also reached when icons were found but none had a layer; both values are then
            // replaced together.
            mapIcon = OoiMapIcon(null, null)
            layerSourceType = LayerSourceType.GEOJSON_MAP_ICONS
        }

        val iconHeight = getIconSize(context, mapIcon)

        // An icon size equal to Int.MIN_VALUE is treated as unknown and answered with a fixed
        // 20dp.
        if (iconHeight == Int.MIN_VALUE) {
            return DisplayUtils.dpToPixelSize(context, 20f)
        }

        // The second iconOffset value, converted from dp, is subtracted in every case, with 0 when
        // the offset is absent. Bottom anchors start from twice the height, top anchors from 0,
        // and all others from half the height. For a 120 px icon, a bottom anchor and an offset of
        // 5 at 3 px per dp give 240 - 15 = 225.
        return when (layerSourceType.iconAnchor) {
            "bottom", "bottom-left", "bottom-right" -> iconHeight * 2 - DisplayUtils.dpToPixelSize(context, layerSourceType.iconOffset?.get(1) ?: 0f)
            "top", "top-left", "top-right" -> 0 - DisplayUtils.dpToPixelSize(context, layerSourceType.iconOffset?.get(1) ?: 0f)
            else -> iconHeight / 2 - DisplayUtils.dpToPixelSize(context, layerSourceType.iconOffset?.get(1) ?: 0f)
        }
    }

    // endregion
}
