/*
 * Adds British and Swiss grid readings of a location to coordinate lists and to display strings.
 * It also maps coordinate type codes to localized names through string resources and splits
 * coordinate strings into parts. The object keeps no state, and each method takes the Context it
 * needs for resource lookups and grid conversions.
 */
package com.zendelix.showcase.map.coordinates

import android.content.Context
import android.location.Location
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.showcase.framework.extensions.toBritishGridItem
import com.zendelix.showcase.framework.extensions.toSwissGridItem

object CoordinateHelper {
    /**
     * Extend a list of coordinate items with local specific (OSGB/Swiss) ones
     */
    fun addPointItems(
        context: Context,
        coordinates: List<CoordinatesItem>?,
        point: ApiLocation
    ): List<CoordinatesItem> {
        // The input list is copied into a new list, so the caller's list is not changed; a null
        // list yields only the grid entries.
        val points = mutableListOf<CoordinatesItem>()
        coordinates?.let { points.addAll(it) }
        // The British grid entry comes before the Swiss one, and each is added only when its
        // conversion returns non-null, so zero, one or two items may be added.
        point.toBritishGridItem(context)?.let { points.add(it) }
        point.toSwissGridItem(context)?.let { points.add(it) }
        return points
    }

    fun appendLocationInfo(context: Context, coordinatesString: String, location: Location): String {
        // Each available grid reading goes on its own new line as title, space, value; with
        // neither available the input string comes back unchanged.
        val stringBuilder = StringBuilder(coordinatesString)
        location.toBritishGridItem(context)?.let {
            stringBuilder.append("\n")
            stringBuilder.append(it.title)
            stringBuilder.append(" ")
            stringBuilder.append(it.value)
        }
        location.toSwissGridItem(context)?.let {
            stringBuilder.append("\n")
            stringBuilder.append(it.title)
            stringBuilder.append(" ")
            stringBuilder.append(it.value)
        }
        return stringBuilder.toString()
    }

    /**
     * Gets the readable string from a coordinate type
     *
     * This can be used to get a readable type name
     */
    fun getCoordinateTypeName(context: Context, type: String, abbreviation: String? = null): String {
        // OTHER types are told apart by comparing the abbreviation with localized abbreviation
        // resources, and a null or unmatched abbreviation gets the generic coordinates label; the
        // raw values "british" and "swiss" are also matched directly.
        val resId = when (type) {
            CoordinatesItem.Type.DD.mRawValue -> R.string.coordinates_decimaldegree
            CoordinatesItem.Type.DMS.mRawValue -> R.string.coordinates_degreeminutesseconds
            CoordinatesItem.Type.UTM.mRawValue -> R.string.coordinates_universaltransversemercator
            CoordinatesItem.Type.W3W.mRawValue -> R.string.coordinates_whatthreewords
            CoordinatesItem.Type.OTHER.mRawValue -> when (abbreviation) {
                context.getString(R.string.coordinates_BNG_abbreviation) -> R.string.coordinates_britishnationalgrid
                context.getString(R.string.coordinates_swissgrid_abbreviation) -> R.string.coordinates_swissnationalgrid

                else -> com.zendelix.skyline.R.string.coordinates //Fallback
            }
            "british" -> R.string.coordinates_britishnationalgrid // OSGB
            "swiss" -> R.string.coordinates_swissnationalgrid
            else -> com.zendelix.skyline.R.string.coordinates //Fallback
        }
        return context.getString(resId)
    }

    fun splitCoordinateString(coordinate: String): List<String> {
        // Only the letters E and N are removed, then the string is split on apostrophes and
        // spaces, so adjacent separators leave empty parts: "47'33 N" becomes "47'33 " and then
        // ["47", "33", ""].
        return coordinate.replace("E","").replace("N","").split(*charArrayOf('\'', ' '))
    }
}
