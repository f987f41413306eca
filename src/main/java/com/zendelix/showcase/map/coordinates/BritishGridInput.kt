/*
 * Builds a coordinate entry row with three fields (a grid-square letter pair and two digit groups)
 * and turns their space-joined text into a point. validateCoordinate and buildItem both split the
 * text on single spaces and hand the pieces to CoordinateConverter.parseMgrs. buildItem then
 * reprojects the result from EPSG:27700 to EPSG:4326. The row passes itself as the
 * ValidityListener of every field, and onCoordinateChanged writes a space-separated string back
 * into the fields, either as text or as hints.
 */
package com.zendelix.showcase.map.coordinates

import android.content.Context
import android.text.InputType
import android.view.View
import android.widget.TextView
import com.zendelix.converter.CoordinateConverter
import com.zendelix.erzgebirge.R
import org.locationtech.proj4j.ProjCoordinate

class BritishGridInput(context: Context) : CoordinatesEntryRow(context) {

    /**
     * Digit count for the two numeric fields: it is both their maxLength and the width that parsed
     * parts are left-padded to.
     */
    private val padLength = 5

    init {
        setTitle("british")
        setCoordinatesViews(getViews())
    }

    private fun getViews(): List<View> {
        val views = ArrayList<View>()

        // Grid-letter field. The regex needs a first letter from N, S, H, O, T, J or X in either
        // case, with an optional second letter, so "SX" and "s" match but "A" does not.
        CoordinateEditText(context).apply {
            setConfiguration(
                    CoordinateEditText.Config(
                            regex = "^[NSHOTJXnshotjx][a-zA-Z]?\$".toRegex(),
                            maxLength = 2,
                            placeHolder = "SX",
                            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS,
                            filter = letterInputFilter,
                            listener = this@BritishGridInput
                    )
            )
            views.add(this)
            views.add(spacerView)
        }

        // Easting field: digits only, up to padLength characters. The empty string also matches
        // the regex.
        CoordinateEditText(context).apply {
            setConfiguration(
                    CoordinateEditText.Config(
                            regex = "^\\d*$".toRegex(),
                            maxLength = padLength,
                            placeHolder = "47113",
                            listener = this@BritishGridInput
                    )
            )
            views.add(this)
            views.add(spacerView)
        }

        // Northing field. Setting lastField = false makes CoordinateEditText use IME_ACTION_DONE,
        // so the keyboard action here closes the keyboard instead of moving on.
        CoordinateEditText(context).apply {
            setConfiguration(
                    CoordinateEditText.Config(
                            regex = "^\\d*$".toRegex(),
                            maxLength = padLength,
                            placeHolder = "46184",
                            lastField = false,
                            listener = this@BritishGridInput
                    )
            )
            views.add(this)
        }

        return views
    }

    /**
     * Splits on single spaces only. "SX 47113 46184" gives three parts, while a doubled space
     * yields an extra empty part.
     */
    private fun splitCoordinates(coordinate: String): List<String> {
        return coordinate.split(" ")
    }

    /**
     * Returns true after showing an error and false only when parseMgrs yields a point. The checks
     * run in the order part count, grid letters, easting, northing, so only the first problem
     * found is shown.
     */
    override fun validateCoordinate(coordinate: String): Boolean? {
        val parts = splitCoordinates(coordinate)

        val result: Boolean
        if (parts.isEmpty() || parts.size != 3) {
            result = true
            showError(context.getString(R.string.coordinates_invalidcoordinate))
        } else {
            val gridCharacter = parts[0]
            if (gridCharacter.isEmpty()) {
                result = true
                showError(context.getString(R.string.coordinates_enterzone))
            } else {
                // Padding does not change the parsed value, but it turns an empty part into
                // "00000", so an empty easting parses to 0. Only text that is not digits gives
                // null. Parts longer than padLength are left unchanged.
                val x = parts[1].padStart(padLength, '0').toIntOrNull()
                val y = parts[2].padStart(padLength, '0').toIntOrNull()
                if (x == null) {
                    result = true
                    showError(context.getString(R.string.coordinates_eastingnotzone))
                } else if (y == null) {
                    result = true
                    showError(context.getString(R.string.coordinates_northingnotzone))
                } else {
                    // The ints are passed on as strings, so leading zeros are dropped: "04711"
                    // reaches parseMgrs as "4711".
                    val crsPoint = CoordinateConverter.parseMgrs(gridCharacter, x.toString(), y.toString())
                    result = if (crsPoint == null) {
                        showError(context.getString(R.string.coordinates_invalidcoordinate))
                        true
                    } else {
                        false
                    }
                }
            }
        }
        return result
    }

    override fun buildItem(type: String, coordinate: String): ProjCoordinate? {
        if (type != type) return null
        clearError()
        val parts = splitCoordinates(coordinate)

        // Parts 0 to 2 are read without a size check, so the coordinate must have at least three
        // space-separated parts, as validateCoordinate requires.
        val gridCharacter = parts[0]
        val x = parts[1].padStart(padLength, '0').toIntOrNull()
        val y = parts[2].padStart(padLength, '0').toIntOrNull()
        return CoordinateConverter.parseMgrs(gridCharacter, x.toString(), y.toString())?.let {
            // Converts a British National Grid point (EPSG:27700) to WGS84 latitude/longitude
            // (EPSG:4326). A null from parseMgrs skips this and returns null.
            CoordinateConverter.reproject(it, "EPSG:27700", "EPSG:4326")
        }
    }

    override fun onCoordinateChanged(text: String?, translate: Boolean) {
        val parts = text?.split(" ")
        // A null text or an empty first part clears and collapses the row instead of filling it.
        if (parts == null || parts[0].isEmpty()) {
            clearCoordinateFields()
            setExpanded(false)
            return
        }

        coordinateViewFirst?.apply {
            var fieldIndex = 0
            // fieldIndex advances only on CoordinateEditText children, so other children do not
            // use up a part. For "SX 47113 46184" the edit texts receive "SX", "47113" and "46184"
            // in child order.
            repeat(childCount) {
                val child = getChildAt(it)
                if (child is CoordinateEditText) {
                    // In translate mode the parts become hints and any typed text is left alone.
                    if (translate) {
                        child.hint = parts[fieldIndex]
                    } else {
                        child.setText(parts[fieldIndex], TextView.BufferType.EDITABLE)
                    }
                    fieldIndex++
                }
            }
        }
    }
}
