/*
 * Renders a stored latitude and longitude as text in one CoordinateFormat. withCoordinates and
 * withType store state and return this, and formatCoordinate then dispatches on the type: decimal
 * and degree-minute-second text is built here with direction text from CompassDirection, while
 * UTM, British grid and Swiss LV95 text comes from CoordinateConverter. The OutputFormat decides
 * the separator and is also handed to the direction text.
 */
package com.zendelix.format

import android.content.Context
import com.zendelix.converter.CoordinateConverter
import com.zendelix.units.CompassDirection
import com.zendelix.units.CoordinateFormat
import com.zendelix.units.OutputFormat
import com.zendelix.units.ValueFormatter
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

class CoordinateFormatter(private val context: Context, private val locale: Locale) {
    private var coordinateType: CoordinateFormat = CoordinateFormat.DECIMAL
    private var latitude = 0.0
    private var longitude = 0.0

    fun withCoordinates(latitude: Double, longitude: Double): CoordinateFormatter {
        this.latitude = latitude
        this.longitude = longitude
        return this
    }

    fun withType(type: CoordinateFormat): CoordinateFormatter {
        coordinateType = type
        return this
    }

    /**
     * The when is an exhaustive expression over CoordinateFormat, so a new enum value needs a
     * branch here; only DECIMAL and GEOGRAPHIC use outputFormat.
     */
    fun formatCoordinate(outputFormat: OutputFormat = OutputFormat.STANDARD): String {
        return when (coordinateType) {
            CoordinateFormat.DECIMAL -> formatDecimal(outputFormat, isBoth = false, isAccessible = false)
            CoordinateFormat.GEOGRAPHIC -> formatBoth(outputFormat)
            CoordinateFormat.UTM -> formatUtm()
            CoordinateFormat.BRITISH_GRID -> formatBritishGrid()
            CoordinateFormat.SWISS_LV95 -> formatSwissGrid()
        }
    }

    fun formatAccessible(): String {
        return formatCoordinate(OutputFormat.ACCESSIBILITY_LABEL)
    }

    /**
     * Only DECIMAL changes here: the numbers keep their sign, no direction text is added, and
     * isAccessible forces the ", " separator whatever style is passed.
     */
    fun formatCoordinateShort(outputFormat: OutputFormat = OutputFormat.STANDARD): String {
        return when (coordinateType) {
            CoordinateFormat.DECIMAL -> formatDecimal(outputFormat, isBoth = true, isAccessible = true)
            else -> formatCoordinate(outputFormat)
        }
    }

    fun formatDefault(): String {
        return formatCoordinate()
    }

    fun formatAlternate(): String {
        return formatCoordinateShort()
    }

    /**
     * The degree-minute-second text is followed directly by the direction text with no space;
     * formatDms drops the sign, so hemisphere information comes only from formatLatitudeValue.
     */
    private fun formatLatitude(style: OutputFormat): String {
        return (
                formatDms(latitude)
                        +
                formatLatitudeValue(latitude, style)
                )
    }

    private fun formatLongitude(style: OutputFormat): String {
        return (
                formatDms(longitude)
                        +
                formatLongitudeValue(longitude, style)
                )
    }

    private fun formatBoth(style: OutputFormat): String {
        return formatLatitude(style) +
                separator(style) + formatLongitude(style)
    }

    /**
     * With isBoth the signed numbers are joined by the separator; otherwise each absolute value is
     * followed by its direction text and the separator sits between the two pairs.
     */
    private fun formatDecimal(style: OutputFormat, isBoth: Boolean, isAccessible: Boolean): String {
        val d = ValueFormatter.decimal(6, 6)

        return if (isBoth) {
            String.format(
                locale, "%s%s%s",
                d.format(locale, latitude),
                separator(if (isAccessible) OutputFormat.ACCESSIBILITY_LABEL else style),
                d.format(locale, longitude)
            )

        } else {
            String.format(
                locale, "%s%s%s%s%s",
                d.format(locale, abs(latitude)),
                formatLatitudeValue(latitude, style),
                separator(style),
                d.format(locale, abs(longitude)),
                formatLongitudeValue(longitude, style)
            )
        }
    }

    /**
     * Identity check: ACCESSIBILITY_LABEL gets a comma and space, every other style a single
     * space.
     */
    private fun separator(style: OutputFormat): String {
        return if (style === OutputFormat.ACCESSIBILITY_LABEL) {
            ", "
        } else {
            " "
        }
    }

    /**
     * The wrapped longitude picks the zone, for example 190 + 180 = 370, 370 - floor(370 / 360) *
     * 360 = 10, 10 - 180 = -170; the band depends on latitude alone.
     */
    private fun formatUtm(): String {
        // Wrap the longitude into -180..180
        val lng = longitude + 180.0 - Math.floor((longitude + 180.0) / 360.0) * 360.0 - 180.0
        return CoordinateConverter.run {
            val zone = getUtmZone(latitude, lng)
            val band = getUtmBand(latitude)
            // Point with x = longitude, y = latitude
            val utm = toUtm(
                org.locationtech.proj4j.ProjCoordinate(longitude, latitude),
                "EPSG:4326",
                zone
            )

            formatUtm(utm, zone, band)
        }
    }

    /**
     * British and Swiss grids both project WGS84 latitude and longitude with wgs84ToProjection, to
     * EPSG:27700 rendered by toMgrs and to EPSG:2056 rendered as easting and northing.
     */
    private fun formatBritishGrid(): String {
        CoordinateConverter.run {
            return toMgrs(wgs84ToProjection(latitude, longitude, "EPSG:27700"))
        }
    }

    private fun formatSwissGrid(): String {
        CoordinateConverter.run {
            return formatEastingNorthing(
                wgs84ToProjection(
                    latitude,
                    longitude,
                    "EPSG:2056"
                )
            )
        }
    }

    private fun formatLatitudeValue(value: Double, style: OutputFormat): String {
        return CompassDirection.fromLatitude(value).format(context, style)
    }

    private fun formatLongitudeValue(value: Double, style: OutputFormat): String {
        return CompassDirection.fromLongitude(value).format(context, style)
    }

    /**
     * For 10.7625: degrees 10, fraction about 0.7625, minutes floor(45.75) = 45 and seconds 60 *
     * (45.75 - 45) = 45, giving 10° then padded 45 and ' then padded 45 and ". The second floor
     * leaves a fraction already in 0..1 unchanged.
     */
    private fun formatDms(coordinate: Double): String {
        val ab = Math.abs(coordinate)

        val absDegrees = Math.floor(ab)
        val fraction = (ab - absDegrees) - Math.floor(ab - absDegrees)
        val absMinutes = Math.floor(60.0 * fraction)

        return (absDegrees.roundToInt().toString() + '°'
                + ValueFormatter.paddedInteger().format(locale, absMinutes) + '\''
                + ValueFormatter.paddedDecimal().format(locale, 60 * (fraction * 60 - absMinutes))
                + '"')
    }
}
