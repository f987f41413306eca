package com.zendelix.sdk.objects.map

import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import java.util.regex.Pattern
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

/**
 * A map tile object.
 * Also used for vector map tiles.
 */
@Suppress("MemberVisibilityCanBePrivate")
class MapTile(val x: Int, val y: Int, val zoom: Int) {

    /**
     * Calculates the central coordinate of this tile.
     */
    @JvmOverloads
    fun centerCoordinate(tileSideLength: Int = 256): ApiLocation {
        // Adding 0.5 moves from the tile's top-left corner to its middle, e.g. tile x=3 at 256 px
        // gives centerX = 3.5 * 256 = 896.
        val centerX = (x + .5) * tileSideLength
        val centerY = (y + .5) * tileSideLength

        // Pixel coordinates must become Web Mercator meters first; the lat/lon conversion below
        // expects meters, not pixels.
        val center = convertPixelsToMeters(centerX, centerY, zoom, tileSideLength)
        return convertPointInMetersToLatitudeLongitude(center[0], center[1])
    }

    /**
     * Calculates the parent [MapTile] of this tile.
     */
    val parent: MapTile
        get() = MapTile(x shr 1, y shr 1, zoom - 1)

    /**
     * Calculates the first child [MapTile] of this tile.
     */
    val child: MapTile
        get() = MapTile(x shl 1, y shl 1, zoom + 1)

    /**
     * Calculates the [BoundingBox] of this tile.
     */
    val boundingBox: BoundingBox
        get() {
            // The south-west corner uses y + 1 because tile y grows downward, so the lower edge
            // has the larger pixel y. Side length is fixed at 256 here regardless of what
            // centerCoordinate was given.
            val lowerLeft = convertPixelsToMeters(
                x * 256.toDouble(),
                (y + 1) * 256.toDouble(),
                zoom,
                256
            )
            val upperRight = convertPixelsToMeters(
                (x + 1) * 256.toDouble(),
                y * 256.toDouble(),
                zoom,
                256
            )

            val southWest = convertPointInMetersToLatitudeLongitude(lowerLeft[0], lowerLeft[1])
            val northEast = convertPointInMetersToLatitudeLongitude(upperRight[0], upperRight[1])

            return BoundingBox.builder()
                .southWest(southWest)
                .northEast(northEast).build()
        }

    /**
     * Zoom is compared as Float, which for Int values gives the same result as comparing the Ints;
     * hashCode mirrors this so equal tiles hash equally.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        other as MapTile
        return x == other.x &&
            y == other.y &&
            zoom.toFloat() == other.zoom.toFloat()
    }

    override fun hashCode(): Int {
        var result = x
        result = 31 * result + y
        // Zoom 0 contributes 0 rather than the bits of 0.0f; both are 0, so the branch keeps the
        // hash consistent with equals.
        result = 31 * result + if (zoom != 0) zoom.toFloat().toBits() else 0
        return result
    }

    override fun toString(): String {
        return "MapTile{x=$x, y=$y, zoom=$zoom}"
    }

    companion object {
        /**
         * URI pattern of a vector map tile.
         */
        const val URL_PATTERN = "/(\\d+)/(\\d+)/(\\d+)/t(?:@2x)?\\.(png|pbf)"

        /**
         * Compiled once and reused; Pattern is immutable, while each call gets its own Matcher.
         */
        private val TILE_URL_PATTERN = Pattern.compile(URL_PATTERN)

