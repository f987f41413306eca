/*
 * Converts between the map SDK's LatLng and LatLngBounds, Android's Location, geocoded addresses,
 * and the API's ApiLocation, BoundingBox and Point types. It also builds display entries for
 * coordinates. Altitude is copied only when the source reports one. The Location formatting
 * helpers first convert to ApiLocation and then reuse the ApiLocation versions. formatCoordinates
 * always yields decimal, degrees-minutes-seconds and UTM entries, while the British and Swiss grid
 * entries exist only inside fixed longitude/latitude windows. joinCoordinatesItems turns such a
 * list into text with one entry per line.
 */
@file:JvmName("GeoExtensionsKt")

package com.zendelix.showcase.framework.extensions

import android.content.Context
import android.location.Location
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.converter.CoordinateConverter
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.geo.GeocodedAddress
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.geojson.Point
import com.zendelix.sdk.objects.ooi.Address
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.showcase.map.coordinates.CoordinateHelper
import com.zendelix.units.CoordinateFormat
import java.util.Locale

inline fun LatLng.toApiLocation(): ApiLocation {
    return ApiLocation(this.latitude, this.longitude)
}

inline fun LatLngBounds.toBoundingBox(): BoundingBox {
    return BoundingBox.builder()
        .northEast(this.northEast.toApiLocation())
        .southWest(this.southWest.toApiLocation())
        .build()
}

/**
 * Including both corners makes the result span the box's two diagonal corners.
 */
inline fun BoundingBox.toLatLngBounds(): LatLngBounds {
    return LatLngBounds.Builder()
        .include(this.northEast.toLatLng())
        .include(this.southWest.toLatLng())
        .build()
}

inline fun Location.toApiLocation(): ApiLocation {
    // Double.NaN is passed as the altitude when the Location reports none.
    return ApiLocation(this.latitude, this.longitude, if (this.hasAltitude()) this.altitude else Double.NaN)
}

inline fun GeocodedAddress.toAddress(): Address {
    return Address.builder()
        .country(this.country)
        .setCounty(this.county)
        .setState(this.state)
        .town(this.city)
        .zipcode(this.postcode)
        .street(this.road)
        .housenumber(this.houseNumber)
        .setTitle(this.name)
        .build()
}

inline fun GeocodedAddress.toLocation(): Location {
    // The Location carries only the coordinates, plus the altitude when the address has one; every
    // other field keeps Location's defaults.
    val location = Location("")
    location.latitude = this.latitude
    location.longitude = this.longitude
    if (this.hasAltitude()) {
        location.altitude = this.altitude
    }

    return location
}

inline fun ApiLocation.toLatLng(): LatLng {
    // The three-argument LatLng is used only when an altitude exists; otherwise the LatLng keeps
    // its default altitude.
    return if(this.hasAltitude()) LatLng(this.latitude, this.longitude, this.altitude)
    else LatLng(this.latitude, this.longitude)
}

inline fun ApiLocation.toLocation(): Location {
    val location = Location("")
    location.latitude = this.latitude
    location.longitude = this.longitude
    if (this.hasAltitude()) {
        location.altitude = this.altitude
    }

    return location
}

inline fun ApiLocation.toPoint(): Point {
    return Point.builder().coordinates(this).build()
}

inline fun ApiLocation.formatCoordinates(context: Context): List<CoordinatesItem> {
    // The formatter is created for Locale.US instead of the device locale, and each item below
    // selects its own format through withType on this formatter.
    val formatter = FormatterFactory.FACTORY.create(context, Locale.US).createCoordinateFormatter()
        .withCoordinates(this.latitude, this.longitude)

    // Always three items, in the fixed order DD, DMS, UTM, each titled from a string resource.
    return listOf(
        CoordinatesItem.builder()
            .title(context.getString(R.string.coordinates_dd))
            .value(formatter.withType(CoordinateFormat.DECIMAL).formatCoordinate())
            .type(CoordinatesItem.Type.DD)
            .build(),
        CoordinatesItem.builder()
            .title(context.getString(R.string.coordinates_dms))
            .value(formatter.withType(CoordinateFormat.GEOGRAPHIC).formatCoordinate())
            .type(CoordinatesItem.Type.DMS)
            .build(),
        CoordinatesItem.builder()
            .title(context.getString(R.string.coordinates_utm))
            .value(formatter.withType(CoordinateFormat.UTM).formatCoordinate())
            .type(CoordinatesItem.Type.UTM)
            .build(),
    )
}