        /**
         * Creates a new map tile object from a tile URL matching [URL_PATTERN].
         *
         * @param tileUrl the formatted URL for a map tile
         * @return a new [MapTile] object or null if the URL is null or invalid
         */
        @JvmStatic
        fun from(tileUrl: String?): MapTile? {
            if (tileUrl == null) {
                return null
            }
            try {
                val tileMatcher = TILE_URL_PATTERN.matcher(tileUrl)
                // find() rather than matches() lets the pattern sit anywhere in the URL, so host
                // and prefix are ignored. The URL order is zoom/x/y, hence groups 2, 3 and 1 map
                // to x, y and zoom.
                return if (tileMatcher.find() && tileMatcher.groupCount() >= 4) {
                    MapTile(
                        tileMatcher.group(2)?.toInt()
                            ?: throw NumberFormatException("Invalid formatted tileUrl group(2)"),
                        tileMatcher.group(3)?.toInt()
                            ?: throw NumberFormatException("Invalid formatted tileUrl group(3)"),
                        tileMatcher.group(1)?.toInt()
                            ?: throw NumberFormatException("Invalid formatted tileUrl group(1)")
                    )
                } else null
            } catch (e: NumberFormatException) {
                // A number too large for Int lands here; the failure is printed and the method
                // falls through to return null instead of throwing.
                e.printStackTrace()
            }

            return null
        }

        /**
         * Creates a new vector map tile that refers to the given location and zoom level.
         *
         * @param location a [ApiLocation] to create the tile from
         * @param zoom the zoom level to create the tile
         */
        @JvmStatic
        fun from(location: ApiLocation, zoom: Int): MapTile {
            // n is the number of tiles per axis at this zoom, e.g. 1 shl 10 = 1024. Zoom 31 or
            // above overflows the shift.
            val n = (1 shl zoom).toDouble()
            normalizeCoordinate(location)
                .let { normalizedCoordinate ->
                    return MapTile(
                        (n * normalizedCoordinate.longitude).toInt(),
                        (n * normalizedCoordinate.latitude).toInt(),
                        zoom
                    )
                }
        }

        /**
         * Calculates the normalized [ApiLocation] within the map space.
         *
         * @param location an [ApiLocation] to normalize
         * @return the normalized [ApiLocation]
         */
        private fun normalizeCoordinate(location: ApiLocation): ApiLocation {
            // Returns a normalized position in 0..1 map space, with latitude holding the y
            // fraction and longitude the x fraction, so from() can scale both by n. Longitudes
            // above 180 are wrapped once by 360.
            val latitude = location.latitude
            var longitude = location.longitude
            if (longitude > 180.0) {
                longitude -= 360.0
            }
            val exp = 0.5 - (
                ln(
                    tan(
                        latitude * (PI / 2.0) / 180.0 +
                            PI / 4.0
                    )
                ) /
                    PI
                ) / 2.0
            // Example: latitude 0 and longitude 0 give (0.5, 0.5), the map centre.
            return ApiLocation(exp, .5 + longitude / 360.0)
        }

        /**
         * Convert meters to a [ApiLocation].
         */
        private fun convertPointInMetersToLatitudeLongitude(
            pointX: Double,
            pointY: Double
        ): ApiLocation {
            // 20037508.342789244 is half the equatorial circumference in meters (Web Mercator origin shift)
            val latitude =
                -180 / PI * (2 * atan(exp(pointY / 20037508.342789244 * 180 * PI / 180)) - PI / 2)
            // Longitude is linear in meters: x = 20037508.34 maps to 180.
            val longitude = pointX / 20037508.342789244 * 180
            return ApiLocation(latitude, longitude)
        }

        /**
         * Convert pixels to meters.
         */
        private fun convertPixelsToMeters(
            pixelX: Double,
            pixelY: Double,
            zoom: Int,
            tileSideLength: Int
        ): DoubleArray {
            // At zoom 0 with 256 px tiles this is about 156543.03 m per pixel, halving with each
            // zoom level.
            val meters = metersPerPixel(zoom, tileSideLength)

            // Shift by half the equatorial circumference so the origin lies at the map's corner
            return doubleArrayOf(pixelX * meters - 20037508.342789244, pixelY * meters - 20037508.342789244)
        }

        /**
         * Converts metersPerPixel based on zoom level.
         */
        private fun metersPerPixel(
            zoom: Int,
            tileSideLength: Int
        ): Double {
            // Equatorial circumference in meters spread over one tile at zoom 0
            val initialResolution = 40075016.68557849 / tileSideLength
            // Example: zoom 1, 256 px gives 40075016.69 / 256 / 2 ≈ 78271.52 m per pixel.
            return initialResolution / 2.0.pow(zoom.toDouble())
        }
    }
}