fun ApiLocation.toBritishGridItem(context: Context): CoordinatesItem? {
    // Outside this window no British grid item is built; for example, longitude 2.5 returns null
    // before any conversion runs.
    if (this.longitude !in -8.820011..1.999991 || this.latitude !in 49.789998..61.099999) {
        return null
    }

    val bng = CoordinateConverter.toBritishGrid(latitude, longitude)
    val bngParts = bng.split(" ")
    // The grid string is split on single spaces and must have at least three parts, because the
    // first three parts are passed to parseMgrs.
    if (bngParts.size < 3) {
        return null
    }

    // The parse result is used only as a check; the item's value is the unparsed bng string, and a
    // null parse result gives null.
    val mgrs = CoordinateConverter.parseMgrs(bngParts[0], bngParts[1], bngParts[2])
    if (mgrs != null) {
        return CoordinatesItem.builder()
            .title(context.getString(R.string.coordinates_BNG_abbreviation))
            .type(CoordinatesItem.Type.from("british"))
            .value(bng)
            .build()
    } else {
        return null
    }
}

fun ApiLocation.toSwissGridItem(context: Context): CoordinatesItem? {
    // Outside this longitude/latitude window no Swiss grid item is built and no conversion runs.
    if (this.longitude !in 5.955894..10.49238 || this.latitude !in 45.817792..47.808381) {
        return null
    }

    val swissGrid = CoordinateConverter.toSwissGrid(latitude, longitude)
    val swissGridParts = CoordinateHelper.splitCoordinateString(swissGrid)
    // At least six parts are needed because indices 1, 2, 4 and 5 are read below; parts 0 and 3
    // are not passed on.
    if (swissGridParts.size < 6) {
        return null
    }

    // As with the British grid, the parse result only decides whether to build the item, and the
    // value shown is the full swissGrid string.
    val swiss = CoordinateConverter.parseSwissGrid(swissGridParts[1], swissGridParts[2], swissGridParts[4], swissGridParts[5])
    if (swiss != null) {
        return CoordinatesItem.builder()
            .title(context.getString(R.string.coordinates_swissgrid_abbreviation))
            .type(CoordinatesItem.Type.from("swiss"))
            .value(swissGrid)
            .build()
    } else {
        return null
    }
}

/**
 * The grid checks read only latitude and longitude, so the altitude picked up in the conversion
 * has no effect here.
 */
fun Location.toBritishGridItem(context: Context): CoordinatesItem? {
    return this.toApiLocation().toBritishGridItem(context)
}
fun Location.toSwissGridItem(context: Context): CoordinatesItem? {
    return this.toApiLocation().toSwissGridItem(context)
}
fun Location.formatCoordinates(context: Context): List<CoordinatesItem> {
    return this.toApiLocation().formatCoordinates(context)
}

/** The same, with the location as first argument. */
@JvmName("formatCoordinatesOf")
fun formatCoordinates(location: Location, context: Context): List<CoordinatesItem> = location.formatCoordinates(context)

/**
 * Java callers reach this ApiLocation overload under this name.
 */
@JvmName("formatApiCoordinatesOf")
fun formatCoordinates(location: ApiLocation, context: Context): List<CoordinatesItem> = location.formatCoordinates(context)

/** The location's formatted coordinates, joined as [joinCoordinatesItems] does. */
fun Location.joinCoordinatesItems(context: Context, lineSeparator: String): String =
    formatCoordinates(context).joinCoordinatesItems(context, lineSeparator)

/**
 * Same rule as ApiLocation.toLatLng: the altitude is passed only when hasAltitude is true.
 */
inline fun Location.toLatLng(): LatLng {
    return if(this.hasAltitude()) LatLng(this.latitude, this.longitude, this.altitude)
    else LatLng(this.latitude, this.longitude)
}

fun ApiLocation.formatCoordinateString(context: Context): String {
    // Unlike formatCoordinates, this uses the factory's default locale and the formatter's default
    // type, and returns a single string.
    val formatter = FormatterFactory.FACTORY.create(context).createCoordinateFormatter()
    return formatter.withCoordinates(this.latitude, this.longitude).formatCoordinate()
}

/**
 * Gives the same text as Location.joinCoordinatesItems.
 */
fun Location.toCoordinatesText(context: Context, lineSeparator: String): String {
    return this.formatCoordinates(context).joinCoordinatesItems(context, lineSeparator)
}

fun List<CoordinatesItem>.joinCoordinatesItems(context: Context, lineSeparator: String): String {
    val formattedCoordinates = mutableListOf<String>()
    for (coordinatesItem in this) {
        // Each item becomes its title, one space, then its value; for example, title "A" with
        // value "B" gives "A B". An empty list produces an empty string.
        formattedCoordinates.add(coordinatesItem.title + " " + coordinatesItem.value)
    }

    return formattedCoordinates.joinToString(lineSeparator)
}

/**
 * Another name for toLatLng.
 */
inline fun ApiLocation.asLatLng(): LatLng = toLatLng()
